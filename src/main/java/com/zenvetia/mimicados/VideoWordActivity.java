/*
 * Shows the word a player is to act out for a category, then hands it to RecordActivity. onCreate
 * reads category and language from the extras, shows the word last stored for that category in
 * shared preferences, and starts Request, which fetches a word of that category from the game
 * server and overwrites mWord and mWordID. When Request ends, onPostExecute hides the progress
 * bar, reveals the next button and word label, and redraws the word. Next passes category, word
 * and id on and finishes; back just finishes.
 */
package com.zenvetia.mimicados;

import android.content.Context;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoWordActivity extends ActionBarActivity {

	/**
	 * Shown when no word is stored for the category.
	 */
	private String mWord = "Teste";
	private String mCategory = "";
	private String mLanguage = "pt";
	/**
	 * Stays 0 until a server reply is parsed.
	 */
	private int mWordID = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_word);
		
		Bundle extras = getIntent().getExtras();
		// Without extras no button gets a listener, but the request below still runs with category
		// "" and language "pt".
		if (extras != null) {
			
			System.gc();
			
			mCategory = extras.getString("Category");
			mLanguage = extras.getString("Language");
			
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
			// The stored word shows until the server's word replaces it in onPostExecute.
			mWord = sharedPref.getString(mCategory, "Teste");
			
			updateCategoryTextView();
			
			updateWordTextView();
			
			final ImageButton button = (ImageButton) findViewById(R.id.btnNext);
			button.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Pressed image on down, action on up; returning true consumes every event, so
					// no separate click fires.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						button.setImageResource(R.drawable.next_pressed);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						button.setImageResource(R.drawable.next);
						
						// mWord and mWordID are read on release, so they carry the server's word
						// once Request has finished, else the stored word and 0.
						Intent videoRecorderActivity = new Intent(getApplicationContext(), RecordActivity.class);
						videoRecorderActivity.putExtra("Category", mCategory);
						videoRecorderActivity.putExtra("Word", mWord);
						videoRecorderActivity.putExtra("WordID", mWordID);
						startActivity(videoRecorderActivity);
						finish();
					}
	
					button.invalidate();
					return true;
				}
			});
			
			final ImageButton backButton = (ImageButton) findViewById(R.id.btnBack);
			backButton.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						backButton.setImageResource(R.drawable.backbutton_pressed);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						backButton.setImageResource(R.drawable.backbutton);
						finish();
					}
	
					backButton.invalidate();
					return true;
				}
			});
			
		}
		
		Request request = new Request();
        request.execute();
	}
	
	protected void updateCategoryTextView() {
		ImageView text = (ImageView)findViewById(R.id.imgCategoryText);
		ImageView image = (ImageView)findViewById(R.id.imgCategoryImage);
		
		// A category not listed here leaves both images as set in the layout.
		if (mCategory.equals("Action")) {
			text.setImageResource(R.drawable.actions);
			image.setImageResource(R.drawable.actionsicon);
		} else if (mCategory.equals("Object")) {
			text.setImageResource(R.drawable.objects);
			image.setImageResource(R.drawable.objectsicon);
		} else if (mCategory.equals("Animal")){
			text.setImageResource(R.drawable.animals);
			image.setImageResource(R.drawable.animalsicon);
		} else if (mCategory.equals("Profession")) {
			text.setImageResource(R.drawable.professions);
			image.setImageResource(R.drawable.professionsicon);
		} else if (mCategory.equals("Movie")) {
			text.setImageResource(R.drawable.movies);
			image.setImageResource(R.drawable.moviesicon);
		} else if (mCategory.equals("Music")) {
			text.setImageResource(R.drawable.music);
			image.setImageResource(R.drawable.musicicon);
		}
		
		text.invalidate();
		image.invalidate();
	}
	
	protected void updateWordTextView() {
		// The font is loaded from assets on every call, including once more from onPostExecute.
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Stag Sans-Bold.otf");
		TextView word = (TextView) findViewById(R.id.lblWord);
		word.setTypeface(tf);
		word.setText(mWord.toUpperCase());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.video_word, menu);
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
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ImageView text = (ImageView)findViewById(R.id.imgCategoryText);
		ImageView image = (ImageView)findViewById(R.id.imgCategoryImage);
		ImageButton next = (ImageButton) findViewById(R.id.btnNext);
		
		// Drops the drawables of the next button and both category images; the back button keeps
		// its image.
		next.setImageDrawable(null);
	    text.setImageDrawable(null);
	    image.setImageDrawable(null);
	}
	
	// Server category id; English categories follow the six Portuguese ones.
	private int getCategoryID() {
		int offset;
		int categoryID;
		
		// For example Music in "en" gives 2 + 6 = 8, while Object or any unlisted name gives 6, or
		// 12 in "en".
		if (mCategory.equals("Movie")) {
			offset = 1;
		} else if (mCategory.equals("Music"))  {
			offset = 2;
		} else if (mCategory.equals("Animal")) {
			offset = 3;
		} else if (mCategory.equals("Profession"))  {
			offset = 4;
		} else if (mCategory.equals("Action")) {
			offset = 5;
		} else {
			offset = 6;
		}
		
		if (mLanguage.equals("en")) {
			categoryID = offset + 6;
		} else {
			categoryID = offset;
		}
		
		return categoryID;
	}
	
	private void doRequest() throws JSONException, ClientProtocolException, IOException 
	{
		HttpClient client = new DefaultHttpClient();
        // Blocks on the network, so it is called only from Request's background thread.
        HttpGet get = new HttpGet(GameData.getInstance().getServerDomain() + "words?category=" + getCategoryID());
        get.setHeader("content-type", "application/json");
        get.setHeader("Cookie", "sessionid=" + GameData.getInstance().getServerSession());
        HttpResponse httpResponse = client.execute(get);
        StatusLine statusLine = httpResponse.getStatusLine();
        if (statusLine.getStatusCode() == HttpStatus.SC_OK){
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            httpResponse.getEntity().writeTo(out);
            String responseString = out.toString();
            Log.d("IMIMIC", responseString);
            // Expects a top-level "result" object; a missing key throws JSONException, which
            // Request only logs.
            JSONObject json = new JSONObject(responseString);
            JSONObject result = json.getJSONObject("result");
            parseResponse(result);
        } else {
                Log.d("IMIMIC", statusLine.toString());
                // A non-200 reply leaves mWord and mWordID unchanged.
                httpResponse.getEntity().getContent().close();
        }
        client.getConnectionManager().shutdown();
	}
	
	private void parseResponse(JSONObject response) throws JSONException
	{
		// id is read before phrase, so a reply with an id but no phrase updates mWordID alone.
		mWordID = response.getInt("id");
		mWord = response.getString("phrase");
		Log.d("IMIMIC", mWord);
	}
	
	public class Request extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Errors are only logged and the result is always true, so onPostExecute runs the same way
		 * either way.
		 */
		protected Boolean doInBackground(Void... params) {
			try {
				doRequest();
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
		
		protected void onPostExecute(Boolean result) {
	        // Runs on the UI thread; the next button and word appear even when the request failed,
	        // showing the stored word.
	        ProgressBar progress = (ProgressBar)findViewById(R.id.progressBar);
	        progress.setVisibility(ImageView.INVISIBLE);
	        
	        ImageButton button = (ImageButton) findViewById(R.id.btnNext);
	        button.setVisibility(ImageButton.VISIBLE);
	        
	        TextView word = (TextView) findViewById(R.id.lblWord);
			word.setVisibility(View.VISIBLE);
			
			// Redraws the label so it shows the word the request may have set.
			updateWordTextView();
	        
		}
	}
}
