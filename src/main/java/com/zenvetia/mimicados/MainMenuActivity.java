/*
 * Shows the main menu: a coin balance, a new-challenge indicator, and image buttons that open
 * other screens or a coin store dialog. onCreate takes the user name and id from the starting
 * intent (saving them) or from the shared preferences file, loads the coin count, wires the
 * buttons, starts the GameData connection with this activity as its callback, and starts a
 * one-second refresh timer. Each tick re-reads coins from preferences and the challenge flag from
 * MyApplication, whose background poll keeps both current, and redraws them on the UI thread.
 * Purchases start from the store dialog, go through GameData and come back through
 * onPurchasedResult. onResume sends the user back to MainActivity once the application's polling
 * has closed or has not yet started.
 */
package com.zenvetia.mimicados;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.revmob.RevMob;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

public class MainMenuActivity extends ActionBarActivity implements GameData.GooglePlayConnectionCallBack {

	private String mUserName = "";
	private String mUserId = "";
	private int mUserScore = 0;
	private int mUserCoins = 0;
	/**
	 * Holds the last request built by updateCoinsBought for a non-zero amount; it is only assigned
	 * and executed there.
	 */
	private GameData.AmountRequest mAmountRequest = null;
	/**
	 * The store dialog; showDialog replaces it on each opening and onPurchasedResult dismisses it.
	 */
	private Dialog mDialog = null;
	/**
	 * The refresh timer; startTimer replaces it, and the navigation buttons and onDestroy cancel
	 * it.
	 */
	private Timer mTimer = null;
	/**
	 * Created in onCreate and reused on later resumes, so the ad session is started once per
	 * activity instance.
	 */
	private RevMob mRevMob = null;
	
	@Override
	public void onResume() {
		super.onResume();
		
    	// Re-arms MyApplication so its next poll may post a challenge notification again, and so a
    	// poll made while the app is in the background does not mark the connection closed just
    	// because a notification was already sent.
    	MyApplication.mInstance.mHasSendNotificationMessageYet = false;
    	// Stays on the menu only while the application poll is running: mHasStarted turns true
    	// after the first successful status response, and mConnectionClosed turns true on a failed
    	// or non-OK poll or, in some cases, when a poll finds the app in the background. Otherwise
    	// the user restarts at MainActivity and this activity finishes.
    	if(!MyApplication.mInstance.mConnectionClosed && MyApplication.mInstance.mHasStarted){ 
    		
    		// Registered again on each resume so GameData callbacks are delivered to this
    		// instance.
    		GameData.getInstance().setGooglePlayCallBack(this);
    		// The navigation buttons cancel the timer when leaving, so it is restarted here when
    		// the menu returns to view.
    		startTimer();
    		
    		
    		if (mRevMob == null){
    			mRevMob = RevMob.start(this);
    		}
    		mRevMob.showBanner(this);
    		
    	} else {
        	Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
        	startActivity(mainActivity);
        	finish();
    	}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		System.gc();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);
		
		Context context = getApplicationContext();		
		SharedPreferences sharedPref = context.getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		
		// Falls back to 300 coins when nothing has been stored yet; the timer later overwrites
		// this value with what MyApplication writes.
		mUserCoins = sharedPref.getInt("UserCoins",300);
		
		Bundle extras = getIntent().getExtras(); 
		
		// An intent carrying extras supplies a fresh name and id, which are saved for later
		// launches that arrive without extras.
		if(extras!=null){
			mUserName = extras.getString("userName");
			mUserId = extras.getString("userId");
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("UserName", mUserName);
			editor.putString("UserId",mUserId);
			editor.apply();
			editor.commit();
		} else {
			mUserName = sharedPref.getString("UserName", "");
			mUserId = sharedPref.getString("UserId", "");
		}
		
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Stag Sans-Medium.otf");
		
		TextView coins = (TextView)findViewById(R.id.txtCoins);
        coins.setTypeface(tf);		
		
        coins.setText(String.valueOf(mUserCoins));
        
        
        // Hidden until the first timer tick, about 100 ms later, sets it from the challenge flag.
        ImageView newVideo = (ImageView)findViewById(R.id.imgNewVideos);		
		newVideo.setVisibility(View.INVISIBLE);
		
		final ImageButton mimicButton = (ImageButton) findViewById(R.id.btnCreateMimic);
        mimicButton.setImageResource(R.drawable.store);
        mimicButton.invalidate();
        
        // Each menu button follows the same touch pattern: ACTION_DOWN shows the pressed image,
        // ACTION_UP restores the normal image, opens the target screen and cancels the refresh
        // timer until onResume restarts it. Returning true consumes the event so the later events
        // of the gesture keep reaching this listener.
        mimicButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mimicButton.setImageResource(R.drawable.store_pressed);
		        } else if (event.getAction()== MotionEvent.ACTION_UP) {
		        	mimicButton.setImageResource(R.drawable.store);
		        	Intent selectWordCategoryActivity = new Intent(getApplicationContext(), SelectWordCategoryActivity.class);
		        	startActivity(selectWordCategoryActivity);	
		        	mTimer.cancel();	        	
		        }
				mimicButton.invalidate();
				return true;
			}
		});
        
        final ImageButton playButton = (ImageButton) findViewById(R.id.btnPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        playButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					playButton.setImageResource(R.drawable.guess_pressed);
		        } else if (event.getAction()== MotionEvent.ACTION_UP) {
		        	playButton.setImageResource(R.drawable.guess);
		        	Intent videoListActivity = new Intent(getApplicationContext(), VideoListActivity.class);
		        	startActivity(videoListActivity);
		        	mTimer.cancel();
		        }
				playButton.invalidate();
		        return true;
			}
		});
        
        final ImageButton profileButton = (ImageButton) findViewById(R.id.btnProfile);
        profileButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					profileButton.setImageResource(R.drawable.profile_pressed);
		        } else if (event.getAction()== MotionEvent.ACTION_UP) {
		        	profileButton.setImageResource(R.drawable.profile);
		        	Intent profileActivity = new Intent(getApplicationContext(), ProfileActivity.class);
		        	startActivity(profileActivity);
		        	mTimer.cancel();
		        }
				profileButton.invalidate();
		        return true;
			}
		});
        
        final ImageButton addCoinsButton = (ImageButton) findViewById(R.id.btnAddCoins);
        addCoinsButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					addCoinsButton.setImageResource(R.drawable.addcoins_pressed);
		        } else if (event.getAction()== MotionEvent.ACTION_UP) {
		        	addCoinsButton.setImageResource(R.drawable.addcoins);
		        	// Stays on this screen, so unlike the other buttons the timer keeps running
		        	// while the store dialog is open.
		        	showDialog();
		        }
				addCoinsButton.invalidate();
		        return true;
			}
		});


        final ImageButton rankingButton = (ImageButton) findViewById(R.id.btnRanking);
        rankingButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					rankingButton.setImageResource(R.drawable.ranking_pressed);
		        } else if (event.getAction()== MotionEvent.ACTION_UP) {
		        	rankingButton.setImageResource(R.drawable.ranking);
		        	Intent rankingActivity = new Intent(getApplicationContext(), RankingActivity.class);
		        	startActivity(rankingActivity);
		        	mTimer.cancel();
		        }
				rankingButton.invalidate();
		        return true;
			}
		});
        
        final ImageButton creditsButton = (ImageButton) findViewById(R.id.btnCredits);
        creditsButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					creditsButton.setImageResource(R.drawable.credits_pressed);
		        } else if (event.getAction()== MotionEvent.ACTION_UP) {
		        	creditsButton.setImageResource(R.drawable.credits);		        	
		        	Intent creditsActivity = new Intent(getApplicationContext(), CreditsActivity.class);
		        	startActivity(creditsActivity);		        
		        	mTimer.cancel();
		        }
				creditsButton.invalidate();
		        return true;
			}
		});
        
        final ImageButton promotionsButton = (ImageButton) findViewById(R.id.btnPromotions);
        promotionsButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					promotionsButton.setImageResource(R.drawable.promotions_pressed);
		        } else if (event.getAction()== MotionEvent.ACTION_UP) {
		        	promotionsButton.setImageResource(R.drawable.promotions);		        	
		        	Intent promotionsActivity = new Intent(getApplicationContext(), PromotionsActivity.class);
		        	startActivity(promotionsActivity);		      
		        	mTimer.cancel();
		        }
				promotionsButton.invalidate();
		        return true;
			}
		});
        
        // This activity is passed as the callback; onConnectionFinished ignores the outcome.
        GameData.getInstance().startConnectionToGooglePlay(getApplicationContext(), this);  
        
        // onResume starts the timer again right after this; startTimer cancels the earlier one, so
        // only one refresh loop runs.
        startTimer();
        
        // The ad session started here is reused by onResume, which shows the banner again.
        mRevMob = RevMob.start(this); 
        mRevMob.showBanner(this);	
	}
	
	// Refreshes the coin display and challenge indicator every second
	private void startTimer(){
		// A cancelled Timer cannot take new tasks, so any previous one is cancelled and a new one
		// created, keeping a single refresh loop.
		if (mTimer != null){
			mTimer.cancel();
		}
		mTimer = new Timer();
        // First tick after 100 ms, then every 1000 ms on the Timer's own thread; OnTimedOut moves
        // the work to the UI thread.
        mTimer.scheduleAtFixedRate(new OnTimedOut(), 100, 1000);
	}
	
	/**
	 * Adds a purchased amount to the in-memory and stored coin count and shows the result; for
	 * example 300 coins plus a 1000-coin pack stores and displays 1300. A zero amount still
	 * rewrites the stored value but sends no AmountRequest.
	 */
	private void updateCoinsBought(int amount){
		
		mUserCoins += amount;
		TextView coins = (TextView)findViewById(R.id.txtCoins);
        coins.setText(String.valueOf(mUserCoins));
                
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("UserCoins", mUserCoins);
        editor.apply();
        editor.commit();
		
		if (amount != 0){
			mAmountRequest = GameData.createAmountRequest(amount);
			mAmountRequest.execute();
		}
	}
	
	/**
	 * Builds a new store dialog on every call, assigns it to mDialog, applies the font to its
	 * eight labels and maps each of the four buy buttons to a product id and coin amount: 250,
	 * 1000, 3000 or 10000 coins.
	 */
	private void showDialog(){
		
		mDialog = new Dialog(this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mDialog.setContentView(R.layout.custom_store_dialog);
		
		ImageButton buy1 = (ImageButton)mDialog.findViewById(R.id.btnBuy1);
		ImageButton buy2 = (ImageButton)mDialog.findViewById(R.id.btnBuy2);
		ImageButton buy3 = (ImageButton)mDialog.findViewById(R.id.btnBuy3);
		ImageButton buy4 = (ImageButton)mDialog.findViewById(R.id.btnBuy4);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Stag Sans-Medium.otf");
		
		TextView text = (TextView)mDialog.findViewById(R.id.textView1);
		text.setTypeface(tf);

		text = (TextView)mDialog.findViewById(R.id.textView2);
		text.setTypeface(tf);
		
		text = (TextView)mDialog.findViewById(R.id.TextView01);
		text.setTypeface(tf);

		text = (TextView)mDialog.findViewById(R.id.TextView02);
		text.setTypeface(tf);

		text = (TextView)mDialog.findViewById(R.id.TextView03);
		text.setTypeface(tf);
		
		text = (TextView)mDialog.findViewById(R.id.TextView04);
		text.setTypeface(tf);

		text = (TextView)mDialog.findViewById(R.id.TextView05);
		text.setTypeface(tf);

		text = (TextView)mDialog.findViewById(R.id.TextView06);
		text.setTypeface(tf);
		
		buy1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				purchaseItem("moedas_1", 250);
			}

		});

		buy2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				purchaseItem("moedas_2", 1000);				
			}
		});

		buy3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				purchaseItem("moedas_3", 3000);				
			}
		});
		
		buy4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				purchaseItem("moedas_4", 10000);				
			}
		});
				
		mDialog.show();
		
	}
	
	/**
	 * Hands the purchase to GameData, whose result arrives through onPurchasedResult; the two
	 * checked exceptions are only printed, and nothing here dismisses the store dialog.
	 */
	private void purchaseItem(String item_id, int amount){
		try {
			GameData.getInstance().purchaseItem(this, item_id, amount);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}		
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without any further action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed(){
		moveTaskToBack(true);
	}
	
	/**
	 * Stores coins in mUserCoins and posts the redraw to the UI thread; when already called on
	 * that thread, as from OnTimedOut, runOnUiThread runs it at once. The indicator is visible
	 * only while has_challenge is true.
	 */
	private void updateUserData(final int score, final int coins, final boolean has_challenge) {
		
		mUserCoins = coins;
        runOnUiThread(new Runnable() {
            public void run() {
            	TextView coins = (TextView)findViewById(R.id.txtCoins);            	
                coins.setText(String.valueOf(mUserCoins));
                
                ImageView newVideo = (ImageView)findViewById(R.id.imgNewVideos);		
        		if (has_challenge){
        			newVideo.setVisibility(View.VISIBLE);
        		} else {
        			newVideo.setVisibility(View.INVISIBLE);
        		}
            }
        });			
	}
	
	/**
	 * Runs once per timer period and passes the stored coins (default 300) and score plus
	 * MyApplication's challenge flag to updateUserData, so the menu follows whatever the
	 * background poll last saved.
	 */
	class OnTimedOut extends TimerTask{
		
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
	            public void run() {
	            	SharedPreferences sharedPref = MainMenuActivity.this.getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
	            	int coins = sharedPref.getInt("UserCoins", 300);
	            	int score = sharedPref.getInt("UserScore", 0);
	            	
	            	MainMenuActivity.this.updateUserData(score, coins, MyApplication.mInstance.mHasChallenge);
	            }
	        });			
		}		
	}
	
	@Override
	public void onDestroy(){
		
		super.onDestroy();
		
		ImageView logo = (ImageView)findViewById(R.id.imgLogo);
		ImageView newVideo = (ImageView)findViewById(R.id.imgNewVideos);
		ImageButton mimicButton = (ImageButton)findViewById(R.id.btnCreateMimic);
		ImageButton playButton = (ImageButton)findViewById(R.id.btnPlay);
		ImageButton profileButton = (ImageButton)findViewById(R.id.btnProfile);
		ImageButton addCoinsButton = (ImageButton)findViewById(R.id.btnAddCoins);
		ImageButton rankingButton = (ImageButton)findViewById(R.id.btnRanking);
		ImageButton creditsButton = (ImageButton)findViewById(R.id.btnCredits);	
		
		// Drops the image references of these views so their bitmaps can be freed along with the
		// destroyed activity.
		newVideo.setImageDrawable(null);
		logo.setImageDrawable(null);
		mimicButton.setImageDrawable(null);
		playButton.setImageDrawable(null);
		profileButton.setImageDrawable(null);
		addCoinsButton.setImageDrawable(null);
		rankingButton.setImageDrawable(null);
		creditsButton.setImageDrawable(null);
		
		// Stops further refresh ticks once the activity is gone.
		mTimer.cancel();
	}

	@Override
	public void onConnectionFinished(boolean succeded) {
		
	}
	
	@Override
	public void onPurchasedResult(boolean succeded, int amount_purchased){
		
		if (succeded){
			updateCoinsBought(amount_purchased);
			GameData.PurchaseCoinsRequest request = GameData.createPurchaseRequest(250);			        
			request.execute();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.error_buying))
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           }
			       });

			AlertDialog alert = builder.create();
			alert.show();		
		}
		
		mDialog.dismiss();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only results for request code 10001 go to GameData; every other result is ignored here.
		if (requestCode == 10001){
			GameData.getInstance().handleActivityResult(requestCode, resultCode, data);
		}
	}
	
}
