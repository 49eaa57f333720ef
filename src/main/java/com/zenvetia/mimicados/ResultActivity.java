/*
 * Shows the outcome of one round, using the data passed in the launching intent, and rewards 5
 * coins and 25 score per star. On a win, one timer animates the stars. A second timer then counts
 * the reward into the stored coin and score totals in small steps before offering an ad and the
 * next button. On a loss, retry is offered for 15 coins and next is shown at once. Retry posts a
 * coin change to the server, then relaunches PlayActivity with the same round data. Next posts the
 * game result, then opens the main menu.
 */
package com.zenvetia.mimicados;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.revmob.RevMob;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends ActionBarActivity {
	
	/**
	 * Taken from the "Done" extra; chooses between the win animation and the loss buttons, and is
	 * posted as "won".
	 */
	private boolean mResult = false;
	/**
	 * Read from the same "ChallengeId" extra as mChallengeId below; this copy is what
	 * doResultRequest posts.
	 */
	private int mChallengeID = 0;
	/**
	 * OnTimedOut decrements this as each star is filled, so after the animation it no longer holds
	 * the original star count.
	 */
	private int mStars = 0;
	
	private int mId;
	private String mWord;
	private String mCategory;
	private String mRecordFilePath;
	private Timer mTimer;
	/**
	 * Flips on every OnTimedOut tick: while true the next tick hides the big star and fills a
	 * small one, otherwise it shows the big star again.
	 */
	private boolean mShowingBigStar = true;
	/**
	 * One-based index of the next small star to fill; values above 3 fill nothing.
	 */
	private int mStarsCollected = 1;
	private int mVideoCustomization = -1;
	
	/**
	 * Passed on to PlayActivity by playAgain.
	 */
	private int mChallengeId = 0;
	private int mFriendId = 0;	
	/**
	 * mScoreWon and mCoinsWon are the part of the reward not yet counted in; OnScoreCoinsTimedOut
	 * drains them toward zero.
	 */
	private int mScoreWon = 0;
	private int mCoinsWon = 0;
	private int mCoins = 0;
	private int mScore = 0;
	private int mAmount = 0;
	private String mCameraType = "front";
	/**
	 * mResultScoreWon and mResultCoinsWon keep the full reward, because the counting timer
	 * consumes mScoreWon and mCoinsWon; doResultRequest posts these copies.
	 */
	private int mResultScoreWon = 0;
	private int mResultCoinsWon = 0;
	private Timer mScoreCoinsTimer;
	private boolean mTimerFinished = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		System.gc();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mResult = extras.getBoolean("Done");
			mChallengeID = extras.getInt("ChallengeId");
			mStars = extras.getInt("Stars");
			mId = extras.getInt("VideoId");
			mChallengeId  = extras.getInt("ChallengeId");
			mFriendId = extras.getInt("FriendId");
			mWord = extras.getString("Word");
			mCategory = extras.getString("Category");
			mRecordFilePath = extras.getString("VideoUrl");
			mVideoCustomization = extras.getInt("VideoCustomization");
			mCameraType = extras.getString("CameraType");
		}
		
		// Example: 3 stars give 15 coins and 75 score; mScoreWon always stays 5 times mCoinsWon,
		// so both drain together one coin per tick.
		mCoinsWon = mStars * 5;
		mScoreWon = mStars * 25;
		
		mAmount = mCoinsWon;
		mResultScoreWon = mScoreWon;
		mResultCoinsWon = mCoinsWon;
		
		Typeface tfBold = Typeface.createFromAsset(getAssets(), "fonts/Stag Sans-Bold.otf");
		
		TextView score = (TextView) findViewById(R.id.txtScore);
		TextView coins = (TextView) findViewById(R.id.txtCoins);
		
		score.setTypeface(tfBold);
		coins.setTypeface(tfBold);
		
		// Same preferences file and keys that updateCoins and updateScore write; a player with no
		// stored coins starts from 1000.
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
		  		"com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		
		mCoins = sharedPref.getInt("UserCoins", 1000);
		mScore = sharedPref.getInt("UserScore", 0);
		
		score.setText(String.valueOf(mScore));
		coins.setText(String.valueOf(mCoins));

		final ImageButton retry = (ImageButton) findViewById(R.id.btnRetry);
		// Returning true consumes every event, so the action runs on ACTION_UP wherever the finger
		// is lifted, and no click listener would fire.
		retry.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent e){
				if(e.getAction() == MotionEvent.ACTION_DOWN){
					retry.setImageResource(R.drawable.result_retry_pressed);
		        }else if(e.getAction() == MotionEvent.ACTION_UP){
		            	retry.setImageResource(R.drawable.result_retry_normal);
		            	showAlertDialog();
		        }
				retry.invalidate();
				return true;
			}
		});
		
		final ImageButton next = (ImageButton) findViewById(R.id.btnNext);
		next.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent e){
				if(e.getAction() == MotionEvent.ACTION_DOWN){
					next.setImageResource(R.drawable.next_pressed);
		        }else if(e.getAction() == MotionEvent.ACTION_UP){
		        	next.setImageResource(R.drawable.next);
		        	// A disabled view no longer gets its touch listener called, so a second tap
		        	// cannot start a second ResultRequest.
		        	next.setEnabled(false);
		        	ResultRequest rr = new ResultRequest();
		        	rr.execute();
		        }
				next.invalidate();
				return true;
			}
		});
		
		if(!mResult) {
			// Retry costs 15 coins, so it appears only when the locally stored total covers that.
			if(mCoins >= 15){
				retry.setVisibility(View.VISIBLE);	
			}
			
			next.setVisibility(View.VISIBLE);
		} else {
			// The first tick comes after 1 s and the rest every 500 ms; each star takes two ticks,
			// one to hide the big star and one to show it. On this path only finishTimer makes
			// next visible.
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new OnTimedOut(), 1000L, 500L);
			ImageView bigStar = (ImageView) findViewById(R.id.imgBigStar);
			bigStar.setVisibility(View.VISIBLE);
		} 
	}
	
	/**
	 * Example with mStars 2 and mShowingBigStar initially true. The first tick fills star 1 and
	 * leaves mStars at 1. The second tick shows the big star. The third tick fills star 2 and,
	 * because mStars is 1, starts the counting timer and cancels this one.
	 */
	class OnTimedOut extends TimerTask {
	    /**
	     * @see java.lang.Runnable#run()
	     */
	    public void run() {
	    	
	    	if(mStars >= 0) {
			    // Views may only be touched on the UI thread, so each timer tick posts its work
			    // there; the timer thread itself changes no fields.
			    runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mShowingBigStar) {
							mShowingBigStar = false;
							ImageView bigStar = (ImageView) findViewById(R.id.imgBigStar);
							bigStar.setVisibility(View.INVISIBLE);
							if(mStarsCollected == 1) {
								ImageView star = (ImageView) findViewById(R.id.imgResultStar1);
								star.setImageResource(R.drawable.result_full_start);
							} else if (mStarsCollected == 2) {
								ImageView star = (ImageView) findViewById(R.id.imgResultStar2);
								star.setImageResource(R.drawable.result_full_start);
							} else if (mStarsCollected == 3) {
								ImageView star = (ImageView) findViewById(R.id.imgResultStar3);
								star.setImageResource(R.drawable.result_full_start);
							}
							
							// Checked before the decrement below, so it triggers when the last
							// remaining star is filled.
							if(mStars == 1) {
								mScoreCoinsTimer = new Timer();
								mScoreCoinsTimer.scheduleAtFixedRate(new OnScoreCoinsTimedOut(), 200L, 200L);
								mTimer.cancel();
							}
							
							mStarsCollected++;
							mStars--;
						} else {
							mShowingBigStar = true;
							ImageView bigStar = (ImageView) findViewById(R.id.imgBigStar);
							bigStar.setVisibility(View.VISIBLE);
						}
					}			    	
			    });
	    	}
	    }
	}
	
	 /**
	  * Every 200 ms, moves 1 coin and 5 score from the remaining reward into the totals. With 15
	  * coins won, that takes 15 ticks. The 16th tick finds mCoinsWon at zero and calls
	  * finishTimer.
	  */
	 class OnScoreCoinsTimedOut extends TimerTask {
		    /**
		     * @see java.lang.Runnable#run()
		     */
		    public void run() {

				    runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// mTimerFinished guards against a tick that was already queued on the
							// UI thread before cancel() took effect. Without it, finishTimer could
							// run twice, or add coins and score past the reward.
							if(mCoinsWon == 0 && !mTimerFinished){
								finishTimer();
								mScoreCoinsTimer.cancel();
								mTimerFinished = true;
							}else if(!mTimerFinished){
								updateCoins(1);
								updateScore(5);
								mCoinsWon--;
								mScoreWon -= 5;
							}
						}
					});
		    }
		}
	 
	 /**
	  * For the value from nextInt(10): 0 to 3 shows a RevMob fullscreen ad, 4 or 5 shows an
	  * AdBuddiz ad, and anything higher shows none. Every branch makes next visible.
	  */
	 private void finishTimer(){
	        int number = GameData.getInstance().RandomValue.nextInt(10);
	        
	        final ImageButton next = (ImageButton) findViewById(R.id.btnNext);
	        if(number <= 3){
	        	RevMob revmob = RevMob.start(this);
	        	revmob.showFullscreen(this);
	        	next.setVisibility(View.VISIBLE);
	        }else if(number <= 5){
	            AdBuddiz.setPublisherKey("YOUR_ADBUDDIZ_PUBLISHER_KEY");
	            AdBuddiz.cacheAds(this); // this = current Activity
	            AdBuddiz.showAd(this); // this = current Activity
	            next.setVisibility(View.VISIBLE);
	        }else{
	        	next.setVisibility(View.VISIBLE);
	        }
	 }
	
	/**
	 * Only the round's setup extras are forwarded; "Done" and "Stars" are left out, so
	 * PlayActivity starts a fresh attempt at the same word.
	 */
	private void playAgain() {	
		Intent i = new Intent(getApplicationContext(), PlayActivity.class);
		
		i.putExtra("Word", mWord);
		i.putExtra("Category", mCategory);
		i.putExtra("VideoUrl", mRecordFilePath);
		i.putExtra("VideoId", mId);
		i.putExtra("ChallengeId", mChallengeId);
		i.putExtra("FriendId", mFriendId);	
		i.putExtra("VideoCustomization", mVideoCustomization);
		Log.d("IMIMIC", "Starting Activity "+mCameraType);
		i.putExtra("CameraType", mCameraType);
		
        startActivity(i);
	}
	
	/**
	 * The dialog cannot be cancelled and has only an OK button, so once it opens, the only way on
	 * is to send the -15 coin request and replay.
	 */
	private void showAlertDialog(){		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.retry_message))
			   .setCancelable(false)
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int id) {
		        	  	
		        	  	AmountRequest amountRequest = createAmountRequest(-15);
		        		amountRequest.execute();
		        	  }
		   });
	
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Adds to the in-memory mCoins and stores that running total rather than a delta, so the
	 * stored value becomes whatever mCoins holds. commit writes synchronously after apply has
	 * queued the same change.
	 */
	private void updateCoins(int points) {
		TextView coins = (TextView) findViewById(R.id.txtCoins);
		
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences( 
				"com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		mCoins += points;
		editor.putInt("UserCoins", mCoins);
		editor.apply();
		editor.commit();
		
		coins.setText(String.valueOf(mCoins));		
	}
	
	/**
	 * Same pattern as updateCoins, for the "UserScore" key and the score label.
	 */
	private void updateScore(int score) {
		TextView scoreText = (TextView) findViewById(R.id.txtScore);
		
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences( 
				"com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		mScore += score;
		editor.putInt("UserScore", mScore);
		editor.apply();
		editor.commit();
		
		scoreText.setText(String.valueOf(mScore));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.result, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Leaving this screen is only possible through the next or retry buttons.
	 */
	public void onBackPressed() {
	    // do nothing.
	}

	/**
	 * Posts the game-over result, then returns to the main menu unless the server refused it.
	 * Network and JSON errors are only logged, and doInBackground returns true for them.
	 */
	public class ResultRequest extends AsyncTask<Void, Void, Boolean> {
		public ResultRequest() {
		}
	
		@Override
		protected Boolean doInBackground(Void... params){
			try {
				// True only when the server answered HTTP 200.
				return doResultRequest();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error connecting");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error json");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error other");
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			// When the server answers non-200, doResultRequest has already started MainActivity.
			finish();
			// On false the activity simply closes, since MainActivity is already starting.
			if (!success)
				return;
		    Intent intent = new Intent(getApplicationContext(),
					MainMenuActivity.class);
			startActivity(intent);
		}	
	}
	
	/**
	 * Each call builds its own HttpClient and shuts its connection manager down afterwards. The
	 * request carries the session cookie held by GameData and goes to the server domain plus
	 * "gameover".
	 */
	private boolean doResultRequest() throws JSONException,
		ClientProtocolException, IOException {

		// Building JSON object
		JSONObject json = new JSONObject();
		json.put("challenge_id", mChallengeID);
		json.put("won", mResult);
		json.put("coins", mResultCoinsWon);
		json.put("score", mResultScoreWon);

		// Creating connection object
		HttpClient httpclient = new DefaultHttpClient();

		// Making http post
		HttpPost httpPost = new HttpPost(GameData.getInstance().getServerDomain()
				+ "gameover");
		httpPost.setHeader("content-type", "application/json");
		httpPost.setHeader("Cookie", "sessionid="
				+ GameData.getInstance().getServerSession());
		httpPost.setEntity(new StringEntity(json.toString()));

		Log.d("IMIMIC", json.toString());
		// Get the response
		HttpResponse response = httpclient.execute(httpPost);
		StatusLine status = response.getStatusLine();

		// The body is read only to log it; nothing in it is parsed.
		if (status.getStatusCode() == HttpStatus.SC_OK) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			response.getEntity().writeTo(out);
			String responseString = out.toString();
			Log.d("IMIMIC", responseString);

		} else {
			Log.d("IMIMIC", status.toString());
			// Closing the content stream releases the connection without reading the body.
			response.getEntity().getContent().close();
		     Intent intent = new Intent(getApplicationContext(),
						MainActivity.class);
				// This runs on the AsyncTask's background thread, before onPostExecute calls
				// finish.
				startActivity(intent);
		}
		httpclient.getConnectionManager().shutdown();
		return status.getStatusCode() == HttpStatus.SC_OK;
	}
	
	public AmountRequest createAmountRequest(int amount) {
		return new AmountRequest(amount);
	}
	
	/**
	 * doInBackground swallows errors, and onPostExecute ignores success, so playAgain runs whether
	 * or not the server accepted the coin change.
	 */
	public class AmountRequest extends AsyncTask<Void, Void, Boolean>{
		
		/**
		 * Separate from the outer class's mAmount field; holds the signed change, which is -15
		 * when sent from the retry dialog.
		 */
		private int mAmount = 0;
		
		public AmountRequest(int amount){
			mAmount = amount;
		}
		
		@Override
		protected Boolean doInBackground(Void... params){
			try {
				doAmountRequest(mAmount);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error connecting");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error json");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error other");
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			playAgain();
			finish();
		}	
		
	}
	
	/**
	 * Posts {"amount": amount} to the server domain plus "coins" with the session cookie. A
	 * non-200 reply is only logged, and the local coin total is not touched here.
	 */
	private void doAmountRequest(int amount) throws JSONException,
			ClientProtocolException, IOException {

		// Building JSON object
		JSONObject json = new JSONObject();
		json.put("amount", amount);


		// Creating connection object
		HttpClient httpclient = new DefaultHttpClient();

		// Making http post
		HttpPost httpPost = new HttpPost(GameData.getInstance().getServerDomain()
				+ "coins");
		httpPost.setHeader("content-type", "application/json");
		httpPost.setHeader("Cookie", "sessionid="
				+ GameData.getInstance().getServerSession());
		httpPost.setEntity(new StringEntity(json.toString()));
	
		// Get the response
		HttpResponse response = httpclient.execute(httpPost);
		StatusLine status = response.getStatusLine();

		if (status.getStatusCode() == HttpStatus.SC_OK) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			response.getEntity().writeTo(out);
			String responseString = out.toString();
			Log.d("IMIMIC", responseString);
	            

		} else {
			Log.d("IMIMIC", status.toString());
			response.getEntity().getContent().close();
		}
		httpclient.getConnectionManager().shutdown();
	}
	
	public void onDestroy(){
		super.onDestroy();
		// Cancelling both timers stops further ticks, though a tick already posted to the UI
		// thread can still run.
		if (mTimer != null)
			mTimer.cancel();
		if (mScoreCoinsTimer != null)
			mScoreCoinsTimer.cancel();
		
		ImageView ivResult = (ImageView) findViewById(R.id.imgResult);
		ImageView star1 = (ImageView) findViewById(R.id.imgResultStar1);
		ImageView star2 = (ImageView) findViewById(R.id.imgResultStar2);
		ImageView star3 = (ImageView) findViewById(R.id.imgResultStar3);
		
		// Clearing the drawables lets the image views drop their bitmap references when the
		// activity is destroyed.
		ivResult.setImageDrawable(null);
		star1.setImageDrawable(null);
		star2.setImageDrawable(null);
		star3.setImageDrawable(null);
	}

}
