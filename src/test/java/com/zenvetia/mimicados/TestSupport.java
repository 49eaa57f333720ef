package com.zenvetia.mimicados;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import server.GameServer;
import signin.SignIn;

/** Drives the app the way a user and the device would: the server, sign-in, taps and waits. */
final class TestSupport {

	private TestSupport() {
	}

	/** The game server's address, as the app's setting gives it. */
	static String serverDomain() {
		return RuntimeEnvironment.getApplication().getString(R.string.server_domain);
	}

	/** Starts the game server stand-in at the app's address, or resets the running one. */
	static void startServer() {
		// Only the port of the app's address is used, so the app and these tests reach the same
		// server.
		GameServer.start(Uri.parse(serverDomain()).getPort());
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	static void waitFor(BooleanSupplier condition) {
		// Wall-clock time, not Robolectric's clock, since the server answers on real threads.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Idling runs main-thread work posted by background threads; the sleep lets those
			// threads progress.
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(20);
		}
	}

	/** Taps a view that reacts to touches: a press and a release. */
	static void tap(View view) {
		// A touch pair rather than performClick, for views that react to touches and not to
		// clicks.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** The next activity that the given one started, once it has started one. */
	static Intent nextStarted(android.app.Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		// Peek leaves the intent queued; get then takes it, so the next call sees the following
		// start.
		waitFor(() -> shadow.peekNextStartedActivity() != null);
		return shadow.getNextStartedActivity();
	}

	/** Signs in through MainActivity as the given player; returns the main menu's intent. */
	static Intent signIn(String id, String name) {
		SignIn.signInAs(id, name);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnSignIn).performClick();
		return nextStarted(main);
	}

	/** A server session for another player, as the app's sign-in gets one. */
	static String login(String facebookId) throws Exception {
		// No session is needed to log in; the id is pasted into the JSON, so it must need no
		// escaping.
		return call(null, "POST", "login", "{\"facebook_id\": \"" + facebookId + "\"}").getJSONObject("result").getString("session");
	}

	/** Calls the server as the holder of the session; answers the parsed body. */
	static JSONObject call(String session, String method, String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(serverDomain() + path).openConnection();
		connection.setRequestMethod(method);
		if (session != null)
			connection.setRequestProperty("Cookie", "sessionid=" + session);
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		// Statuses of 400 and up carry their body on the error stream; reading it returns the
		// server's error JSON instead of throwing. A body that is not a JSON object throws.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		return new JSONObject(bytes.toString("UTF-8"));
	}
}
