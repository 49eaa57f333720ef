/*
 * Robolectric tests of the main menu with player 1001 signed in. The first test runs the app's
 * UpdateRequest by hand to see the coin count and the new-videos badge follow the server, then
 * expects the menu to start MainActivity and finish once the connection is flagged closed. The
 * second counts "Timer-" threads to check that one refresh timer lives after a resume and none
 * after destroy.
 */
package com.zenvetia.mimicados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	/** The polls are started the way the app's 15 s timer starts them. */
	@Test
	public void theMenuShowsTheCoinsAndTheBadgeFromThePollAndLeavesOnALostSession() throws Exception {
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class,
				TestSupport.signIn("1001", "Ana Souza")).setup();
		MainMenuActivity menu = controller.get();
		TextView coins = menu.findViewById(R.id.txtCoins);
		View badge = menu.findViewById(R.id.imgNewVideos);
		// Before any poll, the menu shows the 300 coins of the fresh sign-in and hides the badge.
		assertEquals("300", coins.getText().toString());
		assertEquals(View.INVISIBLE, badge.getVisibility());

		// Player 1002 challenges 1001, and the server then gives 1001 42 coins. The next poll must
		// show the badge and 300 + 42 = 342.
		TestSupport.call(TestSupport.login("1002"), "POST", "challenges",
				"{\"video_url\": \"http://127.0.0.1/v.mp4\", \"word_id\": 5, \"challenged_users\": [\"1001\"], \"camera_type\": \"front\"}");
		TestSupport.call(GameData.getInstance().getServerSession(), "POST", "coins", "{\"amount\": 42}");
		MyApplication.mInstance.new UpdateRequest().execute();
		TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE && coins.getText().toString().equals("342"));

		// The server is started again before the next poll, and the test then waits for the app to
		// flag mConnectionClosed.
		TestSupport.startServer();
		MyApplication.mInstance.new UpdateRequest().execute();
		TestSupport.waitFor(() -> MyApplication.mInstance.mConnectionClosed);
		// Pausing and resuming is what makes the menu act on the closed connection and leave for
		// MainActivity.
		controller.pause().resume();
		assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}

	/** The alive threads that the timers started since the given ones. */
	private static Set<Thread> timersSince(Set<Thread> before) {
		// java.util.Timer names its threads "Timer-" followed by a number, so this finds live
		// timer threads whoever started them.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).collect(Collectors.toSet());
	}

	@Test
	public void theMenuRefreshesFromOneTimerAfterEachResumeAndFromNoneOnceDestroyed() {
		Intent intent = TestSupport.signIn("1001", "Ana Souza");
		// Timer threads alive before the menu exists are left out, so earlier tests' timers are
		// not counted.
		Set<Thread> before = timersSince(Set.of());
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class, intent).setup();
		// After a full stop and restart, exactly one new timer must remain, so the timer of the
		// first resume must have ended.
		controller.pause().stop().restart().start().resume();
		TestSupport.waitFor(() -> timersSince(before).size() == 1);
		controller.pause().stop().destroy();
		TestSupport.waitFor(() -> timersSince(before).isEmpty());
	}
}
