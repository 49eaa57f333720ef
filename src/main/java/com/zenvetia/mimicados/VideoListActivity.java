/*
 * Lists the player's challenges in two lists: received ones, which open PlayActivity when tapped,
 * and sent ones with the friend, word and status. onCreate starts ChallengesRequest; its
 * background step fills three lists from the server, and onPostExecute hides the progress bar and
 * attaches the adapters. If the server refuses the session, the sign-in screen is started instead.
 */
package com.zenvetia.mimicados;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's challenges: the received ones, each opening the play screen, and the sent ones with
 * their won / lost / waiting status.
 */
public class VideoListActivity extends ActionBarActivity {

	/**
	 * Raw challenge objects in step with mReceivedItems, so a tapped row's position indexes
	 * straight into this list.
	 */
	private ArrayList<JSONObject> mReceived = new ArrayList<JSONObject>();
	private ArrayList<PartyFriendListItem> mReceivedItems = new ArrayList<PartyFriendListItem>();
	private ArrayList<VideoListSentItem> mSentItems = new ArrayList<VideoListSentItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.gc();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_list);

		ListView received = (ListView) findViewById(R.id.listReceived);
		received.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				try {
					playChallenge(mReceived.get(position));
				} catch (JSONException e) {
					// A challenge missing any required key is only logged, and the screen stays
					// open.
					e.printStackTrace();
				}
			}
		});

		findViewById(R.id.btnBack).setOnTouchListener(new BackButtonTouchListener(this));

		ChallengesRequest request = new ChallengesRequest();
		request.execute();
	}

	/**
	 * The challenge must contain video_id, challenge_id, friend_id, word, category, video_url,
	 * customization and camera_type; a missing one throws JSONException before anything starts.
	 */
	private void playChallenge(JSONObject challenge) throws JSONException {
		Intent playActivity = new Intent(getApplicationContext(), PlayActivity.class);
		playActivity.putExtra("VideoId", challenge.getInt("video_id"));
		playActivity.putExtra("ChallengeId", challenge.getInt("challenge_id"));
		playActivity.putExtra("FriendId", challenge.getInt("friend_id"));
		playActivity.putExtra("Word", challenge.getString("word"));
		playActivity.putExtra("Category", challenge.getString("category"));
		playActivity.putExtra("VideoUrl", challenge.getString("video_url"));
		playActivity.putExtra("VideoCustomization", challenge.getInt("customization"));
		playActivity.putExtra("CameraType", challenge.getString("camera_type"));
		startActivity(playActivity);
		// Finishing means going back from the play screen does not return to this list.
		finish();
	}

	/**
	 * A non-200 answer means the session is lost, so the sign-in screen opens.
	 */
	private void doChallengesRequest() throws JSONException, ClientProtocolException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(GameData.getInstance().getServerDomain() + "challenges");
		httpGet.setHeader("content-type", "application/json");
		httpGet.setHeader("Cookie", "sessionid=" + GameData.getInstance().getServerSession());

		HttpResponse response = httpclient.execute(httpGet);
		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			String responseString = out.toString();
			Log.d("IMIMIC", responseString);

			// Expects a body shaped like {"result":{"received":[..],"sent":[..]}}.
			JSONObject result = new JSONObject(responseString).getJSONObject("result");
			JSONArray received = result.getJSONArray("received");
			for (int i = 0; i < received.length(); i++) {
				JSONObject challenge = received.getJSONObject(i);
				mReceived.add(challenge);
				// Received rows show only the friend's name, with no picture and a hidden score.
				mReceivedItems.add(new PartyFriendListItem(challenge.getString("friend_name"), false, "", 0));
			}

			JSONArray sent = result.getJSONArray("sent");
			for (int i = 0; i < sent.length(); i++) {
				JSONObject challenge = sent.getJSONObject(i);
				// The status text is shown exactly as the server sends it.
				mSentItems.add(new VideoListSentItem(challenge.getString("friend_name"), challenge.getString("word"), challenge.getString("status")));
			}
		} else {
			Log.d("IMIMIC", statusLine.toString());
			response.getEntity().getContent().close();

			Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
			// This screen is not finished, so it stays beneath the sign-in screen and, after
			// onPostExecute, shows empty lists.
			startActivity(mainActivity);
		}
	}

	public class ChallengesRequest extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				doChallengesRequest();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error json");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error connecting");
			}
			// Always true; the lists are shown either way, empty after a failure.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
			// The progress bar is hidden whether or not the request worked.
			progress.setVisibility(View.INVISIBLE);

			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Stag Sans-Medium.otf");
			ListView received = (ListView) findViewById(R.id.listReceived);
			received.setAdapter(new PartyFriendAdapter(VideoListActivity.this, tf, getApplicationContext(), mReceivedItems));
			ListView sent = (ListView) findViewById(R.id.listSent);
			sent.setAdapter(new VideoListSentAdapter(VideoListActivity.this, tf, getApplicationContext(), mSentItems));
		}
	}
}
