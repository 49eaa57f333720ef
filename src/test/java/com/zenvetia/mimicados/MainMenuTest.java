package com.zenvetia.mimicados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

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
		assertEquals("300", coins.getText().toString());
		assertEquals(View.INVISIBLE, badge.getVisibility());

		TestSupport.call(TestSupport.login("1002"), "POST", "challenges",
				"{\"video_url\": \"http://127.0.0.1/v.mp4\", \"word_id\": 5, \"challenged_users\": [\"1001\"], \"camera_type\": \"front\"}");
		TestSupport.call(GameData.getInstance().getServerSession(), "POST", "coins", "{\"amount\": 42}");
		MyApplication.mInstance.new UpdateRequest().execute();
		TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE && coins.getText().toString().equals("342"));

		TestSupport.startServer();
		MyApplication.mInstance.new UpdateRequest().execute();
		TestSupport.waitFor(() -> MyApplication.mInstance.mConnectionClosed);
		controller.pause().resume();
		assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}
}
