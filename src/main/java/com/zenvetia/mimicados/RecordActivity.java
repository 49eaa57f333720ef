/*
 * Runs the recording screen for one word. onCreate reads the word from the intent and the coins
 * from the preferences, and starts FriendsRequest to fill the friend list. The camera opens once
 * the TextureView's surface exists and is released when it goes away or the screen is destroyed.
 * The record button toggles a MediaRecorder writing to a file in the cache directory, and the
 * customization dialog's adapter calls back into showVideoCustomization and updateCoinsBoughtData.
 * sendVideo hands the file, word, overlay id, camera and the checked friends to VideoSentActivity
 * and finishes.
 */
package com.zenvetia.mimicados;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
 * Records the mime of a word with the front or back camera, with an optional customization
 * overlay from the store, and sends it to the friends picked in the list.
 */
public class RecordActivity extends ActionBarActivity implements TextureView.SurfaceTextureListener {

	private String mCategory = "";
	private String mWord = "";
	private int mWordID = 0;
	/**
	 * Either "front" or "back"; it picks the camera and is passed on with the video.
	 */
	private String mCameraType = "front";
	/**
	 * -1 while no overlay is chosen; otherwise the id given to showVideoCustomization.
	 */
	private int mVideoCustomization = -1;
	/**
	 * Null until a recording has been prepared, and reset to null if preparing fails; sendVideo
	 * refuses to send while it is null.
	 */
	private String mVideoFile = null;
	private boolean mRecording = false;
	private int mUserCoins = 0;
	private Camera mCamera = null;
	private MediaRecorder mMediaRecorder = null;
	private SurfaceTexture mSurfaceTexture = null;
	private Typeface mTypeFace;
	/**
	 * Kept in step with mFriendIds: row i of the list is the friend whose id is at index i.
	 */
	private ArrayList<PartyFriendListItem> mFriends = new ArrayList<PartyFriendListItem>();
	private ArrayList<String> mFriendIds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.gc();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);

		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCategory = extras.getString("Category");
			mWord = extras.getString("Word");
			// A promotion hands only the word; its id is stored under the phrase
			mWordID = extras.getInt("WordID", sharedPref.getInt(mWord, 0));
		}
		// 300 coins when nothing has been stored yet, matching ProfileActivity.
		mUserCoins = sharedPref.getInt("UserCoins", 300);
		Log.d("IMIMIC", mCategory + " - " + mWord + " : " + mWordID);

		mTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Stag Sans-Medium.otf");
		TextView word = (TextView) findViewById(R.id.lblWord);
		word.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Stag Sans-Bold.otf"));
		word.setText(mWord.toUpperCase());
		TextView coins = (TextView) findViewById(R.id.txtCoins);
		coins.setTypeface(mTypeFace);
		coins.setText(String.valueOf(mUserCoins));

		TextureView textureView = (TextureView) findViewById(R.id.textureView);
		// The camera is not opened here; onSurfaceTextureAvailable opens it once the texture is
		// ready.
		textureView.setSurfaceTextureListener(this);

		findViewById(R.id.btnSwitchCamera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Switching is ignored while recording, because the recorder holds the current
				// camera.
				if (mRecording)
					return;
				mCameraType = mCameraType.equals("front") ? "back" : "front";
				// The current camera is released before the other one is opened.
				releaseCamera();
				openCamera();
			}
		});

		findViewById(R.id.btnRecord).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mRecording)
					stopRecording();
				else
					startRecording();
			}
		});

		findViewById(R.id.btnCustomization).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCustomizationStore();
			}
		});

		findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendVideo();
			}
		});

		findViewById(R.id.btnBack).setOnTouchListener(new BackButtonTouchListener(this));

		FriendsRequest request = new FriendsRequest();
		request.execute();
	}

	private void openCamera() {
		// Without a texture there is nothing to preview into; onSurfaceTextureAvailable calls back
		// here later.
		if (mSurfaceTexture == null)
			return;

		int facing = mCameraType.equals("front") ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK;
		CameraInfo info = new CameraInfo();
		// Opens the first camera facing the chosen way; if none does, mCamera stays null and
		// recording does nothing.
		for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				mCamera = Camera.open(i);
				try {
					// A failed preview binding is only logged and the preview is started anyway.
					mCamera.setPreviewTexture(mSurfaceTexture);
				} catch (IOException e) {
					e.printStackTrace();
				}
				mCamera.startPreview();
				return;
			}
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void startRecording() {
		// Does nothing when no camera could be opened.
		if (mCamera == null)
			return;

		// The same cache file is used each time, so a new recording overwrites the previous one.
		mVideoFile = new File(getCacheDir(), "mimic.mp4").getPath();
		// The camera must be unlocked before MediaRecorder.setCamera so the recorder can use it.
		mCamera.unlock();
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setCamera(mCamera);
		// MediaRecorder requires this order: sources, then output format, then encoders and output
		// file, then prepare; setting them out of order throws IllegalStateException.
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mMediaRecorder.setOutputFile(mVideoFile);
		try {
			mMediaRecorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			mMediaRecorder.release();
			mMediaRecorder = null;
			// Locking hands the camera back to this activity so the preview and a later recording
			// can use it.
			mCamera.lock();
			mVideoFile = null;
			return;
		}
		mMediaRecorder.start();
		mRecording = true;

		ImageButton record = (ImageButton) findViewById(R.id.btnRecord);
		record.setImageResource(R.drawable.record_stop);
	}

	private void stopRecording() {
		// MediaRecorder.stop throws a RuntimeException when no valid data was captured, for
		// example when it is stopped right after start.
		mMediaRecorder.stop();
		mMediaRecorder.release();
		mMediaRecorder = null;
		// The camera is locked again so it can be switched or recorded with later.
		mCamera.lock();
		mRecording = false;

		ImageButton record = (ImageButton) findViewById(R.id.btnRecord);
		record.setImageResource(R.drawable.record);
	}

	private void sendVideo() {
		// Refuses both before any successful recording and while one is still running, since the
		// file is incomplete until stop.
		if (mVideoFile == null || mRecording) {
			Toast.makeText(this, R.string.record_first, Toast.LENGTH_SHORT).show();
			return;
		}

		ListView friends = (ListView) findViewById(R.id.listFriends);
		SparseBooleanArray checked = friends.getCheckedItemPositions();
		ArrayList<String> selectedUsers = new ArrayList<String>();
		for (int i = 0; i < mFriendIds.size(); ++i) {
			// Checked positions are list rows, which line up with mFriendIds by index.
			if (checked.get(i))
				selectedUsers.add(mFriendIds.get(i));
		}
		if (selectedUsers.isEmpty()) {
			Toast.makeText(this, R.string.select_friends, Toast.LENGTH_SHORT).show();
			return;
		}

		Intent videoSentActivity = new Intent(getApplicationContext(), VideoSentActivity.class);
		videoSentActivity.putExtra("VideoCustomization", mVideoCustomization);
		videoSentActivity.putExtra("VideoFile", mVideoFile);
		videoSentActivity.putExtra("Word", mWord);
		videoSentActivity.putExtra("WordID", mWordID);
		// The ArrayList goes into the intent as a Serializable extra.
		videoSentActivity.putExtra("SelectedUsers", selectedUsers);
		videoSentActivity.putExtra("CameraType", mCameraType);
		startActivity(videoSentActivity);
		// Finishing means going back from the sent screen does not return to this recording.
		finish();
	}

	/**
	 * The customization store: the "none" item, then the server's items to buy or use.
	 */
	private void showCustomizationStore() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_customization);

		ArrayList<VideoCustomizationItem> items = new ArrayList<VideoCustomizationItem>();
		// The no-argument item is always the first row and stands for "no overlay".
		items.add(new VideoCustomizationItem());
		for (GameData.Customization customization : GameData.getInstance().getCustomizations())
			items.add(new VideoCustomizationItem(customization));

		VideoCustomizationAdapter adapter = new VideoCustomizationAdapter(mTypeFace, this, getApplicationContext(), items);
		adapter.setDialog(dialog);
		ListView listView = (ListView) dialog.findViewById(R.id.listView);
		listView.setAdapter(adapter);

		dialog.show();
	}

	/**
	 * Shows the chosen overlay over the preview, or none for a null bitmap.
	 */
	public void showVideoCustomization(Bitmap bitmap, int id) {
		// The id is sent along with the video as VideoCustomization.
		mVideoCustomization = id;

		ImageView overlay = (ImageView) findViewById(R.id.imgCustomization);
		if (bitmap != null) {
			overlay.setImageBitmap(bitmap);
			overlay.setVisibility(View.VISIBLE);
		} else {
			// Clearing the drawable as well as hiding the view releases the previous overlay
			// bitmap from the view.
			overlay.setImageDrawable(null);
			overlay.setVisibility(View.INVISIBLE);
		}
		overlay.invalidate();
	}

	/**
	 * For example, with 300 coins and amount -50 the label and preferences show 250, and the
	 * server gets {"amount":-50}; the local value changes before, and regardless of, the server's
	 * answer.
	 */
	public void updateCoinsBoughtData(int amount) {
		mUserCoins += amount;
		TextView coins = (TextView) findViewById(R.id.txtCoins);
		coins.setText(String.valueOf(mUserCoins));

		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("UserCoins", mUserCoins);
		editor.commit();

		// A zero amount still rewrites the preferences but sends nothing to the server.
		if (amount != 0) {
			GameData.AmountRequest request = GameData.createAmountRequest(amount);
			request.execute();
		}
	}

	/**
	 * The friends to challenge are the server's friends of the player.
	 */
	private void doFriendsRequest() throws JSONException, ClientProtocolException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		// The friends query returns the same shape as the ranking, with a score per friend.
		HttpGet httpGet = new HttpGet(GameData.getInstance().getServerDomain() + "ranking?friends");
		httpGet.setHeader("content-type", "application/json");
		httpGet.setHeader("Cookie", "sessionid=" + GameData.getInstance().getServerSession());

		HttpResponse response = httpclient.execute(httpGet);
		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			JSONArray friends = new JSONObject(out.toString()).getJSONArray("result");
			for (int i = 0; i < friends.length(); i++) {
				JSONObject friend = friends.getJSONObject(i);
				mFriendIds.add(friend.getString("facebook_id"));
				// Friends get no picture and a hidden score in this list.
				mFriends.add(new PartyFriendListItem(friend.getString("name"), false, "", friend.getInt("score")));
			}
		} else {
			Log.d("IMIMIC", statusLine.toString());
			response.getEntity().getContent().close();
		}
	}

	public class FriendsRequest extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				doFriendsRequest();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error json");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error connecting");
			}
			// Always true; onPostExecute shows whatever was collected, which may be empty after a
			// failure.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ListView friends = (ListView) findViewById(R.id.listFriends);
			// The adapter is attached only after the background fill has finished, so the lists
			// are not read while they are still being filled.
			friends.setAdapter(new PartyFriendAdapter(RecordActivity.this, mTypeFace, getApplicationContext(), mFriends));
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		// The texture is kept for later camera switches.
		mSurfaceTexture = surfaceTexture;
		openCamera();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Clearing the texture makes later openCamera calls do nothing; returning true lets the
		// view release the texture itself.
		mSurfaceTexture = null;
		releaseCamera();
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}

	@Override
	protected void onDestroy() {
		// The recorder is released without stop, then the camera, so neither is held after the
		// screen goes away.
		super.onDestroy();

		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		releaseCamera();
	}
}
