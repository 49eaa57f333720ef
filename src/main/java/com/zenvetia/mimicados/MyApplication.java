/*
 * Keeps process-wide state and polls the server's status endpoint in the background.
 * startUpdateRequest runs one poll at once and, on its first call, schedules a poll every 15
 * seconds and starts UpdateService. Each successful poll copies coins, score and the challenge
 * flag into public fields and the shared preferences file, which MainMenuActivity reads each
 * second. mHasStarted and mConnectionClosed tell MainMenuActivity.onResume whether to stay on the
 * menu, and a challenge notification is posted when challenges exist while the app is in the
 * background.
 */
package com.zenvetia.mimicados;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {
	
		/**
		 * Set in onCreate, so other classes reach this object through the static field once the
		 * process has started.
		 */
		public static MyApplication mInstance = null;
		
		/**
		 * These public fields are written by UpdateRequest on a background thread and read by
		 * activities on the UI thread.
		 */
		public boolean mConnectionClosed = false;
		public boolean mHasStarted = false;
		public boolean mHasSendNotificationMessageYet = false;
	    public int mCoins = 0;
	    public int mScore = 0;
	    public boolean mHasChallenge = false;	    
	    
	    public Timer mTimer = null;
	     
		@Override
	    public void onCreate() 
	    {
			
	    	super.onCreate();
	        
	        Log.d("IMIMIC", "INICIADO");
	    	mInstance = this;
	        mHasStarted = false;
	    }
	    
	    @Override 
	    public void onTerminate(){
	    	Log.d("IMIMIC", "FINALIZADO");
	    }
	    
	    /**
	     * Later calls only run one extra poll and reset the two flags; the schedule and the
	     * service start once because mTimer is never cleared.
	     */
	    public void startUpdateRequest(){
	    	UpdateRequest request = new UpdateRequest();
	    	request.execute();
	    	
	    	mConnectionClosed = false;
	    	mHasSendNotificationMessageYet = false;
	    	
	    	if (mTimer == null){
	    		mTimer = new Timer();
	        	// First scheduled poll 15000 ms after this call, then one every 15000 ms.
	        	mTimer.scheduleAtFixedRate(new OnTimedOut(), 15000, 15000);
	        	
	        	Intent intent = new Intent(this, UpdateService.class);
	        	startService(intent);
	    	}
	    }
	    
	    /**
	     * Posts with id 0, so a newer notification replaces an older one; FLAG_AUTO_CANCEL removes
	     * it when tapped, and tapping opens MainActivity.
	     */
	    private void sendNotification(){
	    	
	    	NotificationManager NM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
	    	 
	        Notification notify = new Notification(R.drawable.ic_hand,     
	        		"Mimicados", System.currentTimeMillis()); 

	        Intent notificationIntent = new Intent(this, MainActivity.class);
	        PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0); 
	            
	        notify.setLatestEventInfo(getApplicationContext(), "Mimicados", 
	        						getResources().getString(R.string.new_challenges), pending);
	       
	        notify.flags |= Notification.FLAG_AUTO_CANCEL;
	        
	        NM.notify(0, notify); 	        
	    }
	    
	    /**
	     * Returns true only if a running process whose name equals the package name has foreground
	     * importance; a null process list counts as background.
	     */
	    private boolean isAppOnForeground(Context context) {
	        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	        if (appProcesses == null) {
	            return false;
	        }
	        
	        final String packageName = context.getPackageName();
	        
	        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
	                    return true;
	        	}
	        }
	        return false;
	    }
	    
	    /**
	     * Fetches status with the session cookie from GameData and expects a body whose result
	     * object holds coins, score and has_challenges; a missing key makes the JSON getters
	     * throw, which UpdateRequest turns into a closed connection.
	     */
	    private void doUpdateRequest() throws JSONException, ClientProtocolException, IOException{
	    	
	       	HttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(GameData.getInstance().getServerDomain()+"status");
			request.setHeader("Cookie", "sessionid="+GameData.getInstance().getServerSession());
			
			HttpResponse response = httpclient.execute(request);
			
        	StatusLine statusLine = response.getStatusLine();
        	
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
            	
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                String responseString = out.toString();
                
                Log.d("IMIMIC", responseString);
                
                JSONObject result_json = new JSONObject(responseString);
                
                JSONObject profile = result_json.getJSONObject("result");				
                
                mCoins = profile.getInt("coins");				
				mScore = profile.getInt("score");				
				mHasChallenge = profile.getBoolean("has_challenges");  

				Context context = getApplicationContext();		
				SharedPreferences sharedPref = context.getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
				
		        //update shared preferences
		        SharedPreferences.Editor editor = sharedPref.edit();
		        editor.putInt("UserCoins", mCoins);
		        editor.putInt("UserScore", mScore);
		        editor.apply();
		        editor.commit();    	
		        
		        // Marks the first successful poll, which MainMenuActivity.onResume requires before
		        // staying on the menu.
		        mHasStarted = true;
		        
		        // With challenges pending and no notification sent yet, a background poll posts
		        // one and marks the connection closed; once a notification has been sent, any
		        // background poll marks it closed. While the app is in the foreground neither
		        // branch closes it.
		        if (!mHasSendNotificationMessageYet){
		        	if (mHasChallenge){
		        		if (!isAppOnForeground(getApplicationContext())){					 					
		        			sendNotification();
		        			mHasSendNotificationMessageYet = true;
		        			mConnectionClosed = true;
		        		}
		        	}
		        } else {	
		        	if (!isAppOnForeground(getApplicationContext())){
		        		mConnectionClosed = true;
		        		Log.d("MIMIC","Connection Closed");
		        	}
		        }
            } else {            	
            	// A non-OK status releases the response body and marks the connection closed.
            	Log.d("IMIMIC", statusLine.toString());
            	HttpEntity entity = response.getEntity();
            	entity.getContent().close();
            	mConnectionClosed = true;
            }
            httpclient.getConnectionManager().shutdown();
	    }
	    
	    /**
	     * Runs on the Timer thread and starts a fresh UpdateRequest each tick, since an AsyncTask
	     * instance runs only once.
	     */
	    class OnTimedOut extends TimerTask{
			
			@Override
			public void run() {	
				UpdateRequest request = new UpdateRequest();
				request.execute();			
			}		
		}
	    
	    /**
	     * Runs doUpdateRequest off the UI thread; any of its three exception types sets
	     * mConnectionClosed, and the returned value is always true.
	     */
	    public class UpdateRequest extends AsyncTask<Void, Void, Boolean>{

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					doUpdateRequest();
				} catch (ClientProtocolException e) {					
					e.printStackTrace();
					Log.d("IMIMIC", "Error connecting");
					mConnectionClosed = true;
				} catch (JSONException e) {					
					mConnectionClosed = true;
					e.printStackTrace();
					Log.d("IMIMIC", "Error json");
				} catch (IOException e) {					
					e.printStackTrace();
					Log.d("IMIMIC", "Error other");
					mConnectionClosed = true;
				}

				return true;
			}

		}


}
