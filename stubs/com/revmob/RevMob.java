package com.revmob;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the RevMob ad service: no ads are fetched or shown, each call is only logged.
 */
public class RevMob {

	public static RevMob start(Activity activity) {
		Log.d("RevMob", "start " + activity.getClass().getSimpleName());
		return new RevMob();
	}

	public void showBanner(Activity activity) {
		Log.d("RevMob", "banner on " + activity.getClass().getSimpleName());
	}

	public void showFullscreen(Activity activity) {
		Log.d("RevMob", "fullscreen on " + activity.getClass().getSimpleName());
	}
}
