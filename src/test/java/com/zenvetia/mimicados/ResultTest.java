/*
 * Tests of the result screen, built from the intent that PlayActivity starts when a round ends.
 * PlayTest and VideoListTest helpers open a challenge sent by player 1002. The win test checks the
 * starting figures, waits for the count-up, then checks the stored and server totals and the
 * challenge status. The loss test checks that a retry costs 15 coins and restarts play with the
 * same extras. setUp resets the server before each test.
 */
package com.zenvetia.mimicados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	static ResultActivity build(Intent intent) {
		// setup() takes the activity through create, start and resume, so its views and timers are
		// live.
		return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
	}

	@Test
	public void aWinCountsUpTheRewardAndSettlesTheChallenge() throws Exception {
		// Opens a challenge for word id 2 and spells the word, which wins the round.
		PlayActivity play = PlayTest.start(PlayTest.build(VideoListTest.openChallenge(2)));
		PlayTest.spell(play, PlayTest.WORD);
		ResultActivity result = build(TestSupport.nextStarted(play));
		View coins = result.findViewById(R.id.txtCoins), score = result.findViewById(R.id.txtScore);
		// The counters start at the pre-win totals of 300 coins and 120 score.
		assertEquals("300", PlayTest.text(coins));
		assertEquals("120", PlayTest.text(score));

		ImageView star = result.findViewById(R.id.imgResultStar3);
		TestSupport.waitFor(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.result_full_start);
		TestSupport.waitFor(() -> Integer.parseInt(PlayTest.text(coins)) >= 314);
		Thread.sleep(1000); // the main thread busy (an ad, a slow device) while the count-up's timer ticks on
		View next = result.findViewById(R.id.btnNext);
		TestSupport.waitFor(() -> next.getVisibility() == View.VISIBLE);
		// Still exactly 315 after the pause, so timer ticks queued while the main thread was busy
		// must not push the count past the reward (300 + 15 coins, 120 + 75 score).
		assertEquals("315", PlayTest.text(coins));
		assertEquals("195", PlayTest.text(score));
		assertEquals(315, PlayTest.prefs().getInt("UserCoins", 0));
		assertEquals(195, PlayTest.prefs().getInt("UserScore", 0));

		TestSupport.tap(next);
		// Next is tapped twice to check that a double tap starts MainMenuActivity only once, as
		// the empty queue below confirms.
		TestSupport.tap(next);
		assertEquals(MainMenuActivity.class.getName(), TestSupport.nextStarted(result).getComponent().getClassName());
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(result).getNextStartedActivity());
		// The sender, player 1002, sees the challenge marked won.
		JSONObject challenges = TestSupport.call(TestSupport.login("1002"), "GET", "challenges", null).getJSONObject("result");
		assertEquals("won", challenges.getJSONArray("sent").getJSONObject(0).getString("status"));
		JSONObject status = TestSupport.call(GameData.getInstance().getServerSession(), "GET", "status", null).getJSONObject("result");
		assertEquals(315, status.getInt("coins"));
		assertEquals(195, status.getInt("score"));
	}

	@Test
	public void aLossOffersARetryForFifteenCoins() throws Exception {
		Intent intent = VideoListTest.openChallenge(2);
		PlayActivity play = PlayTest.build(intent);
		// mSeconds is set to 1 before the round starts, so it ends without a guess and yields an
		// intent with Done false.
		ReflectionHelpers.setField(play, "mSeconds", 1);
		Intent lost = TestSupport.nextStarted(PlayTest.start(play));
		assertFalse(lost.getBooleanExtra("Done", true));

		ResultActivity result = build(lost);
		View retry = result.findViewById(R.id.btnRetry);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(View.VISIBLE, result.findViewById(R.id.btnNext).getVisibility());
		TestSupport.tap(retry);
		// Confirms the retry-cost dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent again = TestSupport.nextStarted(result);
		assertEquals(PlayActivity.class.getName(), again.getComponent().getClassName());
		for (String key : new String[] { "VideoId", "ChallengeId" })
			assertEquals(intent.getIntExtra(key, 0), again.getIntExtra(key, -1));
		for (String key : new String[] { "Word", "VideoUrl" })
			assertEquals(intent.getStringExtra(key), again.getStringExtra(key));
		// The retry charged 15 on the server: 300 − 15 = 285.
		assertEquals(285, PlayTest.serverCoins());

		PlayTest.prefs().edit().putInt("UserCoins", 14).commit();
		// With 14 coins, below the 15 a retry costs, a fresh screen from the same loss hides
		// retry.
		assertEquals(View.INVISIBLE, build(lost).findViewById(R.id.btnRetry).getVisibility());
	}
}
