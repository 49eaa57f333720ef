/*
 * Shows a global or friends ranking fetched from the game server. onCreate starts a global load.
 * The Global and Friend buttons each switch the header image, show the progress bar, put an empty
 * list on screen and start the matching task. Each task fills its own fresh list on a background
 * thread, through doGlobalRankingRequest or doFriendRankingRequest and then parseRankingResponse.
 * In onPostExecute it installs that list only if mItems is still the list that was current when
 * the task was created, so a reply from a load the user has since replaced is dropped.
 */
package com.zenvetia.mimicados;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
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

public class RankingActivity extends Activity {

    /**
     * Replaced on the UI thread only: by each button with an empty list, and by each onPostExecute
     * with the list its own load filled, unless a button has replaced the list since that load
     * started.
     */
    private ArrayList<PartyFriendListItem> mItems;
    /**
     * Loaded once in onCreate and passed to the adapters built by onCreate, the buttons and the
     * friends task.
     */
    private Typeface mTypeFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        System.gc();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);

        ListView listView = (ListView)findViewById(R.id.listView);
        mItems = new ArrayList<PartyFriendListItem>();

        mTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Stag Sans-Medium.otf");

        final PartyFriendAdapter adapter = new PartyFriendAdapter(this, mTypeFace, this.getApplicationContext(), mItems);

        listView.setAdapter(adapter);

        final ImageView header = (ImageView)findViewById(R.id.imgRankingType);

        final ImageButton btnBack = (ImageButton)findViewById(R.id.btnBack);

        btnBack.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // botão de voltar para o activity anterior
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){

                    btnBack.setImageResource(R.drawable.backbutton_pressed);

                }  else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    btnBack.setImageResource(R.drawable.backbutton);
                    // The activity closes on the finger lifting, after the normal image has been
                    // restored.
                    RankingActivity.this.finish();

                }

                btnBack.invalidate();

                return true;

            }

        });

        final Activity activity = this;

        ImageButton btnGlobal = (ImageButton)findViewById(R.id.btnGlobal);

        btnGlobal.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);

                header.setImageResource(R.drawable.rankingglobal);
                header.invalidate();

                // A new list rather than clearing the old one: the new identity is what makes
                // older tasks see that their mShown differs, so they drop their results.
                RankingActivity.this.mItems = new ArrayList<PartyFriendListItem>();
                ListView listView = (ListView)findViewById(R.id.listView);

                PartyFriendAdapter adapter = new PartyFriendAdapter(activity, mTypeFace, RankingActivity.this.getApplicationContext(), RankingActivity.this.mItems);

                listView.setAdapter(adapter);
                listView.invalidate();

                // Earlier tasks are not cancelled; they run to the end and are only ignored in
                // onPostExecute.
                GlobalRankingRequest request = new GlobalRankingRequest(activity);
                request.execute();

            }
        });

        ImageButton btnFriend = (ImageButton)findViewById(R.id.btnFriend);

        btnFriend.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                header.setImageResource(R.drawable.rankingfriends);
                header.invalidate();

                RankingActivity.this.mItems = new ArrayList<PartyFriendListItem>();
                ListView listView = (ListView)findViewById(R.id.listView);
                PartyFriendAdapter adapter = new PartyFriendAdapter(activity, mTypeFace, RankingActivity.this.getApplicationContext(), RankingActivity.this.mItems);
                listView.setAdapter(adapter);
                listView.invalidate();

                FriendRankingRequest request = new FriendRankingRequest(activity);
                request.execute();

            }
        });

        // The first load is global, and its mShown is the list created above.
        GlobalRankingRequest request = new GlobalRankingRequest(activity);
        request.execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.ranking, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_settings) {return true; }
        return super.onOptionsItemSelected(item);

    }

    public class GlobalRankingRequest extends AsyncTask<Void, Void, Boolean> {

        Activity mOwner;
        /**
         * Field initializers run when the task is constructed on the UI thread, so this holds the
         * list on screen at that moment.
         */
        ArrayList<PartyFriendListItem> mShown = mItems;
        /**
         * Written only by doInBackground and read only afterward in onPostExecute, so the UI never
         * shows it half-filled.
         */
        ArrayList<PartyFriendListItem> mLoaded = new ArrayList<PartyFriendListItem>();

        public GlobalRankingRequest(Activity owner){

            mOwner = owner;

        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {

                doGlobalRankingRequest(mLoaded);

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

            // Errors are only logged. onPostExecute then installs whatever was parsed: an empty
            // list after a connection failure, or the entries read before a missing key stopped
            // parsing.
            return true;

        }

        @Override
        protected void onPostExecute(Boolean success) {

            // For example, Global is pressed and then Friend before the global reply arrives;
            // Friend's click replaces mItems, so this task returns here, leaving the list and the
            // progress bar to the friends load.
            if (mShown != RankingActivity.this.mItems) { return; }
            RankingActivity.this.mItems = mLoaded;
            ListView listView = (ListView)findViewById(R.id.listView);

            ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
            progressBar.setVisibility(View.INVISIBLE);

            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Stag Sans-Medium.otf");

            PartyFriendAdapter adapter = new PartyFriendAdapter(mOwner, tf, RankingActivity.this.getApplicationContext(), RankingActivity.this.mItems);
            listView.setAdapter(adapter);
            listView.invalidate();

        }

    }

    public class FriendRankingRequest extends AsyncTask<Void, Void, Boolean> {

        Activity mOwner;
        ArrayList<PartyFriendListItem> mShown = mItems;
        ArrayList<PartyFriendListItem> mLoaded = new ArrayList<PartyFriendListItem>();

        public FriendRankingRequest(Activity owner){

            mOwner = owner;

        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {

                doFriendRankingRequest(mLoaded);

            } catch (ClientProtocolException e) {

                e.printStackTrace();
                Log.d("IMIMIC","Error connecting");

                // Unlike the global load, any failure here closes the activity; onPostExecute
                // still runs afterward.
                RankingActivity.this.finish();

            }catch (JSONException e) {

                e.printStackTrace();
                Log.d("IMIMIC","Error json");

                RankingActivity.this.finish();

            }catch (IOException e) {

                e.printStackTrace();
                Log.d("IMIMIC","Error other");

                RankingActivity.this.finish();

            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean success) {

            // Same staleness check as the global task: only the load started for the list still on
            // screen may replace it.
            if (mShown != RankingActivity.this.mItems) { return; }
            RankingActivity.this.mItems = mLoaded;
            ListView listView = (ListView)findViewById(R.id.listView);

            ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
            progressBar.setVisibility(View.INVISIBLE);

            PartyFriendAdapter adapter = new PartyFriendAdapter(mOwner, mTypeFace, RankingActivity.this.getApplicationContext(), RankingActivity.this.mItems);
            listView.setAdapter(adapter);
            listView.invalidate();

        }

    }

    /**
     * Sends a GET to the server domain plus "ranking", with no-cache and the session cookie. On
     * 200, the "result" array is parsed into items; any other status is logged and its content
     * stream closed. The connection manager is shut down after either branch.
     */
    private void doGlobalRankingRequest(ArrayList<PartyFriendListItem> items) throws JSONException, ClientProtocolException,IOException{

        HttpClient httpclient = new DefaultHttpClient();

        HttpGet httpGet = new HttpGet(
                GameData.getInstance().getServerDomain() + "ranking");

        httpGet.setHeader("content-type", "application/json");
        httpGet.setHeader("Cache-Control","no-cache");
        httpGet.setHeader("Cookie", "sessionid=" + GameData.getInstance().getServerSession());

        //Send the request
        HttpResponse httpResponse = httpclient.execute(httpGet);

        StatusLine sl = httpResponse.getStatusLine();
        if (sl.getStatusCode() == HttpStatus.SC_OK) {

            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            httpResponse.getEntity().writeTo(ostream);
            String responseString = ostream.toString();

            Log.d("IMIMIC",responseString);

            JSONObject jObject = new JSONObject(responseString);
            JSONArray ranking = jObject.getJSONArray("result");

            parseRankingResponse(ranking, items);

        }else{

            //Closes the connection.
            Log.d("IMIMIC", sl.toString());
            HttpEntity responseEntity = httpResponse.getEntity();
            responseEntity.getContent().close();


        }

        httpclient.getConnectionManager().shutdown();

    }

    private void doFriendRankingRequest(ArrayList<PartyFriendListItem> items) throws JSONException, ClientProtocolException,IOException{

        HttpClient httpclient = new DefaultHttpClient();

        // Differs from the global request only in the "friends" query parameter.
        HttpGet httpGet = new HttpGet(
                GameData.getInstance().getServerDomain() + "ranking?friends");

        httpGet.setHeader("content-type", "application/json");
        httpGet.setHeader("Cache-Control","no-cache");
        httpGet.setHeader("Cookie", "sessionid=" + GameData.getInstance().getServerSession());

        //Send the request
        HttpResponse httpResponse = httpclient.execute(httpGet);

        StatusLine sl = httpResponse.getStatusLine();
        if (sl.getStatusCode() == HttpStatus.SC_OK) {

            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            httpResponse.getEntity().writeTo(ostream);
            String responseString = ostream.toString();

            Log.d("IMIMIC",responseString);

            JSONObject jObject = new JSONObject(responseString);
            JSONArray ranking = jObject.getJSONArray("result");

            parseRankingResponse(ranking, items);

        }else{

            //Closes the connection.
            Log.d("IMIMIC", sl.toString());
            HttpEntity responseEntity = httpResponse.getEntity();
            responseEntity.getContent().close();


        }

        httpclient.getConnectionManager().shutdown();

    }

    /**
     * Fills the fresh list of the load that asked for it, so a response fully replaces the
     * previous ranking.
     */
    private void parseRankingResponse(JSONArray ranking, ArrayList<PartyFriendListItem> items) throws JSONException{

        // Appends to the list passed in, which each task creates fresh; an exception on one entry
        // keeps the entries added before it.
        for (int i = 0; i < ranking.length(); i++){

            JSONObject rankItem = ranking.getJSONObject(i);

            String facebookId = rankItem.getString("facebook_id");
            String name = rankItem.getString("name");
            int score = rankItem.getInt("score");

            // The profile picture URL is built from facebook_id, which is inserted unescaped into
            // the path.
            String imageURL = "https://graph.facebook.com/" + facebookId + "/picture?type=normal";

            // Keeps at most the first two space-separated words: "first second third" becomes
            // "first second", and a single word stays as it is.
            String[] parts = name.split(" ");

            String partyName = parts[0];
            if (parts.length > 1){ partyName=partyName.concat(" " + parts[1]); }

            // Every entry gets the same true flag, along with the shortened name, picture URL and
            // score from the reply.
            PartyFriendListItem item = new PartyFriendListItem(partyName, true , imageURL, score);

            items.add(item);

        }

    }

    @Override
    public void onDestroy(){

        super.onDestroy();

        // Clears the back button's drawable after teardown so the view no longer holds the image.
        ImageButton btnBack = (ImageButton)findViewById(R.id.btnBack);
        btnBack.setImageDrawable(null);

    }

}
