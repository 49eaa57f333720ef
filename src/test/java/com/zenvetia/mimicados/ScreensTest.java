/*
 * Tests of the profile and credits screens. Each is reached by signing in, building the main menu,
 * tapping its button and building the activity from the started intent. Both tests check that the
 * back button finishes the screen.
 */
package com.zenvetia.mimicados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	/** Signs in, taps the main menu's button and builds the screen it starts. */
	private static <T extends Activity> T open(int button, Class<T> screen) {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, TestSupport.signIn("1001", "Ana Souza")).setup().get();
		TestSupport.tap(menu.findViewById(button));
		Intent intent = TestSupport.nextStarted(menu);
		// Fails early if the button opens a different screen than expected.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theProfileShowsTheStoredNameCoinsAndScore() throws Exception {
		// Adds 42 coins on the server for player 1001 before the app signs in.
		TestSupport.call(TestSupport.login("1001"), "POST", "coins", "{\"amount\": 42}");
		ProfileActivity profile = open(R.id.btnProfile, ProfileActivity.class);

		assertEquals("Ana Souza", text(profile, R.id.txtName));
		// 300 + 42 = 342, so the profile reflects the server-side grant.
		assertEquals("342", text(profile, R.id.txtCoins));
		assertEquals("120", text(profile, R.id.txtScore));
		assertFalse(profile.isFinishing());
		TestSupport.tap(profile.findViewById(R.id.btnBack));
		assertTrue(profile.isFinishing());
	}

	@Test
	public void theCreditsShowTheCredits() {
		CreditsActivity credits = open(R.id.btnCredits, CreditsActivity.class);

		assertEquals(credits.getString(R.string.credits_text), text(credits, R.id.txtCredits));
		TestSupport.tap(credits.findViewById(R.id.btnBack));
		assertTrue(credits.isFinishing());
	}
}
