/*
 * Robolectric tests of the guessing screen for challenge 2, whose word is WORD. Letters are tapped
 * from the button rows line3 and line4 into the slots of line1. Spelling the whole word correctly
 * starts ResultActivity, with the number of stars set by the guess time. The helpers give the
 * video a 60 s media entry and a surface, read slot and button letters, and ask the server for
 * coins. The tests cover power-ups, the order in which slots fill and empty, and ending a round by
 * reporting or giving up. Reflection reaches the private fields mMediaPlayer, mTimer and
 * mGuessTime.
 */
package com.zenvetia.mimicados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	/**
	 * spell drops the space and upper-cases the word, so the letters tapped are R, E, I, L, E, Ã,
	 * O.
	 */
	static final String WORD = "Rei Leão";

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	static PlayActivity build(Intent intent) {
		return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
	}

	/** Gives the TextureView its surface and waits until the video has started. */
	static PlayActivity start(PlayActivity play) {
		// Registers a 60000 ms video with no preparation delay for the intent's URL, so the media
		// player shadow can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getIntent().getStringExtra("VideoUrl")), new ShadowMediaPlayer.MediaInfo(60000, 0));
		showSurface(play);
		// The hidden progress bar is taken as the sign that the video is playing.
		TestSupport.waitFor(() -> play.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
		return play;
	}

	static void showSurface(PlayActivity play) {
		TextureView texture = play.findViewById(R.id.textureView);
		SurfaceTexture surface = new SurfaceTexture(0);
		texture.setSurfaceTexture(surface);
		// The listener is called by hand with a 320 by 240 size, so the screen receives the
		// surface it waits for.
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 240);
	}

	/**
	 * With visibleOnly false, used (invisible) buttons are kept too, so button positions stay
	 * fixed across taps.
	 */
	static List<TextView> buttons(PlayActivity play, boolean visibleOnly) {
		List<TextView> buttons = new ArrayList<TextView>();
		for (int id : new int[] { R.id.line3, R.id.line4 }) {
			LinearLayout line = play.findViewById(id);
			// line3's buttons come before line4's, and within each row they keep their child
			// order.
			for (int i = 0; i < line.getChildCount(); i++)
				if (!visibleOnly || line.getChildAt(i).getVisibility() == View.VISIBLE)
					buttons.add((TextView) line.getChildAt(i));
		}
		return buttons;
	}

	static void spell(PlayActivity play, String word) {
		// Each letter taps the first visible button showing it. A used button turns invisible, so
		// the two E's of "REILEÃO" take two different buttons.
		for (char letter : word.replace(" ", "").toUpperCase().toCharArray())
			for (TextView button : buttons(play, true))
				if (button.getText().charAt(0) == letter) {
					button.performClick();
					break;
				}
	}

	static int wrong(PlayActivity play) {
		int wrong = 0;
		// Counts visible buttons whose letter is absent from "REI LEÃO". A button showing A
		// counts, since the word only has Ã.
		for (TextView button : buttons(play, true))
			wrong += WORD.toUpperCase().indexOf(button.getText().charAt(0)) < 0 ? 1 : 0;
		return wrong;
	}

	/** The word's slots (line1's frames of an image and its letter), space included. */
	static List<View> slots(PlayActivity play) {
		LinearLayout line = play.findViewById(R.id.line1);
		List<View> slots = new ArrayList<View>();
		// Each slot is the first child of its frame; text() finds the slot's letter in the frame's
		// second child.
		for (int i = 0; i < line.getChildCount(); i++)
			slots.add(((FrameLayout) line.getChildAt(i)).getChildAt(0));
		return slots;
	}

	static String text(View view) {
		// For a slot image, this reads the TextView beside it in the same FrameLayout; any other
		// view passed in must itself be a TextView.
		return ((TextView) (view instanceof ImageView ? ((FrameLayout) view.getParent()).getChildAt(1) : view)).getText().toString();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
	}

	static int serverCoins() {
		try {
			// Returns the coins the server holds; any failed call is turned into an assertion
			// failure.
			return TestSupport.call(GameData.getInstance().getServerSession(), "GET", "status", null).getJSONObject("result").getInt("coins");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aChallengeIsGuessedFromTheLetterButtons() throws Exception {
		PlayActivity play = start(build(VideoListTest.openChallenge(2)));
		ImageView overlay = play.findViewById(R.id.imgCustomization);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// This challenge is expected to open with a customization overlay that has a drawable.
		assertNotNull(overlay.getDrawable());
		assertEquals("300", text(play.findViewById(R.id.txtCoins)));

		spell(play, WORD);
		Intent result = TestSupport.nextStarted(play);
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertTrue(result.getBooleanExtra("Done", false));
		// The word is spelled as soon as the video plays, so the guess time is short enough for 3
		// stars.
		assertEquals(3, result.getIntExtra("Stars", 0));
		assertEquals(1, result.getIntExtra("ChallengeId", 0));
		assertTrue(play.isFinishing());
	}

	@Test
	public void theRoundEndsWellBeforeTheVideoIsPrepared() throws Exception {
		Intent intent = VideoListTest.openChallenge(2);
		// The screen is built but start is never called, so the word is finished before the video
		// is prepared.
		PlayActivity play = build(intent);
		spell(play, WORD);
		assertEquals(ResultActivity.class.getName(), TestSupport.nextStarted(play).getComponent().getClassName());

		// The second screen gets a surface but no media entry. ASSERT makes the shadow fail on any
		// call made in a state where that call is invalid, so destroying before preparation must
		// not make such a call.
		ActivityController<PlayActivity> left = Robolectric.buildActivity(PlayActivity.class, intent).setup();
		showSurface(left.get());
		MediaPlayer player = ReflectionHelpers.getField(left.get(), "mMediaPlayer");
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		left.destroy();
	}

	@Test
	public void theSpinnerStopsWhenAVideoWithoutCustomizationPlays() throws Exception {
		PlayActivity play = start(build(VideoListTest.openChallenge(2).putExtra("VideoCustomization", -1)));
		ProgressBar progress = play.findViewById(R.id.progressBar);
		int shown = progress.getProgress();
		// With customization -1, the spinner's progress must not move during 600 ms of playback.
		Thread.sleep(600);
		assertEquals(shown, progress.getProgress());
	}

	@Test
	public void powerUpsCostFiveCoinsOnceARound() throws Exception {
		Intent intent = VideoListTest.openChallenge(2);
		int[] powerUps = { R.id.btnClock, R.id.btnErase, R.id.btnLamp };
		// 4 coins are fewer than the 5 each power-up costs, so every press must show the
		// not-enough-coins dialog.
		prefs().edit().putInt("UserCoins", 4).commit();
		PlayActivity poor = build(intent);
		for (int id : powerUps) {
			poor.findViewById(id).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(poor.getString(R.string.not_enought), shadowOf(dialog).getMessage().toString());
			dialog.dismiss();
			// A refused power-up is still disabled and costs nothing, so the coins stay at 4 and
			// all 20 letter buttons stay visible.
			assertFalse(poor.findViewById(id).isEnabled());
		}
		assertEquals("4", text(poor.findViewById(R.id.txtCoins)));
		assertEquals(20, buttons(poor, true).size());

		prefs().edit().putInt("UserCoins", 300).commit();
		PlayActivity play = start(build(intent));
		// The count of wrong buttons is taken before any power-up, to compare with the count after
		// them.
		int wrong = wrong(play);
		for (int id : powerUps) {
			play.findViewById(id).performClick();
			assertFalse(play.findViewById(id).isEnabled());
		}
		// The checks below run only after the time label reads a value starting with "01:".
		TestSupport.waitFor(() -> text(play.findViewById(R.id.txtTime)).startsWith("01:"));
		// At most three wrong buttons must be gone: 5 wrong leave 2, and 2 wrong leave 0.
		assertEquals(wrong - Math.min(3, wrong), wrong(play));
		int revealed = 0;
		// Counts the positions from 0 to 7 whose slot shows WORD's upper-case character at that
		// position.
		for (int i = 0; i < WORD.length(); i++)
			revealed += text(slots(play).get(i)).equals(WORD.toUpperCase().substring(i, i + 1)) ? 1 : 0;
		assertEquals(3, revealed);
		// The three power-ups cost 300 - 3 × 5 = 285. The screen and the settings show this at
		// once, while the server is checked by waiting.
		assertEquals("285", text(play.findViewById(R.id.txtCoins)));
		assertEquals(285, prefs().getInt("UserCoins", 0));
		TestSupport.waitFor(() -> serverCoins() == 285);
	}

	@Test
	public void lettersFillTheFirstEmptySlotAndComeBackFromIt() throws Exception {
		PlayActivity play = build(VideoListTest.openChallenge(2));
		List<View> slots = slots(play);
		List<TextView> buttons = buttons(play, false);
		// Tapping the first four buttons fills slots 0 to 2, and the fourth letter skips slot 3,
		// the space, to land in slot 4.
		for (int i = 0; i < 4; i++)
			buttons.get(i).performClick();
		for (int i = 0; i < 4; i++) {
			assertEquals(text(buttons.get(i)), text(slots.get(i < 3 ? i : 4)));
			assertEquals(View.INVISIBLE, buttons.get(i).getVisibility());
		}
		assertEquals("", text(slots.get(3)));

		// Tapping a filled slot empties it and shows its letter's button again.
		slots.get(1).performClick();
		assertEquals("", text(slots.get(1)));
		assertEquals(View.VISIBLE, buttons.get(1).getVisibility());
		// The next letter goes to the first empty slot, 1, not after the last filled one, and slot
		// 2 keeps its letter.
		buttons.get(5).performClick();
		assertEquals(text(buttons.get(5)), text(slots.get(1)));
		assertEquals(text(buttons.get(2)), text(slots.get(2)));
	}

	@Test
	public void starsFollowTheGuessTime() throws Exception {
		Intent intent = VideoListTest.openChallenge(2);
		// Each pair is guess seconds and expected stars: 15 gives 3, 30 still gives 2, and 31
		// drops to 1.
		int[][] cases = { { 15, 3 }, { 30, 2 }, { 31, 1 } };
		for (int[] c : cases) {
			PlayActivity play = start(build(intent));
			((Timer) ReflectionHelpers.getField(play, "mTimer")).cancel();
			// The timer was cancelled just above, so it cannot change mGuessTime, and the value
			// set here is the one scored.
			ReflectionHelpers.setField(play, "mGuessTime", c[0]);
			spell(play, WORD);
			assertEquals(c[1], TestSupport.nextStarted(play).getIntExtra("Stars", 0));
		}
	}

	@Test
	public void reportingOrGivingUpEndsTheRound() throws Exception {
		// A second challenge for 1001, so one is still in the received list after the first is
		// reported.
		VideoListTest.challenge("1002", 5, "1001");
		PlayActivity reported = build(VideoListTest.openChallenge(2));
		reported.findViewById(R.id.btnReport).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MainMenuActivity.class.getName(), TestSupport.nextStarted(reported).getComponent().getClassName());
		assertTrue(reported.isFinishing());

		VideoListActivity list = VideoListTest.list();
		// After the report, one challenge is left in the list, and giving up is tried on it.
		assertEquals(1, ((ListView) list.findViewById(R.id.listReceived)).getCount());
		PlayActivity givenUp = build(VideoListTest.play(list, 0));
		// Back asks whether to give up; the confirming button must finish the screen.
		givenUp.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(givenUp::isFinishing);
		// From 1002's side, the first sent challenge is now lost and the second is still waiting.
		JSONArray sent = TestSupport.call(TestSupport.login("1002"), "GET", "challenges", null).getJSONObject("result").getJSONArray("sent");
		assertEquals("lost", sent.getJSONObject(0).getString("status"));
		assertEquals("waiting", sent.getJSONObject(1).getString("status"));
	}
}
