/*
 * Runs one round of a word-guessing game: the player watches a recorded video and spells the
 * hidden word by tapping letter buttons into empty slots. onCreate builds one slot per character
 * of mWord and a shuffled pool of 20 letter buttons. When the TextureView surface is ready, a
 * MediaPlayer is prepared off the UI thread, and onPrepared starts playback and a one-second
 * countdown Timer. Letters move between buttons and slots through view tags, and checkResult runs
 * after each placement. A win or a timeout opens ResultActivity, while giving up or reporting the
 * video posts to the server and then finishes. Coins are kept in SharedPreferences, spent by the
 * three hint buttons, and bought through GameData, which reports back via onPurchasedResult.
 */
package com.zenvetia.mimicados;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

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

import com.zenvetia.mimicados.GameData.AmountRequest;
import com.zenvetia.mimicados.GameData.GooglePlayConnectionCallBack;
import com.zenvetia.mimicados.GameData.PurchaseCoinsRequest;

/**
 * Receives three kinds of callbacks: MediaPlayer preparation, TextureView surface lifecycle, and
 * purchase and connection results from GameData, which onCreate registers this activity with.
 */
public class PlayActivity extends ActionBarActivity implements OnPreparedListener, TextureView.SurfaceTextureListener, GooglePlayConnectionCallBack{
	private int mId;
	/**
	 * Stays 0 when the intent has no ChallengeId extra, because Bundle.getInt returns 0 for
	 * missing keys; the same holds for mFriendId.
	 */
	private int mChallengeId = 0;
	private int mFriendId = 0;
	private String mWord;
	private String mCategory;
	private String mRecordFilePath;
	/**
	 * Pool of letters for the buttons: the word's non-space letters, padded with random letters to
	 * 20, then used up by the shuffle in onCreate.
	 */
	private String mCharacterList;
	/**
	 * One ImageView per character of mWord, spaces included, so index i here always matches
	 * mWord.charAt(i); checkResult, clickCharacter and findAvailableAndCorrectSpace all rely on
	 * this alignment.
	 */
	private ArrayList<ImageView> mCharacterSpaces;
	private MediaPlayer mMediaPlayer = null;
	private int mMinutes = 0;
	/**
	 * The countdown starts at 0 minutes and 60 seconds. Seconds run down to 0 and are then
	 * refilled to 60 from one minute, so the display reads 00:60 before the first tick.
	 */
	private int mSeconds = 60;
	private Timer mTimer;
	/**
	 * Animated value of the loading bar, cycling through 0..100 until the video is prepared.
	 */
	private int mProgressStatus = 0;
	private Timer mProgressBarTimer;
	/**
	 * The coin store dialog; onPurchasedResult dismisses it, so it must have been shown first.
	 */
	private Dialog mDialog = null;
	private String mCameraType = "front";
	/**
	 * Set only after mMediaPlayer.start(); onDestroy checks it before calling stop().
	 */
	private boolean mVideoStarted = false;
	/**
	 * The 20 letter buttons, alternating between line3 and line4; the hint methods scan them in
	 * this order.
	 */
	private ArrayList<TextView> mAvailableLetters;
	/**
	 * -1 means the video has no customization overlay; any other value is looked up through
	 * GameData in onPrepared.
	 */
	private int mVideoCustomization = -1;
	/**
	 * Ticks of the countdown that have passed, one per second; checkResult turns it into a star
	 * rating.
	 */
	private int mGuessTime;
	/**
	 * Cached coin balance, refreshed by every updateCoins call; the hint buttons check it before
	 * spending.
	 */
	private int mCoins = 0;
	private SurfaceTexture mSurfaceTexture;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.gc();
		
		super.onCreate(savedInstanceState);    
		setContentView(R.layout.activity_play);
		// Registers this activity so that purchase results from GameData arrive in
		// onPurchasedResult.
		GameData.getInstance().setGooglePlayCallBack(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mId = extras.getInt("VideoId");
			mChallengeId = extras.getInt("ChallengeId");
			mFriendId = extras.getInt("FriendId");
			mWord = extras.getString("Word");
			mCategory = extras.getString("Category");
			mRecordFilePath = extras.getString("VideoUrl");
			mVideoCustomization = extras.getInt("VideoCustomization");
			mCameraType = extras.getString("CameraType");
			Log.d("IMIMIC", String.valueOf(mVideoCustomization));
		}
		// The intent must carry a Word extra, because this log call and all of the layout code
		// below read mWord without a null check.
		Log.d("IMIMIC", mWord);
		mAvailableLetters = new ArrayList<TextView>();
		mCharacterList = "";
		
		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/Stag Sans-Thin.otf");
		TextView txtCoins = (TextView)findViewById(R.id.txtCoins);
		txtCoins.setTypeface(tf);
		
		Typeface tfBold = Typeface.createFromAsset(getAssets(),"fonts/Stag Sans-Bold.otf");
		TextView txtTime = (TextView)findViewById(R.id.txtTime);
		txtTime.setTypeface(tfBold);
		
		TextureView textureView = (TextureView)findViewById(R.id.textureView);
		textureView.setSurfaceTextureListener(this);
		
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		
		// Animates the loading bar every 200 ms on the Timer thread until onPrepared cancels it.
		ProgressTimerTask myTask = new ProgressTimerTask();
		mProgressBarTimer = new Timer();
		mProgressBarTimer.schedule(myTask, 200, 200);
		
		String shuffledLetters = "";
		
		// A delta of 0 only loads and shows the stored balance and sends no AmountRequest;
		// updateTimedOut then shows the initial 00:60.
		updateCoins(0);
		updateTimedOut();
		
		mCharacterSpaces = new ArrayList<ImageView>();
		
		ActionBar.LayoutParams params;
		ImageView image;
		TextView txtView;
		
		// Source of the filler letters that pad the button pool with letters that are not in the
		// word.
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVXYZWÇÃÀÂÁÓÔÊÍÔÚ-";
		int index = 0;
		Random r;
		int k, i;
		// Slot and button edge in pixels, 5% of screen height; for example, 96 on a
		// 1920-pixel-high screen.
		int size = getFontSpaceSize();
		
		int numberLetterPerLine = 0;
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.line1);
		// Every character gets a slot image added to mCharacterSpaces, including spaces that start
		// a new line, which keeps list indices equal to word indices.
		for (i = 0; i < mWord.length(); ++i){
			char letter = mWord.charAt(i);
			
			// Each slot sits in a frame of size+5 holding an image and a text view of size-5, so a
			// size of 96 gives a 101-pixel frame around a 91-pixel slot.
			params = new ActionBar.LayoutParams(size + 5, size + 5);
			params.gravity = Gravity.CENTER;
			
			ActionBar.LayoutParams itemparams = new ActionBar.LayoutParams(size - 5, size - 5);
			itemparams.gravity = Gravity.CENTER;
			
			FrameLayout frameLayout = new FrameLayout(this.getBaseContext());
			frameLayout.setLayoutParams(params);
			
			frameLayout.setPadding(5, 5, 5, 0);
			
			image = new ImageView(this.getBaseContext());
			image.setScaleType(ScaleType.FIT_CENTER);
			image.setLayoutParams(itemparams);
			
			txtView = new TextView(this.getBaseContext());
	
			txtView.setLayoutParams(itemparams);
			txtView.setTextSize(22);
			txtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			txtView.setTextColor(Color.parseColor("#00CC00"));
			txtView.setTypeface(tfBold);
			txtView.setGravity(Gravity.CENTER);
			
			frameLayout.addView(image);
			frameLayout.addView(txtView);
			
			// Space slots get a background image, have their own image as tag and get no click
			// listener, so clickSpace never sees them.
			if (letter == ' '){
				image.setImageResource(R.drawable.btnbackground);
				image.setTag(image);
				k = 0;
				// Counts the letters of the next word, up to the following space or the end of
				// mWord.
				for (int j = i + 1; j < mWord.length(); ++j){
					if (mWord.charAt(j) == ' ')
							break;
					else k++;
				}
				
				// Move the next word to the second line when it does not fit
				if (k >= 9 - numberLetterPerLine){
					// With 6 slots already on line1 and a 4-letter next word, 4 >= 9 - 6, so the
					// word moves to line2. The space slot is still recorded in mCharacterSpaces
					// but added to no layout. Only two lines exist, so a later wrap also lands on
					// line2 and resets the count.
					linearLayout = (LinearLayout) findViewById(R.id.line2);
					numberLetterPerLine = 0;
					mCharacterSpaces.add(image);
				} else {
					mCharacterSpaces.add(image);
					linearLayout.addView(frameLayout);
					numberLetterPerLine++;
				}
			} else {
				// Letter slots start empty. The image's tag is its text view, and the text view's
				// tag later holds the button whose letter was placed there, so the slot can be
				// undone.
				txtView.setText("");
				image.setTag(txtView);
				image.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	clickSpace((ImageView)v);
			        }
			    });
				
				// Collects only real letters, in word order, as the first part of the button pool.
				mCharacterList += letter;
				image.setImageResource(R.drawable.letterspace);
				
				mCharacterSpaces.add(image);
				linearLayout.addView(frameLayout);
				numberLetterPerLine++;
			}
		}
		
		// When no word was moved to line2, adds one background image there so that line2 holds a
		// view.
		if (linearLayout != ((LinearLayout) findViewById(R.id.line2))){
			linearLayout = (LinearLayout) findViewById(R.id.line2);
			ActionBar.LayoutParams itemparams = new ActionBar.LayoutParams(size - 5, size - 5);
			itemparams.gravity = Gravity.CENTER;
			image = new ImageView(this.getBaseContext());
			image.setScaleType(ScaleType.FIT_CENTER);
			image.setLayoutParams(itemparams);
			image.setImageResource(R.drawable.btnbackground);
			linearLayout.addView(image);
		}
		
		r = new Random();
		
		// Pads the pool to 20 characters. nextInt(length - 1) chooses among all alphabet
		// characters except the last one. A word with more than 20 letters skips the padding.
		while(mCharacterList.length() < 20){
			index = r.nextInt(alphabet.length() - 1);
			mCharacterList += alphabet.charAt(index);
		}
		
		// Shuffle the letters into a random order
		while (mCharacterList.length() > 0){
			// Removes one random character per pass; for example, from "ABC" picking index 1
			// appends 'B' and leaves "AC". The loop stops once the last character has been
			// appended.
			index = 0;
			
			if (mCharacterList.length() == 1)
				index = 0;
			else index = r.nextInt(mCharacterList.length());
			
			shuffledLetters += mCharacterList.charAt(index);
			
			if (mCharacterList.length() == 1)
				break;
			
			String newString = "";
			for (i = 0; i < mCharacterList.length(); ++i){
				if (i != index)
					newString += mCharacterList.charAt(i);
			}
			mCharacterList = newString;
		}
		
		// Letter buttons are square at the full slot size, with no extra frame.
		params = new ActionBar.LayoutParams(size, size);
		params.gravity = Gravity.CENTER;
		i = 0;
		LinearLayout line3 = (LinearLayout) findViewById(R.id.line3);
		LinearLayout line4 = (LinearLayout) findViewById(R.id.line4);
		// Ten columns with two buttons each. Even positions of shuffledLetters go to line3 and odd
		// positions to line4, for 20 buttons in all.
		for (k = 0; k < 10; ++k) {
			txtView = new TextView(this.getBaseContext());
			txtView.setLayoutParams(params);
			txtView.setTextSize(18);
			txtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			txtView.setTextColor(Color.parseColor("#FFFFFF"));
			txtView.setTypeface(tfBold);
			txtView.setGravity(Gravity.CENTER);
			// Button letters are upper-cased, and every comparison in this class uses
			// mWord.toUpperCase() to match. Only the first 20 shuffled characters get a button.
			txtView.setText(String.valueOf(shuffledLetters.charAt(i++)).toUpperCase());
			txtView.setBackgroundResource(R.drawable.letterborder);
			
			line3.addView(txtView);
			
			txtView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickCharacter((TextView)v);
				}
			});
			
			// Buttons are added in shuffled order, alternating line3 and line4, so list positions
			// 0, 2, 4… are on line3.
			mAvailableLetters.add(txtView);
			
			txtView = new TextView(this.getBaseContext());
			txtView.setLayoutParams(params);
			txtView.setTextSize(18);
			txtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			txtView.setGravity(Gravity.CENTER);
			txtView.setTextColor(Color.parseColor("#FFFFFF"));
			txtView.setTypeface(tfBold);
			txtView.setText(String.valueOf(shuffledLetters.charAt(i++)).toUpperCase());
			txtView.setBackgroundResource(R.drawable.letterborder);
			
			line4.addView(txtView);
			
			txtView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickCharacter((TextView)v);
				}
			});
			
			mAvailableLetters.add(txtView);
		}
		
		ImageButton btnLamp;
		ImageButton btnErase;
		ImageButton btnClock;
		ImageButton btnAddCoins;
		ImageButton btnReport = (ImageButton)findViewById(R.id.btnReport);
		
		btnAddCoins = (ImageButton)findViewById(R.id.btnAddCoins);
		// Swaps to the pressed image on touch down and opens the coin store on touch up; returning
		// true consumes the whole gesture.
		btnAddCoins.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v,MotionEvent event){
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					btnAddCoins.setImageResource(R.drawable.addcoins_pressed);
				else if(event.getAction() == MotionEvent.ACTION_UP){
					btnAddCoins.setImageResource(R.drawable.addcoins);
					//Chama tela de compra
					showCoinsDialog();
				}
				btnAddCoins.invalidate();
				return true;
			}
		});
		
		btnClock = (ImageButton)findViewById(R.id.btnClock);
		// Each hint button disables itself before the coin check, so it can be used at most once
		// per round, even if the press only led to the low-coins dialog.
		btnClock.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				ImageButton btnClock = (ImageButton)v;
				
				btnClock.setImageResource(R.drawable.clock_disabled);
				btnClock.setEnabled(false);
				btnClock.invalidate();
				
				// Five coins buy one extra minute; the next time mSeconds reaches 0, that minute
				// is spent and the count resumes from 60.
				if (mCoins >= 5){
					mMinutes++;
					updateCoins(-5);
				} else {
					showLowMoneyDialog();
				}
			}
		});
		
		btnErase = (ImageButton)findViewById(R.id.btnErase);
		// For 5 coins, hides up to three buttons whose letter is not in the word.
		btnErase.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				ImageButton btnErase = (ImageButton)v;
				
				btnErase.setImageResource(R.drawable.eraser_disabled);
				btnErase.setEnabled(false);
				btnErase.invalidate();
				if (mCoins >= 5){
					eraseCharacters();
					updateCoins(-5);
				} else {
					showLowMoneyDialog();
				}
			}
		});
		
		btnLamp = (ImageButton)findViewById(R.id.btnLamp);
		// For 5 coins, places up to three correct letters into their slots.
		btnLamp.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				ImageButton btnLamp = (ImageButton)v;
				
				btnLamp.setImageResource(R.drawable.lamp_disabled);
				btnLamp.setEnabled(false);
				btnLamp.invalidate();
				
				if (mCoins >= 5){
					fillSomeCharacters();
					updateCoins(-5);
				} else {
					showLowMoneyDialog();
				}
			}
		});
		
		// Shows the pressed image while the confirm dialog is open; the dialog's No branch
		// restores the normal image.
		btnReport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnReport.setImageResource(R.drawable.report_pressed);
				showAlertDialog();
			}
		});
	}
	
	/**
	 * Informs the player that there are not enough coins; the OK button only closes the dialog.
	 */
	private void showLowMoneyDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       builder.setMessage(getResources().getString(R.string.not_enought)).setCancelable(false)
	               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                   }
	               });
	       AlertDialog alert = builder.create();
	       alert.show();
	}
	
	/**
	 * Scans the visible buttons in list order and puts each one that fits an empty matching slot
	 * into that slot, stopping after numberOfChanges placements. A word such as "CASA" (length 4)
	 * allows three placements, while any word of three characters or fewer, spaces included,
	 * allows one.
	 */
	private void fillSomeCharacters(){
		TextView availableLetter;
		TextView correctSpace;
		ImageView imageSpace;
		char letter;
		int numberOfChanges = 3;
		int changes = 0;
		
		if (mWord.length() <= 3)
			numberOfChanges = 1;
		
		for (int i = 0; i < mAvailableLetters.size(); ++i){
			availableLetter = mAvailableLetters.get(i);
			// Hidden buttons are already placed or erased, so they are skipped.
			if (availableLetter.getVisibility() == View.INVISIBLE)
				continue;
			letter = availableLetter.getText().charAt(0);
			imageSpace = findAvailableAndCorrectSpace(letter);
			if (imageSpace == null)
				continue;
			
			correctSpace = (TextView)imageSpace.getTag();
			
			// Disabling the slot blocks its click listener, so the player cannot remove a hinted
			// letter; the red text marks it as a hint.
			imageSpace.setEnabled(false);
			availableLetter.setVisibility(View.INVISIBLE);
			correctSpace.setText(availableLetter.getText());
			correctSpace.setTextColor(Color.parseColor("#CC0000"));
			// Links the slot to its button, as clickCharacter does, so the hinted slot keeps the
			// same tag structure.
			correctSpace.setTag(availableLetter);
			changes++;
			if (changes == numberOfChanges)
				break;
		}
	}
	
	/**
	 * Hides at most three visible buttons whose letter does not occur in the word. Buttons already
	 * hidden are not counted, and if fewer than three such letters are left, all of them are
	 * hidden.
	 */
	private void eraseCharacters(){
		int numberOfChanges = 3;
		int changes = 0;
		TextView letter;
		
		for (int i = 0; i < mAvailableLetters.size(); ++i){
			letter = mAvailableLetters.get(i);
			if (findLetter(letter.getText().charAt(0)))
				continue;
			if (letter.getVisibility() != View.INVISIBLE){
				letter.setVisibility(View.INVISIBLE);
				changes++;
				if (changes == numberOfChanges)
					break;
			}
		}
	}
	
	/**
	 * Case-insensitive membership test: the word is upper-cased and compared with the given
	 * upper-case button letter.
	 */
	private boolean findLetter(char letter){
		boolean found = false;
		String myWord = mWord.toUpperCase();
		
		for (int i = 0; i < myWord.length(); ++i)
			if (myWord.charAt(i) == letter){
				found = true;
				break;
			}
		
		return found;
	}
	
	/**
	 * Returns the first slot whose word character equals the letter and whose text is still empty,
	 * or null when every matching slot is filled or the letter is absent. This relies on
	 * mCharacterSpaces matching mWord index for index.
	 */
	private ImageView findAvailableAndCorrectSpace(char letter){
		ImageView imageView = null;
		String myWord = mWord.toUpperCase();
		TextView textView;

		for (int i = 0; i < mCharacterSpaces.size(); ++i){
			if (myWord.charAt(i) == letter){
				imageView = mCharacterSpaces.get(i);
				textView = (TextView)imageView.getTag();
				if (textView.getText().equals("")){
					break;
				}
				imageView = null;
			}
		}

		return imageView;
	}
	
	/**
	 * Confirms a report of the video. Yes posts the report and stops the countdown, and
	 * DenounceRequest then leaves for the main menu; No only restores the report button's image.
	 */
	private void showAlertDialog(){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	ImageButton btnReport;
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	DenounceRequest denounceRequest = new DenounceRequest();
					denounceRequest.execute();
					
					// mTimer is null while the video is still loading, hence the check.
					if (mTimer != null)
						mTimer.cancel();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        	btnReport = (ImageButton)findViewById(R.id.btnReport);
		        	btnReport.setImageResource(R.drawable.report);
		        	btnReport.invalidate();
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.report_video)).setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
		    .setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();
	}
	
	/**
	 * Clears a filled letter slot and makes its button visible again through the link stored in
	 * the text view's tag. An empty slot is left as it is.
	 */
	private void clickSpace(ImageView imageView){
		TextView txtView;
		txtView = (TextView)imageView.getTag();
		
		if (txtView == null)
			return;
		
		if (!txtView.getText().equals("")){
			LinearLayout mainLayout = (LinearLayout)findViewById(R.id.lines);
			txtView.setText("");
			TextView availableLetter = (TextView)txtView.getTag();
			availableLetter.setVisibility(View.VISIBLE);
			// Drops the link so the cleared slot looks like a fresh one to clickCharacter and the
			// hint methods.
			txtView.setTag(null);
			mainLayout.invalidate();
		}
	}
	
	/**
	 * Puts the tapped button's letter into the first empty letter slot from the left and hides the
	 * button. When every slot is full, nothing moves, but the result is still checked.
	 */
	private void clickCharacter(TextView txtView){
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.lines);
		
		for (int i = 0; i < mCharacterSpaces.size(); ++i){
			ImageView image = mCharacterSpaces.get(i);
			// Space positions have no text view tag, so they must be skipped before the cast
			// below.
			if (mWord.charAt(i) == ' ')
				continue;
			TextView textView = (TextView)image.getTag();
			if (textView.getText().equals("")){
				textView.setText(txtView.getText());
				textView.setTag(txtView);
				txtView.setVisibility(View.INVISIBLE);
				mainLayout.invalidate();
				break;
			}
		}
		
		checkResult();
	}
	
	/**
	 * Joins the slot texts in word order, with a space at each space position, and compares the
	 * result with the upper-cased word. Empty slots add nothing, so the strings can only match
	 * once every slot is filled correctly.
	 */
	private void checkResult(){
		String choosedWord = "";
		ImageView imageView;
		TextView textView;
		String word = mWord.toUpperCase();
		
		for (int i = 0; i < mCharacterSpaces.size(); ++i){
			imageView = mCharacterSpaces.get(i);

			if (word.charAt(i) == ' '){
				choosedWord += " ";
			} else {
				textView = (TextView)imageView.getTag();
				choosedWord += textView.getText();
			}
		}
		
		Log.d("IMIMIC", word + " : " + choosedWord.toUpperCase());
		if (word.equalsIgnoreCase(choosedWord.toUpperCase())){
			int stars = 1;
				
			// Solving within 15 ticks gives 3 stars, within 30 ticks gives 2, and later gives 1;
			// for example, 20 ticks gives 2 stars.
			if (mGuessTime <= 15)
				stars = 3;
			else if (mGuessTime <= 30)
				stars = 2;
				
			// mTimer is created only in onPrepared, so it is null while the video is still loading.
			if (mTimer != null)
				mTimer.cancel();
				
			// Closes this round and opens ResultActivity with Done=true, the star count, and the
			// video and challenge details needed by the next screen.
			finish();
			Intent resultActivity = new Intent(getApplicationContext(), ResultActivity.class);
			resultActivity.putExtra("Done", true);
			resultActivity.putExtra("ChallengeId", mChallengeId);
			resultActivity.putExtra("Stars", stars);
			resultActivity.putExtra("Word", mWord);
			resultActivity.putExtra("VideoId", mId);
			resultActivity.putExtra("Category", mCategory);
			resultActivity.putExtra("VideoUrl", mRecordFilePath);
			resultActivity.putExtra("ChallengeId", mChallengeId);
			resultActivity.putExtra("FriendId", mFriendId);
			resultActivity.putExtra("CameraType", mCameraType);
			resultActivity.putExtra("VideoCustomization", mVideoCustomization);
			startActivity(resultActivity);
		}
	}
	
	/**
	 * Builds the custom store dialog with four purchase buttons and keeps it in mDialog so
	 * onPurchasedResult can close it.
	 */
	private void showCoinsDialog(){
		mDialog = new Dialog(PlayActivity.this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.custom_store_dialog);
		
		ImageButton buy1 = (ImageButton) mDialog.findViewById(R.id.btnBuy1);
		ImageButton buy2 = (ImageButton) mDialog.findViewById(R.id.btnBuy2);
		ImageButton buy3 = (ImageButton) mDialog.findViewById(R.id.btnBuy3);
		ImageButton buy4 = (ImageButton) mDialog.findViewById(R.id.btnBuy4);
		
		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/Stag Sans-Medium.otf");
		TextView title = (TextView) mDialog.findViewById(R.id.textView1);
		title.setTypeface(tf);
		TextView subTitle = (TextView) mDialog.findViewById(R.id.textView2);
		subTitle.setTypeface(tf);
		
		TextView val1 = (TextView) mDialog.findViewById(R.id.TextView01);
		val1.setTypeface(tf);
		TextView val2 = (TextView) mDialog.findViewById(R.id.TextView02);
		val2.setTypeface(tf);
		TextView val3 = (TextView) mDialog.findViewById(R.id.TextView03);
		val3.setTypeface(tf);
		TextView val4 = (TextView) mDialog.findViewById(R.id.TextView04);
		val4.setTypeface(tf);
		
		TextView cif1 = (TextView) mDialog.findViewById(R.id.TextView05);
		cif1.setTypeface(tf);
		TextView cif2 = (TextView) mDialog.findViewById(R.id.TextView06);
		cif2.setTypeface(tf);
		
		// Each button passes a product id and the coin amount that GameData reports back to
		// onPurchasedResult.
		buy1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	purchaseItem("moedas_1", 250);
            }
        });
		
		buy2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	purchaseItem("moedas_2", 1000);
            }
        });
		
		buy3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	purchaseItem("moedas_3", 3000);
            }
        });
		
		buy4.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	purchaseItem("moedas_4", 10000);
            }
        });
		
		mDialog.show();
	}
	
	/**
	 * Hands the purchase to GameData; on an InterruptedException or ExecutionException the trace
	 * is printed and nothing else happens.
	 */
	private void purchaseItem(String sku, int amount){
		try {
			GameData.getInstance().purchaseItem(PlayActivity.this, sku, amount);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds n to the stored coin balance, shows it, and caches it in mCoins. A negative n spends
	 * coins and a zero n only refreshes the display.
	 */
	private void updateCoins(int n){
		TextView txtCoins = (TextView)findViewById(R.id.txtCoins);
		int coins;
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		Editor editor = sharedPref.edit();
		// A player with no stored balance starts with 1000 coins, so the first call with n = -5
		// stores 995.
		coins = sharedPref.getInt("UserCoins", 1000) + n;
		editor.putInt("UserCoins", coins);
		editor.apply();
		editor.commit();
		txtCoins.setText(String.valueOf(coins));
		
		// Only real changes are sent to the server, as a signed delta.
		if (n != 0){
			AmountRequest amountRequest = GameData.createAmountRequest(n);
			amountRequest.execute();
		}
		
		mCoins = coins;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.play, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed here and does nothing else.
		if (id == R.id.action_settings)
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width,
			int height) {
		// Fires once the TextureView can render. The player gets that surface as output, and setup
		// moves to PrepareMedia so setDataSource runs off the UI thread.
		TextureView textureView = (TextureView)findViewById(R.id.textureView);
		Surface s = new Surface(textureView.getSurfaceTexture());
		
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setSurface(s);
		PrepareMedia prepareMedia = new PrepareMedia();
		prepareMedia.execute();
	}
	
	/**
	 * Reports whether a running process with this app's package name has foreground importance; a
	 * null process list counts as not foreground.
	 */
	private boolean isAppOnForeground(Context context) {
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    if (appProcesses == null) {
	        return false;
	    }
	    final String packageName = context.getPackageName();
	    for (RunningAppProcessInfo appProcess : appProcesses) {
	        if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
	            return true;
	        }
	    }
	    return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width,
			int height) {
	}
	
	/**
	 * Returning true lets the TextureView release the SurfaceTexture itself.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		return true;
	}
	
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}
	
	/**
	 * Stops both timers and frees the player. The progress timer always exists after onCreate, but
	 * mTimer exists only once the video was prepared.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mProgressBarTimer.cancel();
		if (mTimer != null)
			mTimer.cancel();

		if (mMediaPlayer != null) {
			// stop() is only valid once the video has been prepared and started.
			if (mVideoStarted)
				mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	/**
	 * Returns 5% of the display height in pixels, truncated; for example, 5.00 * 1280 / 100 gives
	 * 64.
	 */
	private int getFontSpaceSize(){
		DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int height = displaymetrics.heightPixels;
        
        return (int) (5.00 * height / 100);
	}

	/**
	 * Runs when prepareAsync completes. On the UI thread it orients the video, optionally shows
	 * the customization overlay, and hides the loading bar. It then starts playback and the
	 * one-second countdown, so the player's time starts only once the video plays.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		final ImageView iv = (ImageView)findViewById(R.id.imgCustomization);

		Log.d("IMIMIC", "Item ID : " + String.valueOf(mVideoCustomization));
		
		if (mVideoCustomization != -1){
			this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					TextureView textureView = (TextureView)findViewById(R.id.textureView);
					
					// A front-camera recording is turned 180 degrees; other camera types get 360,
					// which looks the same as no rotation.
					if (mCameraType.equals("front"))
						textureView.setRotation(180);
					else
						textureView.setRotation(360);
					
					GameData.Customization crtCustomization = GameData.getInstance().getCustomizationByID(mVideoCustomization);
					
					// A scale of -1 on x mirrors the overlay bitmap horizontally before it is
					// shown.
					Matrix mirrorMatrix = new Matrix();
					mirrorMatrix.preScale(-1, 1);

			    	Bitmap originalImage;
					originalImage = GameData.getInstance().getCustomizationBitmap(crtCustomization);
					
					// A bitmap with zero width or height is not drawn, and the overlay view stays
					// as it is.
					if (originalImage.getWidth() != 0 && originalImage.getHeight() != 0) {
						Bitmap flippedImage = Bitmap.createBitmap(
								originalImage,
								0, 
								0, 
								originalImage.getWidth(), 
								originalImage.getHeight(),mirrorMatrix,false);
						flippedImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
						
						iv.setImageBitmap(flippedImage);
						iv.setVisibility(View.VISIBLE);
						iv.invalidate();
					}

					// Loading is over once the video is ready, so the bar's animation timer is
					// stopped.
					mProgressBarTimer.cancel();
					ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
					progressBar.setVisibility(View.INVISIBLE);
				}
			});
		} else {
			this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					TextureView textureView = (TextureView)findViewById(R.id.textureView);
					
					if (mCameraType.equals("front"))
						textureView.setRotation(180);
					else
						textureView.setRotation(360);
					
					mProgressBarTimer.cancel();
					ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
					progressBar.setVisibility(View.INVISIBLE);
				}
			});
		}
		
		mMediaPlayer.start();
		
		Log.d("IMIMIC", "Video Started");
		mVideoStarted = true;

		// Ticks every second after a one-second delay, running OnTimedOut on the Timer thread.
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new OnTimedOut(), 1000, 1000);
	}
	
	/**
	 * Shows the countdown as two-digit minutes and seconds; mMinutes 1 and mSeconds 5 display as
	 * 01:05.
	 */
	private void updateTimedOut(){
		String min, sec;
		DecimalFormat dcf;
		
		dcf = new DecimalFormat("00");
		min = dcf.format(mMinutes);
		sec = dcf.format(mSeconds);
		TextView timedOut = (TextView)findViewById(R.id.txtTime);
		timedOut.setText(min + ":" + sec);
		timedOut.invalidate();
	}
	
	/**
	 * Asks whether to give up instead of leaving directly. Yes stops the countdown and reports a
	 * loss, and ResultRequest then finishes the activity; No keeps playing.
	 */
	@Override
	public void onBackPressed() {
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	if (mTimer != null)
	    				mTimer.cancel();
	        		ResultRequest resultRequest = new ResultRequest();
	        		resultRequest.execute();
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:
	                break;
	            }
	        }
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getResources().getString(R.string.give_up)).setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
	        .setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();
	}
	
	/**
	 * Runs once per second on the Timer thread. It updates the clock on the UI thread, counts
	 * guess time, and ends the round with a loss when time runs out.
	 */
	class OnTimedOut extends TimerTask{

		@Override
		public void run() {
			// Once the clock reaches 00:00, later ticks do nothing.
			if (mSeconds == 0 && mMinutes == 0)
				return;
			
			// If the app is no longer in the foreground, the countdown is cancelled and the
			// activity finishes; the rest of this tick still runs.
			if (!isAppOnForeground(getApplicationContext())) {
				mTimer.cancel();
				finish();
			}
			
			PlayActivity.this.runOnUiThread(new Runnable(){
				public void run(){
					updateTimedOut();
				}
			});
			
			// mGuessTime counts up without limit, while mSeconds counts down within the current
			// minute.
			mGuessTime++;
			mSeconds--;
		
			// From 00:01, this tick brings mSeconds to 0 with no minutes left and ends the round;
			// from 01:01, it moves to 00:60 instead.
			if (mSeconds == 0){
				if (mMinutes == 0){
					// The timer is cancelled, so no further ticks run. The player is released
					// here because the activity is finishing.
					mTimer.cancel();
					PlayActivity.this.runOnUiThread(new Runnable(){
						public void run(){
							if (mMediaPlayer != null) {
								mMediaPlayer.stop();
								mMediaPlayer.release();
								mMediaPlayer = null;
							}
							
							finish();
							Intent resultActivity = new Intent(getApplicationContext(), ResultActivity.class);
							resultActivity.putExtra("Done", false);
							resultActivity.putExtra("VideoId", mId);
							resultActivity.putExtra("Stars", 0);
							resultActivity.putExtra("Word", mWord);
							resultActivity.putExtra("Category", mCategory);
							resultActivity.putExtra("VideoUrl", mRecordFilePath);
							resultActivity.putExtra("ChallengeId", mChallengeId);
							resultActivity.putExtra("FriendId", mFriendId);
							resultActivity.putExtra("CameraType", mCameraType);
							resultActivity.putExtra("VideoCustomization", mVideoCustomization);
							startActivity(resultActivity);
						}
					});
				} else {
					// Borrows one minute and restarts the seconds at 60, matching the initial
					// 00:60.
					mMinutes -= 1;
					mSeconds = 60;
				}
				
			}
		}
		
	}
	
	/**
	 * Posts the give-up result in the background, then finishes the activity. doInBackground
	 * catches the listed request errors and always returns true.
	 */
	public class ResultRequest extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				doResultRequest();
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

		/**
		 * Runs on the UI thread whether or not the request succeeded.
		 */
		protected void onPostExecute(final Boolean success) {
			finish();
		}
	}
	
	/**
	 * Sends {"challenge_id": mChallengeId} to the server's report endpoint with the session cookie
	 * from GameData. A 200 response body is logged; for any other status, the status line is
	 * logged and the response stream is closed.
	 */
	private void doDenounceRequest() throws JSONException, ClientProtocolException, IOException{
		JSONObject json = new JSONObject();

		json.put("challenge_id", mChallengeId);

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost post = new HttpPost(GameData.getInstance()
				.getServerDomain() + "report");
		post.setHeader("content-type", "application/json");
		post.setHeader("Cookie", "sessionid="
				+ GameData.getInstance().getServerSession());
		post.setEntity(new StringEntity(json.toString()));
		HttpResponse httpResponse = httpclient.execute(post);
		StatusLine status = httpResponse.getStatusLine();
		
		if (status.getStatusCode() == HttpStatus.SC_OK) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			httpResponse.getEntity().writeTo(out);
			String responseString = out.toString();
			Log.d("IMIMIC", responseString);
		} else {
			Log.d("IMIMIC", status.toString());
			httpResponse.getEntity().getContent().close();
		}
	}
	
	/**
	 * Posts the report in the background, then always replaces this activity with
	 * MainMenuActivity, even if the request failed.
	 */
	public class DenounceRequest extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				doDenounceRequest();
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

		protected void onPostExecute(final Boolean success) {
			finish();
			Intent mainMenu = new Intent(getApplicationContext(), MainMenuActivity.class);
			startActivity(mainMenu);
		}
	}
	
	/**
	 * Posts a lost round to the server's gameover endpoint with zero coins and zero score. On a
	 * non-200 status, it also starts MainActivity from this background call, while ResultRequest
	 * still finishes this activity afterwards.
	 */
	private void doResultRequest() throws JSONException, ClientProtocolException, IOException{
		JSONObject json = new JSONObject();

		json.put("challenge_id", mChallengeId);
		json.put("won", false);
		json.put("coins", 0);
		json.put("score", 0);

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost post = new HttpPost(GameData.getInstance()
				.getServerDomain() + "gameover");
		post.setHeader("content-type", "application/json");
		post.setHeader("Cookie", "sessionid="
				+ GameData.getInstance().getServerSession());
		post.setEntity(new StringEntity(json.toString()));
		Log.d("IMIMIC", json.toString());
		
		HttpResponse httpResponse = httpclient.execute(post);
		StatusLine status = httpResponse.getStatusLine();
		
		if (status.getStatusCode() == HttpStatus.SC_OK) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			httpResponse.getEntity().writeTo(out);
			String responseString = out.toString();
			Log.d("IMIMIC", responseString);
		} else {
			Log.d("IMIMIC", status.toString());
			httpResponse.getEntity().getContent().close();
			Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(mainActivity);
		}
	}
	
	/**
	 * Advances the loading bar by one step on the Timer thread, wrapping from 100 back to 0, so
	 * one full sweep takes 101 steps of 200 ms, about 20 seconds.
	 */
	class ProgressTimerTask extends TimerTask {
		@Override
		public void run() {
			ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
			mProgressStatus++;
			if (mProgressStatus == 101)
				mProgressStatus = 0;
			progressBar.setProgress(mProgressStatus);
		}
	}
	
	/**
	 * Sets the video path as data source and starts asynchronous preparation off the UI thread.
	 * Failures are only printed, so onPrepared may never run, and the loading bar then keeps
	 * animating.
	 */
	public class PrepareMedia extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				mMediaPlayer.setDataSource(mRecordFilePath);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Runs even if setDataSource failed, since each step has its own try block.
			try {
				prepareMedia();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return true;
		}

		protected void onPostExecute(final Boolean success) {
			
		}
	}
	
	/**
	 * Registers this activity for onPrepared and adds a completion handler that starts playback
	 * again, so the video repeats even though looping is off.
	 */
	private void prepareMedia() throws IOException{
		mMediaPlayer.setLooping(false);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			
			public void onCompletion(MediaPlayer mp) {
				mMediaPlayer.start();
			}
		});
		
		try {
			// Returns at once; onPrepared is called when the player is ready.
			mMediaPlayer.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
	}

	@Override
	public void onConnectionFinished(boolean success) {
	}

	/**
	 * On success, adds the bought coins to the balance and sends a purchase request through
	 * GameData; on failure, shows an error dialog. In both cases, it closes the store dialog that
	 * showCoinsDialog opened.
	 */
	@Override
	public void onPurchasedResult(boolean success, int amount) {
		if (success) {
			updateCoins(amount);
			PurchaseCoinsRequest purchaseCoinsRequest = GameData.createPurchaseRequest(250);
			purchaseCoinsRequest.execute();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		       builder.setMessage(getResources().getString(R.string.error_buying)).setCancelable(false)
		               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                   }
		               });
		       AlertDialog alert = builder.create();
		       alert.show();
		}
		
		mDialog.dismiss();
	}
		
	/**
	 * Only results with request code 10001 are forwarded to GameData; all others are ignored, and
	 * the superclass is not called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10001)
			GameData.getInstance().handleActivityResult(requestCode, resultCode, data);
	}
}
