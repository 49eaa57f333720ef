/*
 * Robolectric tests of the promotions list, opened from the main menu of player 1001. Tapping the
 * Word promotion at position 1 raises the coins to 400, stores the phrase's id, and starts
 * RecordActivity with the "Promotion" category. Tapping the link at position 0 raises them to 350
 * and starts a view intent for its URL. After either tap the server must hold the new coins and
 * one open promotion. Further checks cover an empty list's notice and a row view reused by the
 * adapter for a different position.
 */
package com.zenvetia.mimicados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

	private MainMenuActivity mMenu;

	@Before
	public void setUp() {
		TestSupport.startServer();
		// Each test opens the promotions from this signed-in menu.
		mMenu = Robolectric.buildActivity(MainMenuActivity.class, TestSupport.signIn("1001", "Ana Souza")).setup().get();
	}

	/** Opens the promotions from the main menu and waits for the server's list. */
	private PromotionsActivity open(int count) {
		TestSupport.tap(mMenu.findViewById(R.id.btnPromotions));
		Intent intent = TestSupport.nextStarted(mMenu);
		assertEquals(PromotionsActivity.class.getName(), intent.getComponent().getClassName());
		PromotionsActivity activity = Robolectric.buildActivity(PromotionsActivity.class, intent).setup().get();
		View progress = activity.findViewById(R.id.progressBar);
		// The hidden progress bar marks the server's list as loaded, and only then is the row
		// count checked.
		TestSupport.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
		assertEquals(count, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
		return activity;
	}

	/** Taps the row that the list's adapter makes for the position. */
	private static void tap(PromotionsActivity activity, int position) {
		ListView listView = activity.findViewById(R.id.listView);
		// The row is made by the adapter as a ListView would make it, then clicked at that
		// position.
		listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
	}

	private static JSONArray serverList(String session) throws Exception {
		return TestSupport.call(session, "GET", "promotions", null).getJSONArray("result");
	}

	/** Whether the server holds the player's coins and the count of promotions still open. */
	private static boolean serverHas(String session, int coins, int open) {
		try {
			return TestSupport.call(session, "GET", "status", null).getJSONObject("result").getInt("coins") == coins
					&& serverList(session).length() == open;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aWordPromotionIsReportedCreditedAndRecorded() throws Exception {
		String session = GameData.getInstance().getServerSession();
		// The promotion is read from the server first, so the screen's results can be compared
		// with the server's own fields.
		JSONObject word = serverList(session).getJSONObject(1);
		assertEquals("Word", word.getString("type"));
		PromotionsActivity promotions = open(2);

		tap(promotions, 1);

		Intent record = TestSupport.nextStarted(promotions);
		assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
		assertEquals("Promotion", record.getStringExtra("Category"));
		assertEquals(word.getString("word_phrase"), record.getStringExtra("Word"));
		// The phrase is stored with its word id, in the same settings entries the category screen
		// uses for phrases.
		assertEquals(word.getInt("word_id"), prefs().getInt(word.getString("word_phrase"), -1));
		// The 300 coins shown after sign-in rise to 400, and the screen finishes after starting
		// the recording screen.
		assertEquals(400, prefs().getInt("UserCoins", 0));
		assertTrue(promotions.isFinishing());
		TestSupport.waitFor(() -> serverHas(session, 400, 1));
		// The promotion left open on the server is the link.
		assertEquals("link", serverList(session).getJSONObject(0).getString("type"));
	}

	@Test
	public void aLinkPromotionOpensItsLinkAndNoneLeftShowsTheNotice() throws Exception {
		String session = GameData.getInstance().getServerSession();
		JSONObject link = serverList(session).getJSONObject(0);
		PromotionsActivity promotions = open(2);
		tap(promotions, 0);

		Intent browser = TestSupport.nextStarted(promotions);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link.getString("link_url"), browser.getDataString());
		// The link raises the coins from 300 to 350, and the server must then hold 350 with one
		// promotion still open.
		assertEquals(350, prefs().getInt("UserCoins", 0));
		TestSupport.waitFor(() -> serverHas(session, 350, 1));

		// Claiming the last open promotion on the server leaves none, so the reopened list has 0
		// rows and must show txtNone.
		TestSupport.call(session, "POST", "promotions", "{\"promotion_id\": 2}");
		promotions = open(0);
		assertEquals(View.VISIBLE, promotions.findViewById(R.id.txtNone).getVisibility());
	}

	@Test
	public void aRecycledRowShowsAndOpensItsOwnPromotion() {
		PromotionsActivity promotions = open(2);
		ListView listView = promotions.findViewById(R.id.listView);
		ListAdapter adapter = listView.getAdapter();
		// Row 1 made from scratch gives the reference image.
		ImageView fresh = adapter.getView(1, null, listView).findViewById(R.id.imgPromotion);
		// Row 0's view is passed as the view to reuse, so the adapter must rebind it to row 1.
		View row = adapter.getView(1, adapter.getView(0, null, listView), listView);
		AtomicBoolean downloaded = new AtomicBoolean();
		// The marker runs after every task queued before it, including the image downloads; idling
		// the main looper then runs whatever they posted.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> downloaded.set(true));
		TestSupport.waitFor(downloaded::get);
		shadowOf(Looper.getMainLooper()).idle();
		// sameAs compares the two bitmaps' size, configuration and pixels.
		assertTrue(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgPromotion)).getDrawable()).getBitmap()
				.sameAs(((BitmapDrawable) fresh.getDrawable()).getBitmap()));

		// Clicking the reused row at position 1 must open the Word promotion, not row 0's link.
		listView.performItemClick(row, 1, 1);
		assertEquals(RecordActivity.class.getName(), TestSupport.nextStarted(promotions).getComponent().getClassName());
	}
}
