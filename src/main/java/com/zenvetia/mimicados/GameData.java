/*
 * Holds one process-wide GameData object that the activities reach through getInstance: the server
 * address, the session and player id set at sign-in, the customization list, and the pending coin
 * purchase. MainActivity calls setSession and then loadCustomizations, and only after that do the
 * screens read the list or send requests. Those requests are the AsyncTask subclasses at the end,
 * which read the session from the singleton when they run. A purchase starts in purchaseItem and
 * ends when the activity forwards its onActivityResult to handleActivityResult, which reports to
 * the callback stored earlier.
 */
package com.zenvetia.mimicados;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import billing.BillingActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data shared by every screen: the server's address, the session and id of the signed-in player,
 * the video customizations sold by the server, and the coin store.
 */
public class GameData {

	/**
	 * Implemented by store screens; onPurchasedResult receives the amount given to purchaseItem,
	 * whether or not the purchase succeeded.
	 */
	public interface GooglePlayConnectionCallBack {
		void onConnectionFinished(boolean succeded);
		void onPurchasedResult(boolean succeded, int amount_purchased);
	}

	/**
	 * A video customization item; image is the overlay drawn over the video.
	 */
	public static class Customization {
		public int id;
		public String url;
		public int value;
		/**
		 * Taken from the server's "bought" flag when the list loads.
		 */
		public boolean bought;
		/**
		 * Null when the item's picture could not be decoded.
		 */
		public Bitmap image;
	}

	/**
	 * Created lazily by getInstance; there is no locking, so the first call is expected on the
	 * main thread.
	 */
	private static GameData mInstance = null;

	public Random RandomValue = new Random();

	/**
	 * Empty until setSession; requests sent before then carry an empty sessionid cookie.
	 */
	private String mServerSession = "";
	private int mID = 0;
	private ArrayList<Customization> mCustomizations = new ArrayList<Customization>();
	private GooglePlayConnectionCallBack mCallBack = null;
	/**
	 * Set by purchaseItem and reported back by handleActivityResult; a second purchase started
	 * before the first answers overwrites it.
	 */
	private int mAmountPurchasing = 0;

	public static GameData getInstance() {
		if (mInstance == null)
			mInstance = new GameData();
		return mInstance;
	}

	public String getServerDomain() {
		// Paths such as "items" are appended to this value with no separator, so the resource must
		// end where a path can follow.
		return MyApplication.mInstance.getString(R.string.server_domain);
	}

	public String getServerSession() {
		return mServerSession;
	}

	public int getID() {
		return mID;
	}

	/**
	 * Keeps the session given by the sign-in; UpdateService reads it from the preferences.
	 */
	public void setSession(String session, int id) {
		mServerSession = session;
		mID = id;

		// Only the session is written to the preferences; the id stays in memory and is 0 after a
		// process restart until the next sign-in.
		SharedPreferences sharedPref = MyApplication.mInstance.getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("ServerSession", session);
		// commit writes synchronously, so the session is on disk before this method returns.
		editor.commit();
	}

	public ArrayList<Customization> getCustomizations() {
		return mCustomizations;
	}

	public Customization getCustomizationByID(int id) {
		// Linear search; with duplicate ids the first match wins, and null comes back when no item
		// has the id.
		for (Customization customization : mCustomizations) {
			if (customization.id == id)
				return customization;
		}
		return null;
	}

	public Bitmap getCustomizationBitmap(Customization customization) {
		return customization.image;
	}

	/**
	 * Loads the server's customization items with their images. Runs on a background thread.
	 */
	public void loadCustomizations() throws JSONException, ClientProtocolException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(getServerDomain() + "items");
		httpGet.setHeader("Cookie", "sessionid=" + mServerSession);

		HttpResponse response = httpclient.execute(httpGet);
		// On any status other than 200 the body is closed and the previous list is kept.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			Log.d("IMIMIC", response.getStatusLine().toString());
			response.getEntity().getContent().close();
			return;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.getEntity().writeTo(out);
		// Expects a body shaped like {"result":[{"id":..,"url":..,"value":..,"bought":..}, ...]};
		// a missing key throws JSONException to the caller.
		JSONArray items = new JSONObject(out.toString()).getJSONArray("result");

		ArrayList<Customization> customizations = new ArrayList<Customization>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			Customization customization = new Customization();
			customization.id = item.getInt("id");
			customization.url = item.getString("url");
			customization.value = item.getInt("value");
			customization.bought = item.getBoolean("bought");

			// Each picture is fetched one after another, without the session cookie, so loading
			// time grows with the number of items.
			HttpResponse image = new DefaultHttpClient().execute(new HttpGet(customization.url));
			customization.image = BitmapFactory.decodeStream(image.getEntity().getContent());
			customizations.add(customization);
		}
		// The new list replaces the old one only after every item has loaded; an exception partway
		// leaves the previous list in place.
		mCustomizations = customizations;
	}

	public void setGooglePlayCallBack(GooglePlayConnectionCallBack callBack) {
		mCallBack = callBack;
	}

	/**
	 * Reports success to the callback at once without any connection, and keeps the callback for
	 * handleActivityResult.
	 */
	public void startConnectionToGooglePlay(Context context, GooglePlayConnectionCallBack callBack) {
		mCallBack = callBack;
		callBack.onConnectionFinished(true);
	}

	/**
	 * Opens the store's purchase of sku; its answer comes back to the activity's onActivityResult
	 * with request code 10001, which hands it to handleActivityResult.
	 */
	public void purchaseItem(Activity activity, String sku, int amount) throws InterruptedException, ExecutionException {
		mAmountPurchasing = amount;
		// The request code 10001 must match the check in handleActivityResult, or the result is
		// dropped.
		activity.startActivityForResult(BillingActivity.getBuyIntent(activity, sku), 10001);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes, or arriving with no callback set, are ignored; any
		// result code other than RESULT_OK reports false.
		if (requestCode == 10001 && mCallBack != null)
			mCallBack.onPurchasedResult(resultCode == Activity.RESULT_OK, mAmountPurchasing);
	}

	public static AmountRequest createAmountRequest(int amount) {
		return new AmountRequest(amount);
	}

	public static PurchaseCoinsRequest createPurchaseRequest(int amount) {
		return new PurchaseCoinsRequest(amount);
	}

	public static BuyRequest createBuyRequest(int itemId) {
		return new BuyRequest(itemId);
	}

	/**
	 * Posts {key: value} to the server's path with the session cookie; failures are only logged.
	 */
	public static class PostRequest extends AsyncTask<Void, Void, Boolean> {

		private String mPath;
		private JSONObject mJson = new JSONObject();

		/**
		 * The key and value become a one-field JSON body; a JSONException from put is only
		 * printed, leaving an empty body.
		 */
		PostRequest(String path, String key, int value) {
			mPath = path;
			try {
				mJson.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(getInstance().getServerDomain() + mPath);
				httpPost.setHeader("content-type", "application/json");
				httpPost.setHeader("Cookie", "sessionid=" + getInstance().getServerSession());
				httpPost.setEntity(new StringEntity(mJson.toString()));

				HttpResponse response = httpclient.execute(httpPost);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The body is always read in full and logged, whatever the status.
				response.getEntity().writeTo(out);
				Log.d("IMIMIC", response.getStatusLine() + " " + out.toString());
				// True only for status 200; any other status gives false, while network errors are
				// caught below and also give false.
				return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("IMIMIC", "Error connecting");
				return false;
			}
		}
	}

	/**
	 * Adds amount (negative to charge) to the player's coins on the server.
	 */
	public static class AmountRequest extends PostRequest {
		AmountRequest(int amount) {
			// For example, createAmountRequest(-50) posts {"amount":-50} to the domain followed by
			// "coins".
			super("coins", "amount", amount);
		}
	}

	/**
	 * Records a coin purchase on the server.
	 */
	public static class PurchaseCoinsRequest extends PostRequest {
		PurchaseCoinsRequest(int amount) {
			super("purchases", "amount", amount);
		}
	}

	/**
	 * Records a bought customization item on the server.
	 */
	public static class BuyRequest extends PostRequest {
		BuyRequest(int itemId) {
			// Posts {"item_id":id} to the same "items" path that loadCustomizations reads with
			// GET.
			super("items", "item_id", itemId);
		}
	}
}
