/*
 * Shows a waiting screen while a background task uploads a recorded video to S3, signs a GET link
 * to it and posts a challenge carrying that link to the game server. onCreate reads the file path,
 * word id, chosen users, camera type and customization from the intent extras and starts
 * VideoSendRequest; without extras nothing is sent. When the send succeeds the progress bar gives
 * way to a sent icon and a timer opens the main menu one second later. A non-200 reply or an
 * IOException instead opens MainActivity and finishes this screen.
 */
package com.zenvetia.mimicados;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSentActivity extends ActionBarActivity {
	
	/**
	 * The name to use for the Amazon S3 Bucket
	 */
	private static final String BUCKET_NAME = "mimic-storage";
	private static final String AWS_ACCESS_KEY_ID = "YOUR_AWS_ACCESS_KEY_ID";
	private static final String AWS_SECRET_KEY = "YOUR_AWS_SECRET_KEY";
	
	/**
	 * Digest that turns the user id and send time into the object key.
	 */
	private static final String ALGORITHM = "MD5";

	private AmazonS3Client s3Client = null;
	
	/**
	 * -1 means no customization; any other value adds one customizations entry to the posted JSON.
	 */
	private int mCustomization = -1;
	private String mVideoFile = "";
	private String mWord = "";
	private int mWordID = 0;
	private ArrayList<String> mIds = null;
	private String mCameraType = "";
	/**
	 * Created in onPostExecute and cancelled by ProgressTimerTask when it fires.
	 */
	private Timer mTimer;
	
	class ProgressTimerTask extends TimerTask {
		public void run() {
			mTimer.cancel();
			Intent mainMenuActivity = new Intent(
					getApplicationContext(), MainMenuActivity.class);
			startActivity(mainMenuActivity);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.gc();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_sent);
		
		// Progress shows and the sent icon stays hidden until onPostExecute reports success.
		ProgressBar progress = (ProgressBar)findViewById(R.id.progressBar);
		progress.setVisibility(ImageView.VISIBLE);
		
		ImageView img = (ImageView)findViewById(R.id.imgSent);
		img.setVisibility(ImageView.INVISIBLE);
		
		Bundle extras = getIntent().getExtras();
		// Without extras the task never starts and the progress bar stays up.
		if (extras != null) {
			mCustomization = extras.getInt("VideoCustomization");
			mVideoFile = extras.getString("VideoFile");
			mWord = extras.getString("Word");
			mWordID = extras.getInt("WordID");
			mIds = extras.getStringArrayList("SelectedUsers");
			mCameraType = extras.getString("CameraType");
		
			VideoSendRequest request = new VideoSendRequest();
			request.execute();
			
		}
	}
	
	/**
	 * Uploads the video to S3, then posts the challenge with a presigned GET link. Answers whether
	 * the server took the challenge; errors inside the try are rethrown as IOException.
	 */
	private boolean sendVideoRequest() throws JSONException, ClientProtocolException, IOException 
	{
		String filename = mVideoFile;
		
		s3Client = new AmazonS3Client(new BasicAWSCredentials(
			AWS_ACCESS_KEY_ID, AWS_SECRET_KEY));
		s3Client.setEndpoint(getString(R.string.video_store_endpoint));
		// Path-style access puts the bucket name in the URL path on the configured endpoint
		// instead of in the host name.
		s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
	    
	    try {		  
	        MessageDigest messageDigest = MessageDigest.getInstance(ALGORITHM);
	        String userId = String.valueOf(GameData.getInstance().getID());
	        long unixTime = (new Date()).getTime() / 1000L;
	        // The key source is the user id followed by the Unix time in seconds, e.g. user 42 at
	        // 1400000000 gives "421400000000".
	        String uri = userId + unixTime;
	        byte[] uriBytes = uri.getBytes();
	        messageDigest.update(uriBytes, 0, uriBytes.length);
	        // BigInteger with signum 1 reads the digest as unsigned, and %1$032X zero-pads it to
	        // 32 upper-case hex digits so every substring below is in range.
	        String hash = String.format("%1$032X", new BigInteger(1, messageDigest.digest()));
	        // The key splits the hash into three two-digit folders plus the rest: a hash starting
	        // AB12CD and a file clip.mp4 give AB/12/CD/ followed by the other 26 digits and .mp4.
	        // A file name without a dot makes substring throw, which ends up as IOException.
	        String keyname = StringUtils.join("/", 
	        	hash.substring(0, 2), hash.substring(2, 4), hash.substring(4, 6),
	        	hash.substring(6, hash.length()) + filename.substring(filename.lastIndexOf(".")));
	        
			PutObjectRequest por = new PutObjectRequest(
					BUCKET_NAME, keyname, new File(filename));
			// The upload must finish before the link is signed; if it throws, no challenge is
			// posted.
			s3Client.putObject(por);
			
			// Set the expiration time of the presigned URL.
			Date expiration = new Date();
			long msec = expiration.getTime();
			// Adds 543432704 ms, about 6.3 days, so the link stays valid that long after the send.
			msec += 543432704L;
			expiration.setTime(msec);

			GeneratePresignedUrlRequest generatePresignedUrlRequest = 
					new GeneratePresignedUrlRequest(BUCKET_NAME, keyname);
			generatePresignedUrlRequest.setMethod(HttpMethod.GET);
			generatePresignedUrlRequest.setExpiration(expiration);

			// The signed URL carries its own signature and expiry, so the server can fetch the
			// video without S3 credentials until it expires.
			URL presignedUrl = s3Client.generatePresignedUrl(generatePresignedUrlRequest);

			Log.d("IMIMIC", presignedUrl.toString());
			
			HttpResponse httpResponse;
			StatusLine statusLine;
			JSONObject json = new JSONObject();
			JSONArray customizations, challenged_users;
			JSONObject customizationObj;
			challenged_users = new JSONArray();
			// mIds must be non-null; a missing SelectedUsers extra fails here and is rethrown as
			// IOException.
			for (int i = 0; i < mIds.size(); i++) {
				challenged_users.put(mIds.get(i));
			}
			json.put("video_url", presignedUrl.toString());
			json.put("word_id", mWordID);
			json.put("challenged_users", challenged_users);
			json.put("camera_type", mCameraType);
			// The single customization entry always has zero position and size; only the item id
			// varies.
			if (mCustomization != -1) {
				customizations = new JSONArray();
				customizationObj = new JSONObject();
				customizationObj.put("item_id", mCustomization);
				customizationObj.put("top", 0);
				customizationObj.put("left", 0);
				customizationObj.put("width", 0);
				customizationObj.put("height", 0);
				customizations.put(customizationObj);
				json.put("customizations", customizations);
			}
			
			String jsonText = json.toString();
			Log.d("IMIMIC", jsonText);
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(GameData.getInstance().getServerDomain() + "challenges");
			post.setHeader("content-type", "application/json");
			// The session id kept by GameData is sent as a cookie to authenticate the post.
			post.setHeader("Cookie", "sessionid=" + GameData.getInstance().getServerSession());
			post.setEntity(new StringEntity(jsonText));
			httpResponse = client.execute(post);
			statusLine = httpResponse.getStatusLine();
			// Only HTTP 200 counts as success; any other status closes the body, opens the main
			// screen and finishes this one.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK){
				ByteArrayOutputStream out = new ByteArrayOutputStream();
	            // The body is only logged; any 200 reply counts as success whatever it says.
	            httpResponse.getEntity().writeTo(out);
	            String responseString = out.toString();
	            Log.d("IMIMIC", responseString);
			} else {
				Log.d("IMIMIC", statusLine.toString());
                httpResponse.getEntity().getContent().close();
                Intent mainActivity = new Intent(
            			getApplicationContext(), MainActivity.class);
            	startActivity(mainActivity);
            	finish();
            	// Returning false makes onPostExecute skip the sent icon, since the screen is
            	// already finishing.
            	return false;
			}
	    } catch (Exception exception) {
	        exception.printStackTrace();
	        // Wrapping every failure as IOException routes it to the IOException branch of
	        // doInBackground.
	        throw new IOException(exception);
	    }
	    return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.video_sent, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	public class VideoSendRequest extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Returns true only when the video was uploaded and the challenge posted.
		 */
		protected Boolean doInBackground(Void... params) {
			try {
				return sendVideoRequest();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error connecting");
				Intent mainActivity = new Intent(
	        			getApplicationContext(), MainActivity.class);
	        	startActivity(mainActivity);
	        	finish();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error json");
				
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error other");
				Intent mainActivity = new Intent(
	        			getApplicationContext(), MainActivity.class);
	        	startActivity(mainActivity);
	        	finish();
			}
			
			return false;
		}
		
		/**
		 * Runs on the UI thread; after a send that succeeded shows the sent icon and leaves after
		 * one second.
		 */
		protected void onPostExecute(Boolean result) {
			// A false result leaves the view as it is; the failure paths have already left or
			// logged.
			if (!result)
				return;
			ProgressBar progress = (ProgressBar)findViewById(R.id.progressBar);
			progress.setVisibility(ImageView.INVISIBLE);
			
			ImageView img = (ImageView)findViewById(R.id.imgSent);
			img.setVisibility(ImageView.VISIBLE);
			
			mTimer = new Timer();
			// One-shot delay of 1000 ms before ProgressTimerTask moves on.
			mTimer.schedule(new ProgressTimerTask(), 1000);
		}
	}

	// Back navigation is disabled on this screen.
	@Override
	public void onBackPressed() {
	}

}
