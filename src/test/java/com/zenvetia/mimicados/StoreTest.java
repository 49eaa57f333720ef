/*
 * Tests of buying a coin pack from the coins button, on the main menu and on the play screen.
 * buyBiggestPack opens the store dialog, clicks the fourth pack and captures the BillingActivity
 * start for request 10001. It then creates that activity and hands its result back to the caller
 * as the platform would. BillingActivity.setPaid decides whether the purchase succeeds. It is
 * reset before and after each test so a paid state cannot carry into other tests.
 */
package com.zenvetia.mimicados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import billing.BillingActivity;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Before
	public void setUp() {
		TestSupport.startServer();
		BillingActivity.setPaid(false);
	}

	@After
	public void tearDown() {
		BillingActivity.setPaid(false);
	}

	/** Taps the coins button, buys the biggest pack and hands the store's answer back; answers the store dialog. */
	private static Dialog buyBiggestPack(Activity activity) {
		TestSupport.tap(activity.findViewById(R.id.btnAddCoins));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btnBuy4).performClick();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(10001, started.requestCode);
		assertEquals(BillingActivity.class.getName(), started.intent.getComponent().getClassName());
		// Only create() runs; the result BillingActivity sets during creation is what gets
		// delivered.
		Activity store = Robolectric.buildActivity(BillingActivity.class, started.intent).create().get();
		shadowOf(activity).receiveResult(started.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		return dialog;
	}

	private static int storedCoins() {
		// -1 as the default tells a missing value apart from a real zero.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE)
				.getInt("UserCoins", -1);
	}

	private static int serverCoins() {
		try {
			return TestSupport.call(GameData.getInstance().getServerSession(), "GET", "status", null).getJSONObject("result").getInt("coins");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aPaidPackFromTheMenuCreditsItsCoins() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, TestSupport.signIn("1001", "Ana Souza")).setup().get();
		// Payment is switched on only after the menu is set up, just before the purchase.
		BillingActivity.setPaid(true);

		Dialog dialog = buyBiggestPack(menu);

		// The biggest pack adds 10000: 300 + 10000 = 10300.
		assertEquals("10300", ((TextView) menu.findViewById(R.id.txtCoins)).getText().toString());
		assertEquals(10300, storedCoins());
		// The server credit is asynchronous, so the test polls for it.
		TestSupport.waitFor(() -> serverCoins() == 10300);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void anUnpaidPackInThePlayScreenShowsTheErrorAndKeepsTheCoins() {
		TestSupport.signIn("1001", "Ana Souza");
		// The play screen is built straight from an intent, with challenge id 0 and no
		// customization.
		Intent play = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra("Word", "Gato")
				.putExtra("Category", "Animal").putExtra("VideoUrl", TestSupport.serverDomain() + "v.mp4")
				.putExtra("VideoCustomization", -1).putExtra("CameraType", "front").putExtra("ChallengeId", 0);
		PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, play).setup().get();

		Dialog dialog = buyBiggestPack(activity);

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// An unpaid purchase shows error_buying, closes the store dialog and leaves 300 coins in
		// the view, the preferences and on the server.
		assertEquals(activity.getString(R.string.error_buying), shadowOf(alert).getMessage().toString());
		assertFalse(dialog.isShowing());
		assertEquals("300", ((TextView) activity.findViewById(R.id.txtCoins)).getText().toString());
		assertEquals(300, storedCoins());
		assertEquals(300, serverCoins());
	}
}
