package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the AdBuddiz ad service: no ads are fetched or shown, each call is only logged.
 */
public class AdBuddiz {

	public static void setPublisherKey(String key) {
		Log.d("AdBuddiz", "publisher key set");
	}

	public static void cacheAds(Activity activity) {
		Log.d("AdBuddiz", "cache on " + activity.getClass().getSimpleName());
	}

	public static void showAd(Activity activity) {
		Log.d("AdBuddiz", "ad on " + activity.getClass().getSimpleName());
	}
}
