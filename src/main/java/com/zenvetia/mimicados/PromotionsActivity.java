/*
 * Fetches promotions from the game server, shows them in a list and acts on the one the user taps.
 * onCreate sets up an empty list and starts PromotionRequest, whose background thread calls
 * doPromotionRequest. On an HTTP 200 reply, processResponse parses the JSON "result" array into
 * PromotionsItens, then on the UI thread puts a new PromotionsAdapter in place and hides the
 * progress bar. A tap reports the promotion through PromotionUsedRequest and credits any reward to
 * the coin count. It then opens either a link in the browser or RecordActivity with the
 * promotion's word, and finishes the activity. The coin count and the promotion word ids are kept
 * in one shared preferences file.
 */
package com.zenvetia.mimicados;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionsActivity extends Activity{

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        System.gc();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_promotions);

        ListView listView = (ListView)findViewById(R.id.listView);

        // The list starts empty; loaded promotions reach the screen in a separate adapter that
        // processResponse builds, not through this list.
        final ArrayList<PromotionsItens> itens = new ArrayList<>();

        final PromotionsAdapter adapter = new PromotionsAdapter(this.getApplicationContext(), itens);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The tag is the holder that PromotionsAdapter.getView stores, and its item field
                // is rebound on every getView, so it names the promotion the tapped row currently
                // shows.
                PromotionsAdapter.ItemSupport item = (PromotionsAdapter.ItemSupport) view.getTag();

                //Mandar para o servidor que a promocao foi usada (ao clicar nela)
                PromotionUsedRequest request = new PromotionUsedRequest(item.item.id);
                // Runs in the background, and the rest of the tap does not wait for it; its reply
                // or failure only reaches the log.
                request.execute();

                // updateCoins stores the new total locally and also reports the amount to the
                // server, so a zero reward is skipped here to avoid both.
                if (item.item.reward != 0){

                    updateCoins(item.item.reward);

                }

                // Only the type "link", in any case, opens a browser; every other type, including
                // the "Word" type that processResponse parses, is treated as a word to record,
                // with value holding the phrase.
                if (item.item.type.equalsIgnoreCase("link")){

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.item.value));
                    PromotionsActivity.this.startActivity(browserIntent);

                } else {

                    // The word id is stored with the phrase itself as the key, so a later reader
                    // can find it from the "Word" extra; two promotions with the same phrase
                    // overwrite each other's id.
                    savePromotionWordId(item.item.value, item.item.wordId);

                    Intent videoRecorderActivity = new Intent(getApplicationContext(),RecordActivity.class);
                    videoRecorderActivity.putExtra("Category","Promotion");
                    videoRecorderActivity.putExtra("Word",item.item.value);
                    PromotionsActivity.this.startActivity(videoRecorderActivity);

                }

                // Every tap ends the activity, whichever branch ran, so the list is left after one
                // promotion is chosen.
                PromotionsActivity.this.finish();
            }
        });

        final ImageButton backButton = (ImageButton)findViewById(R.id.btnBack);
        // A touch listener rather than a click listener: ACTION_DOWN shows the pressed image, and
        // ACTION_UP restores it and closes the activity; returning true keeps the later events of
        // the gesture coming here.
        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){

                    backButton.setImageResource(R.drawable.backbutton_pressed);

                }  else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    backButton.setImageResource(R.drawable.backbutton);
                    PromotionsActivity.this.finish();
                }

                backButton.invalidate();

                return true;

            }
        });

        //Carregar itens do servidor
        PromotionRequest request = new PromotionRequest();
        // The progress bar stays visible until processResponse or this task's onPostExecute hides
        // it.
        request.execute();

    }

    /**
     * Uses the same preferences file as updateCoins; apply writes to disk asynchronously, so the
     * call returns at once.
     */
    public void savePromotionWordId(String word, int id){

        SharedPreferences sharedPref = this.getApplicationContext().
                getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(word, id);
        editor.apply();

    }

    /**
     * Errors are only logged and true is always returned, so a failed load hides the progress bar
     * and leaves the list empty.
     */
    public class PromotionRequest extends AsyncTask<Void, Void, Boolean> {

        /**
         * processResponse runs inside this call, on the background thread, and posts its own view
         * changes to the UI thread.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {


            try {

                doPromotionRequest();

            } catch (ClientProtocolException e) {

                e.printStackTrace();
                Log.d("IMIMIC","Error connecting");

            }catch (JSONException e) {

                e.printStackTrace();
                Log.d("IMIMIC","Error json");

            }catch (IOException e) {

                e.printStackTrace();
                Log.d("IMIMIC","Error other");

            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean success) {

            // Runs after a failure or a non-200 reply too, so the spinner never stays up; on
            // success processResponse has already hidden it.
            ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
            progressBar.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * Reports a tapped promotion. The id is captured in the constructor because doInBackground
     * takes no parameters, and with no onPostExecute the outcome only reaches the log.
     */
    public class PromotionUsedRequest extends AsyncTask<Void, Void, Boolean> {

        private int mId;

        public PromotionUsedRequest( int id){

            mId = id;

        }

        @Override
        protected Boolean doInBackground(Void... voids) {


            try {

                doPromotionUsedRequest(mId);

            } catch (ClientProtocolException e) {

                e.printStackTrace();
                Log.d("IMIMIC","Error connecting");

            }catch (JSONException e) {

                e.printStackTrace();
                Log.d("IMIMIC","Error json");

            }catch (IOException e) {

                e.printStackTrace();
                Log.d("IMIMIC","Error other");

            }

            // Always true, whatever happened; nothing reads this result.
            return true;

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.promotions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action; any other item goes to the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds increase to the stored "UserCoins" value, which defaults to 300 when nothing has been
     * saved; for example, a reward of 50 on a fresh install stores 350.
     */
    private void updateCoins(int increase){

        SharedPreferences sharedPref = this.getApplicationContext().
                getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);

        int coins = sharedPref.getInt("UserCoins", 300) + increase;

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("UserCoins", coins);
        editor.apply();
        editor.commit();

        if (increase != 0){

            // The change is passed to GameData.createAmountRequest, not the new total.
            GameData.AmountRequest request = GameData.createAmountRequest(increase);
            request.execute();

        }

    }

    /**
     * Called from doPromotionRequest on the background thread, so parsing happens there and only
     * view work is posted with runOnUiThread. A missing key makes getInt or getString throw
     * JSONException, which drops the whole list; the progress bar is then left to
     * PromotionRequest.onPostExecute.
     */
    private void processResponse(String json) throws IOException, JSONException {

        JSONObject jObject = new JSONObject(json);
        JSONArray result = jObject.getJSONArray("result");

        final ArrayList<PromotionsItens> itens = new ArrayList<>();

        for (int i = 0; i < result.length(); i++){

            JSONObject promotion = result.getJSONObject(i);

            int id = promotion.getInt("id");
            String type = promotion.getString("type");
            int reward = promotion.getInt("reward");
            String bannerURL = promotion.getString("banner_url");

            // Only "Word" promotions (any case) read word_id and word_phrase; any other type keeps
            // wordId 0 and takes value from link_url. For example, type "Word" with word_id 7
            // gives wordId 7 and the phrase as value.
            int wordId = 0;
            String value;

            if (type.equalsIgnoreCase("Word")){

                wordId = promotion.getInt("word_id");
                value = promotion.getString("word_phrase");

            } else {

                value = promotion.getString("link_url");

            }

            PromotionsItens item = new PromotionsItens(id, type, reward, value, bannerURL, wordId);
            itens.add(item);

        }

        // A new adapter over the freshly parsed list replaces the one from onCreate, so no list
        // that a live adapter reads is changed from the background thread.
        final PromotionsAdapter adapter = new PromotionsAdapter(this.getApplicationContext(), itens);

        final Activity activity = this;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
                progressBar.setVisibility(View.INVISIBLE);

                ListView listView = (ListView)findViewById(R.id.listView);

                listView.setAdapter(adapter);

                listView.invalidate();

                // With no promotions, a notice in the app's font is shown, and AdBuddiz is given
                // its publisher key, caches ads and shows one.
                if (itens.size() == 0){

                    Typeface medium = Typeface.createFromAsset(getAssets(), "fonts/Stag Sans-Medium.otf");

                    TextView textView = (TextView)findViewById(R.id.txtNone);
                    textView.setTypeface(medium);
                    textView.setVisibility(View.VISIBLE);
                    int x = GameData.getInstance().RandomValue.nextInt(10);
                    Log.d("IMIMIC", String.valueOf(x));

                    // inicia o adbuddiz
                    AdBuddiz.setPublisherKey("YOUR_ADBUDDIZ_PUBLISHER_KEY");
                    AdBuddiz.cacheAds(activity);
                    AdBuddiz.showAd(activity);
                }

            }
        });

    }

    /**
     * Sends a GET to the server domain plus "promotions", with the session cookie. A 200 body is
     * read whole and parsed; any other status is logged and its content stream closed. Network and
     * JSON errors propagate to PromotionRequest.
     */
    private void doPromotionRequest() throws JSONException, ClientProtocolException,IOException{

        HttpClient httpclient = new DefaultHttpClient();

        HttpGet httpget = new HttpGet(GameData.getInstance().getServerDomain() + "promotions");

        httpget.setHeader("content-type", "application/json");
        httpget.setHeader("Cookie", "sessionid=" + GameData.getInstance().getServerSession());

        //Send the request
        HttpResponse httpResponse = httpclient.execute(httpget);

        StatusLine sl = httpResponse.getStatusLine();
        if (sl.getStatusCode() == HttpStatus.SC_OK) {

            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            httpResponse.getEntity().writeTo(ostream);
            // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
            String responseString = ostream.toString();

            // Parsing comes before the log line, so a JSONException skips logging the body.
            processResponse(responseString);
            Log.d("IMIMIC", responseString);


        }else{

            //Closes the connection.
            Log.d("IMIMIC", sl.toString());
            // Closing the content stream releases the connection without reading the error body.
            HttpEntity responseEntity = httpResponse.getEntity();
            responseEntity.getContent().close();


        }

    }

    /**
     * Posts {"promotion_id": id} to "promotions" with a locale query: pt_BR for any Portuguese
     * default language, en_US otherwise. For example, id 12 on a Portuguese device sends
     * {"promotion_id":12} to promotions?locale=pt_BR. The reply body is only logged.
     */
    private void doPromotionUsedRequest(int id) throws JSONException, ClientProtocolException,IOException{

        JSONObject json = new JSONObject();

        json.put("promotion_id", id);

        String lang;

        if (Locale.getDefault().getLanguage().equals("pt")){

            lang = "pt_BR";

        } else {

            lang = "en_US";

        }

        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost(GameData.getInstance().getServerDomain() + "promotions?locale=" + lang);

        httpPost.setHeader("content-type", "application/json");
        httpPost.setHeader("Cookie", "sessionid=" + GameData.getInstance().getServerSession());

        httpPost.setEntity(new StringEntity(json.toString()));

        //Send the request
        HttpResponse httpResponse = httpclient.execute(httpPost);

        StatusLine sl = httpResponse.getStatusLine();
        if (sl.getStatusCode() == HttpStatus.SC_OK) {

            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            httpResponse.getEntity().writeTo(ostream);
            String responseString = ostream.toString();

            Log.d("IMIMIC", responseString);

        }else{

            //Closes the connection.
            Log.d("IMIMIC", sl.toString());
            HttpEntity responseEntity = httpResponse.getEntity();
            responseEntity.getContent().close();


        }

    }

}
