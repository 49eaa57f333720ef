package com.zenvetia.mimicados;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's driver for the README's start command: the server stand-in, then the app from
 * MainActivity's sign-in to the main menu, printing what the menu shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		TestSupport.startServer();
		// The same sign-in path the tests use.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, TestSupport.signIn("1001", "Ana Souza")).setup().get();

		System.out.println("Main menu of " + menu.getIntent().getStringExtra("userName") + " (" + menu.getIntent().getStringExtra("userId") + ")");
		System.out.println("coins: " + ((TextView) menu.findViewById(R.id.txtCoins)).getText());
		// Only prints; nothing is asserted, so this run passes whatever the menu shows.
		System.out.println("new challenges badge: " + (menu.findViewById(R.id.imgNewVideos).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
	}
}
