/*
 * Tests of the challenges list, plus helpers reused by other tests. challenge posts a challenge to
 * the server as another player. list builds the list screen, waits for the sent list's adapter and
 * populates both lists' rows. play clicks a received row and returns the started intent.
 * openChallenge chains them: player 1002 challenges 1001 to a word, 1001 signs in, and the first
 * received row is opened.
 */
package com.zenvetia.mimicados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

	/**
	 * The video address is stored as given, and the play intent is expected to carry it back
	 * unchanged.
	 */
	static final String VIDEO = "http://127.0.0.1/videos/mime.mp4";

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	/** The player challenges the others to the word: a back-camera video under customization item 1. */
	static void challenge(String from, int wordId, String... to) throws Exception {
		// String.join writes the recipients as a quoted JSON array, so "1002", "1003" become
		// ["1002", "1003"]. Item 1 is what reappears as VideoCustomization 1.
		TestSupport.call(TestSupport.login(from), "POST", "challenges", "{\"video_url\": \"" + VIDEO + "\", \"word_id\": " + wordId
				+ ", \"challenged_users\": [\"" + String.join("\", \"", to) + "\"], \"camera_type\": \"back\", \"customizations\": [{\"item_id\": 1}]}");
	}

	/** The signed-in player's challenges list, loaded. */
	static VideoListActivity list() {
		VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		ListView sent = list.findViewById(R.id.listSent);
		TestSupport.waitFor(() -> sent.getAdapter() != null);
		// populateItems makes the rows child views, so getChildAt works in the tests.
		shadowOf((ListView) list.findViewById(R.id.listReceived)).populateItems();
		shadowOf(sent).populateItems();
		return list;
	}

	/** Taps a received challenge: the play screen's intent. */
	static Intent play(VideoListActivity list, int row) {
		shadowOf((ListView) list.findViewById(R.id.listReceived)).performItemClick(row);
		return TestSupport.nextStarted(list);
	}

	/** Bruno challenges Ana to the word; Ana signs in and opens it from her list. */
	static Intent openChallenge(int wordId) throws Exception {
		challenge("1002", wordId, "1001");
		TestSupport.signIn("1001", "Ana Souza");
		return play(list(), 0);
	}

	@Test
	public void aReceivedChallengeOpensThePlayScreen() throws Exception {
		challenge("1002", 2, "1001");
		TestSupport.signIn("1001", "Ana Souza");
		VideoListActivity list = list();
		ListView received = list.findViewById(R.id.listReceived);
		assertEquals(1, received.getCount());
		assertEquals("Bruno Lima Costa", ((TextView) received.getChildAt(0).findViewById(R.id.txtName)).getText().toString());

		Intent play = play(list, 0);
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		// On a freshly reset server the first challenge gets video and challenge id 1, and the
		// sender 1002 appears as friend id 2.
		assertEquals(1, play.getIntExtra("VideoId", 0));
		assertEquals(1, play.getIntExtra("ChallengeId", 0));
		assertEquals(2, play.getIntExtra("FriendId", 0));
		// Word id 2 comes back as "Rei Leão" in category Movie.
		assertEquals("Rei Leão", play.getStringExtra("Word"));
		assertEquals("Movie", play.getStringExtra("Category"));
		assertEquals(VIDEO, play.getStringExtra("VideoUrl"));
		assertEquals(1, play.getIntExtra("VideoCustomization", -1));
		assertEquals("back", play.getStringExtra("CameraType"));
		// Opening a challenge finishes the list screen.
		assertTrue(list.isFinishing());
	}

	@Test
	public void sentChallengesShowWonLostOrWaiting() throws Exception {
		challenge("1001", 1, "1002", "1003");
		challenge("1001", 5, "1002");
		// Player 1002 reports challenge 1 won and 1003 reports challenge 2 lost; the rows below
		// expect v and x for their word-1 rows.
		TestSupport.call(TestSupport.login("1002"), "POST", "gameover", "{\"challenge_id\": 1, \"won\": true}");
		TestSupport.call(TestSupport.login("1003"), "POST", "gameover", "{\"challenge_id\": 2, \"won\": false}");
		TestSupport.signIn("1001", "Ana Souza");

		// The list may first ask for a later row, as when it opens scrolled down.
		ListView sent = Robolectric.buildActivity(VideoListActivity.class).create().get().findViewById(R.id.listSent);
		TestSupport.waitFor(() -> sent.getAdapter() != null);
		// Row 2 is built before any other, and the check at the end expects it to match the
		// populated row, so the adapter must not rely on rows being asked for in order.
		View last = sent.getAdapter().getView(2, null, sent);
		shadowOf(sent).populateItems();
		int[] icons = { R.drawable.profile_nulo, R.drawable.x, R.drawable.v };
		// Rows run newest first: the word 5 challenge, still waiting, then the two word 1 rows.
		String[] rows = { "Bruno Lima Costa Gato", "Carla Dias Titanic", "Bruno Lima Costa Titanic" };
		assertEquals(3, sent.getCount());
		for (int i = 0; i < 3; i++) {
			View row = sent.getChildAt(i);
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId());
			assertEquals(rows[i], ((TextView) row.findViewById(R.id.txtFriendName)).getText() + " " + ((TextView) row.findViewById(R.id.txtWord)).getText());
		}
		assertEquals(rows[2], ((TextView) last.findViewById(R.id.txtFriendName)).getText() + " " + ((TextView) last.findViewById(R.id.txtWord)).getText());
	}

	@Test
	public void aLostSessionGoesBackToSignIn() {
		VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		// No one signed in after the server reset, so the list has no valid session and returns to
		// MainActivity.
		assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(list).getComponent().getClassName());
	}
}
