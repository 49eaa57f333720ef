/*
 * Tests of sign-in. SignIn is primed with an id and name, MainActivity's button is clicked, and
 * the test checks the main menu intent, the saved server session and the coins. For an empty id,
 * it checks that no screen starts and the button becomes usable again.
 */
package com.zenvetia.mimicados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signin.SignIn;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@Test
	public void signInOpensTheMenuWithTheServersCoins() throws Exception {
		// 42 coins are added on the server first, so a menu showing 342 rather than 300 proves the
		// coins came from the server at sign-in.
		TestSupport.call(TestSupport.login("1001"), "POST", "coins", "{\"amount\": 42}");

		Intent menuIntent = TestSupport.signIn("1001", "Ana Souza");

		assertEquals(MainMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
		assertEquals("Ana Souza", menuIntent.getStringExtra("userName"));
		assertEquals("1001", menuIntent.getStringExtra("userId"));
		// The session is saved under ServerSession in the settings file and matches GameData's.
		assertEquals(GameData.getInstance().getServerSession(), RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE).getString("ServerSession", ""));

		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
		assertEquals("342", ((TextView) menu.findViewById(R.id.txtCoins)).getText().toString());
		assertFalse(menu.isFinishing());
	}

	@Test
	public void aRefusedSignInLetsThePlayerTryAgain() {
		// An empty id is set up so the sign-in is refused.
		SignIn.signInAs("", "Nobody");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnSignIn).performClick();

		// Once the button is enabled again the failed attempt is over, so checking for a started
		// activity is meaningful.
		TestSupport.waitFor(() -> main.findViewById(R.id.btnSignIn).isEnabled());
		assertTrue(shadowOf(main).peekNextStartedActivity() == null);
	}
}
