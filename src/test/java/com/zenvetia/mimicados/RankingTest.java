/*
 * Robolectric tests of the ranking screen, opened for player 1001. The global list shows four
 * players by falling score, and the friends button narrows it to two. Once the server no longer
 * answers, global empties the list and keeps the screen, while friends finishes it. The last test
 * occupies the AsyncTask serial executor with latches, so that friends is pressed while the global
 * request is still queued and its late result must not replace the friends list.
 */
package com.zenvetia.mimicados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	/** The rows as PartyFriendAdapter shows them: "name score". */
	private static List<String> rows(ListView listView) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = listView.getAdapter();
		// Each row is made fresh by the adapter, and its name and score are joined with one space.
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, listView);
			rows.add(((TextView) row.findViewById(R.id.txtName)).getText() + " "
					+ ((TextView) row.findViewById(R.id.txtScore)).getText());
		}
		return rows;
	}

	@Test
	public void theMenuOpensTheGlobalRankingAndFriendsShowsOnlyFriends() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, TestSupport.signIn("1001", "Ana Souza")).setup().get();
		TestSupport.tap(menu.findViewById(R.id.btnRanking));
		Intent intent = TestSupport.nextStarted(menu);
		assertEquals(RankingActivity.class.getName(), intent.getComponent().getClassName());

		RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class, intent).setup().get();
		ListView listView = ranking.findViewById(R.id.listView);
		TestSupport.waitFor(() -> listView.getAdapter().getCount() > 0);
		// The global list holds every player, highest score first.
		assertEquals(List.of("Carla Dias 200", "Ana Souza 120", "Bruno Lima 80", "Diego Alves 50"), rows(listView));

		ranking.findViewById(R.id.btnFriend).performClick();
		TestSupport.waitFor(() -> listView.getAdapter().getCount() > 0);
		// Friends keeps two of the four players in the same order.
		assertEquals(List.of("Carla Dias 200", "Bruno Lima 80"), rows(listView));

		ranking.findViewById(R.id.btnGlobal).performClick();
		TestSupport.waitFor(() -> listView.getAdapter().getCount() > 0);
		assertEquals(4, listView.getAdapter().getCount());
	}

	@Test
	public void aLostServerEmptiesTheGlobalRankingAndClosesTheFriendsOne() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, TestSupport.signIn("1001", "Ana Souza")).setup().get();
		TestSupport.tap(menu.findViewById(R.id.btnRanking));
		RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class, TestSupport.nextStarted(menu)).setup().get();
		ListView listView = ranking.findViewById(R.id.listView);
		TestSupport.waitFor(() -> listView.getAdapter().getCount() > 0);
		// The requests after this line are expected to get no answer: global then empties the list
		// and keeps the screen, and friends closes it.
		GameServer.start(0).stop();

		ranking.findViewById(R.id.btnGlobal).performClick();
		View progress = ranking.findViewById(R.id.progressBar);
		TestSupport.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
		assertEquals(0, listView.getAdapter().getCount());
		assertFalse(ranking.isFinishing());

		ranking.findViewById(R.id.btnFriend).performClick();
		TestSupport.waitFor(ranking::isFinishing);
	}

	/** Holds the AsyncTasks' serial executor, once the tasks before are done, until released or for 10 s. */
	private static void hold(CountDownLatch reached, CountDownLatch release) {
		// While this task runs, the serial executor starts nothing else, so later tasks queue
		// behind it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			reached.countDown();
			try {
				// The 10 s cap keeps a never-released latch from blocking the executor for good.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void friendsPressedWhileTheGlobalRankingLoadsShowsOnlyFriends() throws Exception {
		TestSupport.signIn("1001", "Ana Souza");
		CountDownLatch loadGlobal = new CountDownLatch(1), globalDone = new CountDownLatch(1), release = new CountDownLatch(1);
		// The first hold blocks the executor until loadGlobal is released, so the global request
		// that setup queues waits behind it.
		hold(new CountDownLatch(1), loadGlobal);
		RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class).setup().get();
		// The second hold is queued after the global request. Its latch opens only once that
		// request has run, and it then keeps the friends request waiting until release.
		hold(globalDone, release);
		// Friends is pressed while the global request is still queued.
		ranking.findViewById(R.id.btnFriend).performClick();
		loadGlobal.countDown();
		globalDone.await();
		// Idling the main looper delivers the global request's result before the checks below.
		shadowOf(Looper.getMainLooper()).idle();
		ListView listView = ranking.findViewById(R.id.listView);
		// The global result must not be shown while friends is loading: the spinner stays visible
		// and the list stays empty.
		assertEquals(View.VISIBLE, ranking.findViewById(R.id.progressBar).getVisibility());
		assertEquals(0, listView.getAdapter().getCount());

		// Releasing the executor lets the friends request run; its rows must be the friends-only
		// list.
		release.countDown();
		TestSupport.waitFor(() -> listView.getAdapter().getCount() > 0);
		assertEquals(List.of("Carla Dias 200", "Bruno Lima 80"), rows(listView));
	}
}
