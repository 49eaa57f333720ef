/*
 * Runs the sign-in screen. A click disables the button and starts LoginRequest, whose background
 * step logs in with the SignIn account, stores the session in GameData and loads the
 * customizations. On success it starts the application's status poll and a 100 ms timer that waits
 * for MyApplication's mHasStarted flag, then opens MainMenuActivity with the player's name and id
 * and finishes. On failure the button and progress bar are restored so the player can retry.
 */
package com.zenvetia.mimicados;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import signin.SignIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen, and where a lost session returns: signs the player in, opens a server session,
 * starts the status poll and opens the main menu once the first status has arrived.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Created only after a successful login; its task cancels itself once the menu opens.
	 */
	private Timer mTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final Button signIn = (Button) findViewById(R.id.btnSignIn);
		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so a second login cannot start while one is running; onPostExecute
				// re-enables it only on failure.
				signIn.setEnabled(false);
				ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
				progress.setVisibility(View.VISIBLE);

				LoginRequest request = new LoginRequest();
				request.execute();
			}
		});
	}

	/**
	 * Sends the signed-in account to the server's login and keeps the session it answers.
	 */
	private boolean doLoginRequest() throws JSONException, ClientProtocolException, IOException {
		JSONObject json = new JSONObject();
		// SignIn must already hold the account, since its id and name form the login body.
		json.put("facebook_id", SignIn.getId());
		json.put("name", SignIn.getName());

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost post = new HttpPost(GameData.getInstance().getServerDomain() + "login");
		post.setHeader("content-type", "application/json");
		// UTF-8 keeps names with non-ASCII characters intact in the JSON body.
		post.setEntity(new StringEntity(json.toString(), "UTF-8"));

		HttpResponse response = httpclient.execute(post);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			Log.d("IMIMIC", response.getStatusLine().toString());
			response.getEntity().getContent().close();
			return false;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.getEntity().writeTo(out);
		// Expects a body shaped like {"result":{"session":..,"id":..}}.
		JSONObject result = new JSONObject(out.toString()).getJSONObject("result");

		// The session has to be stored first, because loadCustomizations sends it as its cookie;
		// if loading then fails, the login reports false even though the session is already set.
		GameData.getInstance().setSession(result.getString("session"), result.getInt("id"));
		GameData.getInstance().loadCustomizations();
		return true;
	}

	public class LoginRequest extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return doLoginRequest();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error json");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error connecting");
			}
			// Reached only after a JSON or network failure; other runtime exceptions are not
			// caught here.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				// The timer first fires after 100 ms and then every 100 ms, checking whether the
				// started poll has answered.
				MyApplication.mInstance.startUpdateRequest();
				mTimer = new Timer();
				mTimer.scheduleAtFixedRate(new OnTimedOut(), 100, 100);
			} else {
				ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
				progress.setVisibility(View.INVISIBLE);
				findViewById(R.id.btnSignIn).setEnabled(true);
			}
		}
	}

	/**
	 * Opens the main menu once the status poll has answered.
	 */
	class OnTimedOut extends TimerTask {

		@Override
		public void run() {
			// Until the flag is set each tick returns at once, so the progress bar keeps showing.
			if (!MyApplication.mInstance.mHasStarted)
				return;

			// cancel stops further ticks, so the menu is opened only once.
			cancel();
			runOnUiThread(new Runnable() {
				public void run() {
					Intent mainMenu = new Intent(getApplicationContext(), MainMenuActivity.class);
					mainMenu.putExtra("userName", SignIn.getName());
					mainMenu.putExtra("userId", SignIn.getId());
					startActivity(mainMenu);
					// Finishing removes the sign-in screen, so going back from the menu does not
					// return to it.
					finish();
				}
			});
		}
	}
}
