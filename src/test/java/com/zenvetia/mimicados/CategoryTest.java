/*
 * Robolectric tests of the word-category screen. Each test runs against a test server started
 * before it, with player 1001 signed in. The tests check that the category screen stores each word
 * phrase's id and the last phrase of each category in the shared settings. They check that a
 * category button starts the word screen with a category type and a language, and that each of the
 * six buttons plays once per round. showWord links the word screen to the WORDS table: it derives
 * a category number from the type and language, then checks the id and phrase passed on in the
 * next intent.
 */
package com.zenvetia.mimicados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
	// The stand-in's words by category id N (ids 2N-1 and 2N): the types in this order, pt, then en.
	private static final List<String> TYPES = Arrays.asList("Movie", "Music", "Animal", "Profession", "Action", "Object");
	/**
	 * Rows 0 to 5 hold the Portuguese words and rows 6 to 11 the English ones, each in TYPES
	 * order. Row n-1 holds ids 2n-1 and 2n, so "Gato" in row 2 is id 5 and "Guarda Chuva" in row 5
	 * is id 12, the values the tests wait on.
	 */
	private static final String[][] WORDS = { { "Titanic", "Rei Leão" }, { "Samba", "Violão" }, { "Gato", "Elefante" },
			{ "Médico", "Bombeiro" }, { "Correr", "Nadar" }, { "Cadeira", "Guarda Chuva" }, { "Jaws", "Titanic" },
			{ "Guitar", "Drums" }, { "Cat", "Elephant" }, { "Doctor", "Firefighter" }, { "Run", "Swim" },
			{ "Chair", "Umbrella" } };
	/**
	 * Index i is the button whose type is stored under "Category(i+1)Type", so BUTTONS[2] matches
	 * "Category3Type".
	 */
	private static final int[] BUTTONS = { R.id.btnCategory1, R.id.btnCategory2, R.id.btnCategory3, R.id.btnCategory4,
			R.id.btnCategory5, R.id.btnCategory6 };
	/**
	 * Maps each type to the pressed icon that a button of that type must show once it has been
	 * played in the current round.
	 */
	private static final Map<String, Integer> ICONS = Map.of("Animal", R.drawable.animals_pressed, "Object",
			R.drawable.objectsicon_pressed, "Profession", R.drawable.professionsicon_pressed, "Action",
			R.drawable.actionsicon_pressed, "Movie", R.drawable.moviesicon_pressed, "Music", R.drawable.musicicon_pressed);

	/**
	 * This is the preferences file the app reads and writes, so the test sees the same phrases,
	 * ids and category types the screens stored.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
	private Intent menuIntent;

	@Before
	public void setUp() {
		TestSupport.startServer();
		// Every test starts signed in, and the returned intent is the one that opens the main
		// menu.
		menuIntent = TestSupport.signIn("1001", "Ana Souza");
	}

	/**
	 * Builds a category screen with no intent and runs its whole start-up lifecycle.
	 */
	private SelectWordCategoryActivity select() {
		return Robolectric.buildActivity(SelectWordCategoryActivity.class).setup().get();
	}

	/** Opens the word screen with the intent; checks the word shown and passed on, answers its id. */
	private int showWord(Intent wordIntent) {
		VideoWordActivity screen = Robolectric.buildActivity(VideoWordActivity.class, wordIntent).setup().get();
		TextView label = screen.findViewById(R.id.lblWord);
		// The label becomes visible only once a word is shown, so this wait keeps the next tap
		// from running before the word request has answered.
		TestSupport.waitFor(() -> label.getVisibility() == View.VISIBLE);
		TestSupport.tap(screen.findViewById(R.id.btnNext));
		Intent record = TestSupport.nextStarted(screen);
		String category = wordIntent.getStringExtra("Category");
		// n is the type's 1-based place in TYPES, plus 6 for English. For example, "Animal" in
		// "en" gives 3 + 6 = 9, so the id must be 17 or 18.
		int n = TYPES.indexOf(category) + 1 + (wordIntent.getStringExtra("Language").equals("en") ? 6 : 0);
		int id = record.getIntExtra("WordID", 0);
		assertTrue("id " + id + " for category " + n, id == 2 * n - 1 || id == 2 * n);
		// The id's offset from 2n-1 picks the column: id 18 with n 9 gives WORDS[8][1],
		// "Elephant".
		String phrase = WORDS[n - 1][id - (2 * n - 1)];
		// The label shows the phrase in upper case, while the next intent carries it exactly as
		// stored.
		assertEquals(phrase.toUpperCase(), label.getText().toString());
		assertEquals(phrase, record.getStringExtra("Word"));
		return id;
	}

	@Test
	public void aCategoryOpensAWordOfItFromTheServer() {
		// The category screen is reached through the menu's button, so it runs with the intent the
		// menu started.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
		TestSupport.tap(menu.findViewById(R.id.btnCreateMimic));
		SelectWordCategoryActivity select = Robolectric
				.buildActivity(SelectWordCategoryActivity.class, TestSupport.nextStarted(menu)).setup().get();
		// Its own request keeps the last phrase of each category and every phrase's id.
		TestSupport.waitFor(() -> prefs.getInt("Guarda Chuva", 0) == 12);
		// "Elefante" is the second Animal phrase, so it is the one left under "Animal" after both
		// were stored.
		assertEquals("Elefante", prefs.getString("Animal", ""));
		assertEquals(5, prefs.getInt("Gato", 0));

		// Button 3's type is whatever the screen stored as Category3Type, so the expected category
		// is read back from the settings rather than fixed.
		select.findViewById(R.id.btnCategory3).performClick();
		Intent wordIntent = TestSupport.nextStarted(select);
		assertEquals(prefs.getString("Category3Type", ""), wordIntent.getStringExtra("Category"));
		// No language chosen yet: the device's (Robolectric's en-US) gives the English words.
		assertEquals("en", wordIntent.getStringExtra("Language"));
		// Any English id is above 12, because English rows start at n 7, whose first id is 13.
		assertTrue(showWord(wordIntent) > 12);
	}

	@Test
	public void theLanguageButtonsChooseTheWords() {
		SelectWordCategoryActivity select = select();
		// pt is chosen before the phrases are known; the following wait on id 12 makes sure they
		// are stored before a category is tapped.
		select.findViewById(R.id.btnPt).performClick();
		TestSupport.waitFor(() -> prefs.getInt("Guarda Chuva", 0) == 12);
		select.findViewById(R.id.btnCategory1).performClick();
		Intent wordIntent = TestSupport.nextStarted(select);
		assertEquals("pt", wordIntent.getStringExtra("Language"));
		int id = showWord(wordIntent);
		// The Portuguese word's id is the one the category screen stored for its phrase.
		assertEquals(id, prefs.getInt(WORDS[(id - 1) / 2][(id - 1) % 2], 0));

		// A new screen checks that pressing en switches the language for the next word screen it
		// starts.
		select = select();
		select.findViewById(R.id.btnEn).performClick();
		select.findViewById(R.id.btnCategory2).performClick();
		assertEquals("en", TestSupport.nextStarted(select).getStringExtra("Language"));
	}

	@Test
	public void eachCategoryIsPlayedOncePerRound() {
		List<Integer> clicked = new ArrayList<>();
		Set<String> played = new HashSet<>();
		// The buttons are clicked in this order over six visits. The seventh entry, -1, only
		// checks the buttons and then leaves the loop.
		for (int button : new int[] { 4, 1, 5, 0, 3, 2, -1 }) {
			SelectWordCategoryActivity select = select();
			for (int i = 0; i < 6; i++) {
				ImageButton category = select.findViewById(BUTTONS[i]);
				// A button counts as played if it was clicked this round. Once six are clicked the
				// round resets, so on the seventh visit the size check makes every button open
				// again.
				boolean done = clicked.contains(i) && clicked.size() < 6;
				assertEquals("button " + i, !done, category.isEnabled());
				// A played button must show its type's pressed icon; an open one shows the plain
				// categorybutton drawable.
				int icon = done ? ICONS.get(prefs.getString("Category" + (i + 1) + "Type", "")) : R.drawable.categorybutton;
				assertEquals("button " + i, icon, shadowOf(category.getDrawable()).getCreatedFromResId());
			}
			if (button < 0)
				break;
			select.findViewById(BUTTONS[button]).performClick();
			// Clicking a category finishes the screen, which is why each visit builds a new one.
			assertTrue(select.isFinishing());
			played.add(TestSupport.nextStarted(select).getStringExtra("Category"));
			clicked.add(button);
		}
		// The six types were each played once; after the sixth a new round has every button open.
		assertEquals(new HashSet<>(TYPES), played);
	}
}
