/*
 * Robolectric tests of VideoSentActivity against a server started in setUp, with player 1001
 * signed in. send() writes a clip to the app's cache directory and launches the activity with the
 * extras a recording carries. The first test checks that the main menu follows, and that player
 * 1002 then finds one challenge whose word, camera, customization and video bytes match what was
 * sent. The second test expects sign-in to follow instead, with nothing shown or started
 * afterwards.
 */
package com.zenvetia.mimicados;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoSentTest {
	/**
	 * Only compared byte for byte with the downloaded video, so its content needs no particular
	 * format.
	 */
	private static final byte[] CLIP = "a mimed word, as mp4".getBytes();

	@Before
	public void setUp() {
		TestSupport.startServer();
		TestSupport.signIn("1001", "Ana Souza");
	}

	/** Sends the recorded clip as RecordActivity hands it over; answers the sending screen. */
	private VideoSentActivity send() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File clip = new File(app.getCacheDir(), "mimic.mp4");
		Files.write(clip.toPath(), CLIP);
		// The extras 2, "Gato" and "back" are expected back as the challenge's customization, word
		// and camera_type in the first test.
		Intent intent = new Intent(app, VideoSentActivity.class).putExtra("VideoCustomization", 2)
				.putExtra("VideoFile", clip.getPath()).putExtra("Word", "Gato").putExtra("WordID", 5)
				.putExtra("SelectedUsers", new ArrayList<>(List.of("1002"))).putExtra("CameraType", "back");
		return Robolectric.buildActivity(VideoSentActivity.class, intent).setup().get();
	}

	@Test
	public void theVideoIsUploadedAndTheFriendChallenged() throws Exception {
		assertEquals(MainMenuActivity.class.getName(), TestSupport.nextStarted(send()).getComponent().getClassName());

		JSONObject challenges = TestSupport.call(TestSupport.login("1002"), "GET", "challenges", null).getJSONObject("result");
		JSONArray received = challenges.getJSONArray("received");
		assertEquals(1, received.length());
		JSONObject challenge = received.getJSONObject(0);
		assertEquals("1001", challenge.getString("friend_facebook_id"));
		assertEquals("Gato", challenge.getString("word"));
		assertEquals("back", challenge.getString("camera_type"));
		assertEquals(2, challenge.getInt("customization"));
		// Opens a real connection, so the clip has to make the full round trip: uploaded by the
		// activity, stored, then fetched from the challenge's video_url.
		try (InputStream video = new URL(challenge.getString("video_url")).openStream()) {
			assertArrayEquals(CLIP, video.readAllBytes());
		}
	}

	@Test
	public void aLostSessionGoesBackToSignIn() throws Exception {
		// A second startServer call after setUp's sign-in; the test expects the session from that
		// sign-in to no longer work when send() runs.
		TestSupport.startServer();
		VideoSentActivity sent = send();
		assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(sent).getComponent().getClassName());
		// Once the activity is finishing, a real-time wait and then idling the main looper run any
		// work it posted with a delay, so the checks below see its final state.
		TestSupport.waitFor(sent::isFinishing);
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, sent.findViewById(R.id.imgSent).getVisibility());
		assertNull(shadowOf(sent).getNextStartedActivity());
	}
}
