/*
 * Runs the screen where the player picks one of six category buttons for the next round and
 * chooses whether words are in Portuguese or English. Every piece of state lives in one
 * shared-preferences file: six "CategoryNSelected" flags, six "CategoryNType" names,
 * "WordLanguage", and the words fetched from the server. Each slot gets a type from a shuffle of
 * six names, so no type appears twice. A played slot is disabled until all six are used, and then
 * the flags are cleared and the types reshuffled. A click saves its flag and opens
 * VideoWordActivity with the category and language, while a background Request fetches words and
 * saves them in the same file.
 */
package com.zenvetia.mimicados;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.revmob.RevMob;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectWordCategoryActivity extends ActionBarActivity {
	/**
	 * Language code sent as the "Language" extra. The constructor's "pt" is always replaced in
	 * onCreate, either by the saved choice or by the device locale, and the flag buttons change it
	 * later.
	 */
	private String mLanguage;
	
	
	public SelectWordCategoryActivity () {
		super();
		mLanguage = "pt";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.gc();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_word_category);	
		
		boolean category1Selected = false;
		boolean category2Selected = false;
		boolean category3Selected = false;
		boolean category4Selected = false;
		boolean category5Selected = false;
		boolean category6Selected = false;
		
        Context context = getApplicationContext();
        // Every method here reopens this same private file by name, so all reads and writes below
        // share one store.
        SharedPreferences sharedPref = context.getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
        
        category1Selected = sharedPref.getBoolean("Category1Selected", false);
        category2Selected = sharedPref.getBoolean("Category2Selected", false);
        category3Selected = sharedPref.getBoolean("Category3Selected", false);
        category4Selected = sharedPref.getBoolean("Category4Selected", false);
        category5Selected = sharedPref.getBoolean("Category5Selected", false);
        category6Selected = sharedPref.getBoolean("Category6Selected", false);

		// Three cases follow. If no flag is set, this is a fresh round, so the types are shuffled.
		// If all six are set, restartCategories clears them and reshuffles. In any mixed state,
		// only the icons of already-played slots are redrawn. For example, with flags 1 and 3 set,
		// buttons 1 and 3 show their type icons and are disabled below, while the other four keep
		// the layout's default image.
		if (category1Selected == false && category2Selected == false && category3Selected == false &&
                category4Selected == false && category5Selected == false && category6Selected == false)
        	sortCategoryType();
        else if (category1Selected == true && category2Selected == true && category3Selected == true &&
                category4Selected == true && category5Selected == true && category6Selected == true) {
            // restartCategories writes false to all six flags, but the local copies still hold
            // true. Without the reload below, every category button would be disabled.
            restartCategories();
            // Reload the flags after they were reset
            category1Selected = sharedPref.getBoolean("Category1Selected", false);
            category2Selected = sharedPref.getBoolean("Category2Selected", false);
            category3Selected = sharedPref.getBoolean("Category3Selected", false);
            category4Selected = sharedPref.getBoolean("Category4Selected", false);
            category5Selected = sharedPref.getBoolean("Category5Selected", false);
            category6Selected = sharedPref.getBoolean("Category6Selected", false);
        }
        else
            updateButtonImages();
		
		final ImageButton backButton = (ImageButton) findViewById(R.id.btnBack);
		// Swaps to the pressed image on touch down, restores it and closes the screen on touch up.
		// Returning true consumes every touch event on this button.
		backButton.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	 if(event.getAction() == MotionEvent.ACTION_DOWN) {
		    		 backButton.setImageResource(R.drawable.backbutton_pressed);
		         }
		    	 else if(event.getAction() == MotionEvent.ACTION_UP) {
		    		 backButton.setImageResource(R.drawable.backbutton);
					 finish();
		         }
		    	 backButton.invalidate();
				return true;
		    }
		});
		
		final ImageButton button1 = (ImageButton) findViewById(R.id.btnCategory1);
        // A slot that was already played this round cannot be clicked again until the flags are
        // reset.
        if (category1Selected == true)
        	button1.setEnabled(false);
        else
        	button1.setEnabled(true);
		// The flag is committed before startVideoWordActivity runs, because that method re-reads
		// all six flags. When this is the last open slot, the commit makes all six true, and that
		// triggers the reset. The fallback type matches the one updateButtonImages uses for this
		// slot.
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				button1.setImageResource(R.drawable.categorybutton_pressed);
				button1.invalidate();

		        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = sharedPref.edit();
		        editor.putBoolean("Category1Selected", true);
		        editor.commit();
		        String category = sharedPref.getString("Category1Type", "Animal");
		        startVideoWordActivity(category);
		        finish();
			}			
		});

		final ImageButton button2 = (ImageButton) findViewById(R.id.btnCategory2);
        // Same pattern as slot 1, using the slot-2 keys and the fallback "Object".
        if (category2Selected == true)
        	button2.setEnabled(false);
        else
        	button2.setEnabled(true);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				button2.setImageResource(R.drawable.categorybutton_pressed);
				button2.invalidate();

		        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = sharedPref.edit();
		        editor.putBoolean("Category2Selected", true);
		        editor.commit();
		        String category = sharedPref.getString("Category2Type", "Object");
		        startVideoWordActivity(category);
		        finish();
			}			
		});
		
		final ImageButton button3 = (ImageButton) findViewById(R.id.btnCategory3);
        // Same pattern as slot 1, using the slot-3 keys and the fallback "Profession".
        if (category3Selected == true)
        	button3.setEnabled(false);
        else
        	button3.setEnabled(true);
		button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				button3.setImageResource(R.drawable.categorybutton_pressed);
				button3.invalidate();

		        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = sharedPref.edit();
		        editor.putBoolean("Category3Selected", true);
		        editor.commit();
		        String category = sharedPref.getString("Category3Type", "Profession");
		        startVideoWordActivity(category);
		        finish();
			}			
		});
		
		final ImageButton button4 = (ImageButton) findViewById(R.id.btnCategory4);
        // Same pattern as slot 1, using the slot-4 keys and the fallback "Action".
        if (category4Selected == true)
        	button4.setEnabled(false);
        else
        	button4.setEnabled(true);		
		button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				button4.setImageResource(R.drawable.categorybutton_pressed);
				button4.invalidate();

		        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = sharedPref.edit();
		        editor.putBoolean("Category4Selected", true);
		        editor.commit();
		        String category = sharedPref.getString("Category4Type", "Action");
		        startVideoWordActivity(category);
		        finish();
			}			
		});
		
		final ImageButton button5 = (ImageButton) findViewById(R.id.btnCategory5);
        // Same pattern as slot 1, using the slot-5 keys and the fallback "Movie".
        if (category5Selected == true)
        	button5.setEnabled(false);
        else
        	button5.setEnabled(true);		
		button5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				button5.setImageResource(R.drawable.categorybutton_pressed);
				button5.invalidate();

		        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = sharedPref.edit();
		        editor.putBoolean("Category5Selected", true);
		        editor.commit();
		        String category = sharedPref.getString("Category5Type", "Movie");
		        startVideoWordActivity(category);
		        finish();
			}			
		});
		
		final ImageButton button6 = (ImageButton) findViewById(R.id.btnCategory6);
        // Same pattern as slot 1, using the slot-6 keys and the fallback "Music".
        if (category6Selected == true)
        	button6.setEnabled(false);
        else
        	button6.setEnabled(true);		
		button6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		        button6.setImageResource(R.drawable.categorybutton_pressed);
				button6.invalidate();

				SharedPreferences.Editor editor = sharedPref.edit();
		        editor.putBoolean("Category6Selected", true);
		        editor.commit();
		        String category = sharedPref.getString("Category6Type", "Music");
		        startVideoWordActivity(category);
		        finish();
			}			
		});		
		
		final ImageButton buttonPt = (ImageButton) findViewById(R.id.btnPt);
		final ImageButton buttonEn = (ImageButton) findViewById(R.id.btnEn);
		
		// Selects Portuguese. It updates the field used for the next launch and saves
		// "WordLanguage" so the choice is restored next time. It also shows the English flag as
		// deselected, so exactly one flag appears active.
		buttonPt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				buttonPt.setImageResource(R.drawable.brasil);
				buttonPt.invalidate();
				mLanguage = "pt";
			    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = sharedPref.edit();
			    editor.putString("WordLanguage", mLanguage);
			    editor.commit();
				
				buttonEn.setImageResource(R.drawable.eua_deselected);
				buttonEn.invalidate();
			}			
		});				
		// Mirror of the Portuguese handler: it stores "en" and swaps which flag image is shown as
		// selected.
		buttonEn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				buttonPt.setImageResource(R.drawable.brasil_deselected);
				buttonPt.invalidate();
				mLanguage = "en";
			    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = sharedPref.edit();
			    editor.putString("WordLanguage", mLanguage);
			    editor.commit();
				
				buttonEn.setImageResource(R.drawable.eua);
				buttonEn.invalidate();
			}			
		});

        // "none" means no language was ever chosen, so the device's language code is used instead.
        // Any code other than "pt" selects English; for example, a device set to "es" shows the
        // English flag and sets mLanguage to "en". The code does not save this fallback.
        String language = sharedPref.getString("WordLanguage", "none");
        if (language.equals("none"))
        	language = Locale.getDefault().getLanguage();
        if (language.equals("pt")) {
			buttonPt.setImageResource(R.drawable.brasil);
			buttonPt.invalidate();
			mLanguage = "pt";
			buttonEn.setImageResource(R.drawable.eua_deselected);
			buttonEn.invalidate();
        } else {
			buttonPt.setImageResource(R.drawable.brasil_deselected);
			buttonPt.invalidate();
			mLanguage = "en";
			buttonEn.setImageResource(R.drawable.eua);
			buttonEn.invalidate();
        }
		
		// Starts the RevMob ad SDK for this activity and shows a banner on it.
		RevMob revmob = RevMob.start(this);
		revmob.showBanner(this);

		// Fetches the word list off the UI thread every time this screen is created. The task's
		// Boolean result is not read anywhere.
		Request request = new Request();
		request.execute();
	}
	
	/**
	 * Re-reads the flags after the click handler's commit. If this click used the last open slot,
	 * all flags are cleared and the types reshuffled before launching, so the next visit starts a
	 * new round. The type name and current language are passed as extras.
	 */
	protected void startVideoWordActivity (String category) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
        
        boolean category1Selected = sharedPref.getBoolean("Category1Selected", false);
        boolean category2Selected = sharedPref.getBoolean("Category2Selected", false);
        boolean category3Selected = sharedPref.getBoolean("Category3Selected", false);
        boolean category4Selected = sharedPref.getBoolean("Category4Selected", false);
        boolean category5Selected = sharedPref.getBoolean("Category5Selected", false);
        boolean category6Selected = sharedPref.getBoolean("Category6Selected", false);		
        
        if (category1Selected == true && category2Selected == true && category3Selected == true &&
        		category4Selected == true && category5Selected == true && category6Selected == true)
        	restartCategories();
		
		Intent videoWordActivity = new Intent(getApplicationContext(), VideoWordActivity.class);
		videoWordActivity.putExtra("Category", category);
		videoWordActivity.putExtra("Language", mLanguage);
		startActivity(videoWordActivity);
	}
	
	/**
	 * Shows a type icon only on slots whose flag is set; unplayed slots keep whatever image they
	 * already have. The default type names are in the same order as the list in sortCategoryType,
	 * so with no saved types slot N shows the Nth name.
	 */
	protected void updateButtonImages () {
		Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);

        String category1 = sharedPref.getString("Category1Type", "Animal");
        String category2 = sharedPref.getString("Category2Type", "Object");
        String category3 = sharedPref.getString("Category3Type", "Profession");
        String category4 = sharedPref.getString("Category4Type", "Action");
        String category5 = sharedPref.getString("Category5Type", "Movie");
        String category6 = sharedPref.getString("Category6Type", "Music");
        
        boolean category1Selected = sharedPref.getBoolean("Category1Selected", false);
        boolean category2Selected = sharedPref.getBoolean("Category2Selected", false);
        boolean category3Selected = sharedPref.getBoolean("Category3Selected", false);
        boolean category4Selected = sharedPref.getBoolean("Category4Selected", false);
        boolean category5Selected = sharedPref.getBoolean("Category5Selected", false);
        boolean category6Selected = sharedPref.getBoolean("Category6Selected", false);        
        
        ImageButton btnCategory1 = (ImageButton) findViewById(R.id.btnCategory1);
        if (category1Selected == true)
        	updateImageButtonSource(btnCategory1, category1);
        
        ImageButton btnCategory2 = (ImageButton) findViewById(R.id.btnCategory2);
        if (category2Selected == true)
        	updateImageButtonSource(btnCategory2, category2);
        
        ImageButton btnCategory3 = (ImageButton) findViewById(R.id.btnCategory3);
        if (category3Selected == true)
        	updateImageButtonSource(btnCategory3, category3);
        
        ImageButton btnCategory4 = (ImageButton) findViewById(R.id.btnCategory4);
        if (category4Selected == true)
        	updateImageButtonSource(btnCategory4, category4);
        
        ImageButton btnCategory5 = (ImageButton) findViewById(R.id.btnCategory5);
        if (category5Selected == true)
        	updateImageButtonSource(btnCategory5, category5);
        
        ImageButton btnCategory6 = (ImageButton) findViewById(R.id.btnCategory6);
        if (category6Selected == true)
        	updateImageButtonSource(btnCategory6, category6);        
	}

	/**
	 * Gives each of the six slots a distinct type by shuffling the six names and assigning them by
	 * position. For example, a shuffle of [Music, Animal, Movie, Object, Action, Profession]
	 * stores Category1Type=Music, Category2Type=Animal, and so on. It then redraws the icons for
	 * slots that are already flagged.
	 */
	protected void sortCategoryType() {
		Vector<String> types = new Vector<String>();
		types.add("Animal");
		types.add("Object");
		types.add("Profession");
		types.add("Action");
		types.add("Movie");
		types.add("Music");
		
		Collections.shuffle(types);
		
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		editor.putString("Category1Type", types.elementAt(0));
		editor.putString("Category2Type", types.elementAt(1));
		editor.putString("Category3Type", types.elementAt(2));
		editor.putString("Category4Type", types.elementAt(3));
		editor.putString("Category5Type", types.elementAt(4));
		editor.putString("Category6Type", types.elementAt(5));
		editor.commit();
		
		updateButtonImages();
	}

	/**
	 * Maps a type name to its icon. A name outside the six known ones leaves the image unchanged
	 * but still invalidates the button. Each call logs the type it receives.
	 */
	protected void updateImageButtonSource(ImageButton button, String type) {
		Log.d("IMIMIC", type);
		
		if (type.equals("Animal")) 
			button.setImageResource(R.drawable.animals_pressed);
		else if (type.equals("Object")) 
			button.setImageResource(R.drawable.objectsicon_pressed);
		else if (type.equals("Profession")) 
			button.setImageResource(R.drawable.professionsicon_pressed);
		else if (type.equals("Action")) 
			button.setImageResource(R.drawable.actionsicon_pressed);
		else if (type.equals("Movie")) 
			button.setImageResource(R.drawable.moviesicon_pressed);
		else if (type.equals("Music")) 
			button.setImageResource(R.drawable.musicicon_pressed);
		button.invalidate();
	}
	
	/**
	 * Clears the flags before reshuffling. sortCategoryType calls updateButtonImages, which reads
	 * these flags, so with all of them false no icon is replaced. If the flags were cleared after
	 * the shuffle, every button would get its new type's icon.
	 */
	protected void restartCategories() {
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean("Category1Selected", false);
        editor.putBoolean("Category2Selected", false);
        editor.putBoolean("Category3Selected", false);
        editor.putBoolean("Category4Selected", false);
        editor.putBoolean("Category5Selected", false);
        editor.putBoolean("Category6Selected", false);
        editor.commit();
        
        sortCategoryType();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.select_word_category, menu);
		return true;
	}

	/**
	 * Selecting the settings item is consumed without any action; every other item goes to the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Sends a GET to the server domain plus "words", carrying the session id from GameData as a
     * cookie. On HTTP 200 it reads the whole body, parses it as a JSON object, and passes its
     * "result" array to parseResponse. Any other status closes the response stream and opens
     * MainActivity. It runs on the Request background thread and lets parse and I/O exceptions
     * reach the task.
     */
    private void doRequest () throws JSONException, ClientProtocolException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(GameData.getInstance().getServerDomain() + "words");

        httpGet.setHeader("content-type", "application/json");
        httpGet.setHeader("Cookie","sessionid="+GameData.getInstance().getServerSession());

        HttpResponse resp = httpclient.execute(httpGet);
        
        StatusLine statusLine = resp.getStatusLine();
        int status = statusLine.getStatusCode();
        if (status == HttpURLConnection.HTTP_OK) {
            // The body is buffered whole, and ByteArrayOutputStream.toString decodes it with the
            // platform default charset.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
        	resp.getEntity().writeTo(out);
            String responseString = out.toString();
            Log.d("IMIMIC", responseString);
            
            JSONObject json = new JSONObject(responseString);
            JSONArray array = json.getJSONArray("result");
            parseResponse (array);
        } else {
            Log.d("IMIMIC", statusLine.toString());
            resp.getEntity().getContent().close();
            
        	Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
        	startActivity(mainActivity);
        }
    }
	
	/**
	 * Each element must have "phrase", "category_name" and "id". If one is missing, JSONException
	 * stops the loop, but the entries already stored stay saved. Only the Portuguese category
	 * names below are recognised, and anything else is filed under "Action". The phrase is stored
	 * under its type name, so a later phrase of the same type overwrites an earlier one, leaving
	 * one phrase per type. Its id is stored with the phrase text as the key. For example,
	 * {phrase:"Gato", category_name:"Animais", id:7} writes "Animal"="Gato" and "Gato"=7.
	 */
	private void parseResponse (JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            String phrase = json.getString("phrase");
            String category = json.getString("category_name");
            int id = json.getInt("id");
            
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);


            // Default used when category_name matches none of the names checked below.
            String categoryType = "Action";

            if (category.equals("Profissões"))
                categoryType = "Profession";
            else if (category.equals("Objetos"))
            	categoryType = "Object";
            else if (category.equals("Música"))
            	categoryType = "Music";
            else if (category.equals("Animais"))
            	categoryType = "Animal";
            else if (category.equals("Filmes"))
            	categoryType = "Movie";
            
            Log.d("IMIMIC", categoryType + " - " + phrase);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(categoryType, phrase);
            editor.putInt(phrase, id);
            editor.commit();
			editor.apply();
        }				
	}
	
	/**
	 * Runs doRequest in the background. Connection, JSON and I/O failures are only logged, so the
	 * screen stays usable without fresh words. The task always reports true, and no completion
	 * callback reads the result.
	 */
	public class Request extends AsyncTask<Void, Void, Boolean> {

    	protected Boolean doInBackground(final Void ... params) {
    		try {
				doRequest ();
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
    }
	
	/**
	 * After the base teardown, the image drawable is removed from each of the six category
	 * buttons, so the views no longer reference those images.
	 */
	@Override
	public void onDestroy(){
	    super.onDestroy();
		ImageButton button1 = (ImageButton) findViewById(R.id.btnCategory1);
		ImageButton button2 = (ImageButton) findViewById(R.id.btnCategory2);
		ImageButton button3 = (ImageButton) findViewById(R.id.btnCategory3);
		ImageButton button4 = (ImageButton) findViewById(R.id.btnCategory4);
		ImageButton button5 = (ImageButton) findViewById(R.id.btnCategory5);
		ImageButton button6 = (ImageButton) findViewById(R.id.btnCategory6);

		button1.setImageDrawable(null);
		button2.setImageDrawable(null);
		button3.setImageDrawable(null);
		button4.setImageDrawable(null);
		button5.setImageDrawable(null);
		button6.setImageDrawable(null);
	}
}
