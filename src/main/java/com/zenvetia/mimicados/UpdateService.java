/*
 * Background service that polls the game server's status endpoint and posts a notification about
 * new challenges when the server reports some and the app is not in the foreground. onCreate loads
 * the session id from shared preferences and sets the running flag. onStartCommand starts a worker
 * thread that sleeps, calls doUpdateRequest, and repeats until onDestroy clears the flag or the
 * iteration cap is hit. doUpdateRequest sends the session as a cookie, parses the JSON reply, and
 * asks isAppOnForeground whether sendNotification should run.
 */
package com.zenvetia.mimicados;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {
	private static final String TAG = "IMIMIC";
	/**
	 * Volatile because the worker thread reads it while onDestroy clears it on the main thread.
	 * Clearing it ends the loop after the current sleep and request.
	 */
	private volatile boolean isRunning = false;
	/**
	 * Starts empty, so onCreate always reads the stored session. It is then sent as the sessionid
	 * cookie on every status request.
	 */
	private String mSession = "";

	@Override
	public void onCreate() {
		Log.i(TAG, "Service onCreate");
		if(mSession == null || mSession.equals("")) {
			SharedPreferences sharedPref = MyApplication.mInstance.getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings",Context.MODE_PRIVATE);
			// Falls back to a fixed value when no session has been stored yet.
			mSession = sharedPref.getString("ServerSession", "Teste");
		}
		
		Log.d(TAG,"Reading ServerSession");
		isRunning = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Service onStartCommand");

		// Polls the server for new challenges every 12 hours
		new Thread(new Runnable() {
			@Override
			public void run() {
				int iter = 0;
				// The cap bounds the loop at 10000 cycles, about 13.7 years at 12 hours each,
				// after which the thread stops the service.
				while (isRunning && iter < 10000) {
					try {
						// An interrupt only cuts the wait short; the catch logs it and the request
						// still runs in this cycle.
						Thread.sleep(43200000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					try {
						// Each failure type is logged and swallowed, so one failed poll does not
						// end the loop.
						doUpdateRequest();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						Log.d(TAG, "Error connecting");
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG, "Error json");
					} catch (IOException e) {
						e.printStackTrace();
						Log.d(TAG, "Error other");
					}

					++iter;
				}
				stopSelf();
			}
		}).start();
		
		// START_STICKY asks the system to recreate the service after it is killed. Each
		// onStartCommand call starts its own polling thread.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "Service onBind");
		// Returns null, so clients cannot bind to this service.
		return null;
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		Log.i(TAG, "Service onDestroy");
	}

	private void sendNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Uses the legacy Notification constructor and setLatestEventInfo; tapping the
		// notification opens MainActivity.
		Notification notify = new Notification(R.drawable.ic_hand, "Mimicados", System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, MainActivity.class);

		PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

		notify.setLatestEventInfo(getApplicationContext(), "Mimicados", getResources().getString(R.string.new_challenges), pending);
		// Auto-cancel removes the notification once it is tapped.
		notify.flags |= Notification.FLAG_AUTO_CANCEL;

		// The fixed id 0 makes each new notification replace the previous one instead of stacking.
		notificationManager.notify(0, notify);
	}
	
	/**
	 * Returns true only when a running process named after this package has foreground importance.
	 * A null process list counts as background.
	 */
	private boolean isAppOnForeground(Context context) {
		boolean ret = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
            	ret = true;
            	break;
            }
        }
        return ret;
    }
	
	private void doUpdateRequest() throws JSONException, ClientProtocolException, IOException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet request = new HttpGet(GameData.getInstance().getServerDomain() + "status");

        // The stored session goes out as the sessionid cookie, so the request carries the player's
        // session.
        request.setHeader("Cookie", "sessionid="+mSession);
        Log.d(TAG,"Sending session cookie");

        HttpResponse response = httpclient.execute(request);
		
		StatusLine statusLine = response.getStatusLine();
		if(statusLine.getStatusCode() == HttpStatus.SC_OK){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            // The whole body is buffered in memory and decoded with the platform default charset.
            String responseString = out.toString();

            Log.d(TAG,responseString);
            
			JSONObject jObject = new JSONObject(responseString);
			// Expects a body like {"result":{"has_challenges":true}}. A missing key throws
			// JSONException, which the polling loop logs.
			boolean hasChallenge = jObject.getJSONObject("result").getBoolean("has_challenges");
			// Notifies only when challenges exist and the app is not in the foreground.
			if(hasChallenge && !isAppOnForeground(getApplicationContext())){				
				sendNotification();
			} else if(	!isAppOnForeground(getApplicationContext())) {
				Log.d("MIMIC","Connection Closed");
			}
		} 
		else {
            Log.d(TAG,statusLine.toString());
			//Closes the connection.
			response.getEntity().getContent().close();
		}
		// Releases the client's connections, since a new client is built on every poll.
		httpclient.getConnectionManager().shutdown();
	}
}
