/*
 * Shows the name, coins and score stored in the shared settings preferences, each in the medium
 * font, with the back button finishing the screen.
 */
package com.zenvetia.mimicados;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

/**
 * The player's name, coins and score as the app stores them.
 */
public class ProfileActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.zenvetia.imimic.settings", Context.MODE_PRIVATE);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Stag Sans-Medium.otf");

		showText(R.id.txtName, sharedPref.getString("UserName", ""), tf);
		// 300 coins and a score of 0 are shown when nothing has been stored yet; RecordActivity
		// uses the same 300 default for coins.
		showText(R.id.txtCoins, String.valueOf(sharedPref.getInt("UserCoins", 300)), tf);
		showText(R.id.txtScore, String.valueOf(sharedPref.getInt("UserScore", 0)), tf);

		findViewById(R.id.btnBack).setOnTouchListener(new BackButtonTouchListener(this));
	}

	/**
	 * Looks up a TextView by id and sets its font and text; the id must name a TextView in this
	 * layout.
	 */
	private void showText(int id, String text, Typeface tf) {
		TextView textView = (TextView) findViewById(id);
		textView.setTypeface(tf);
		textView.setText(text);
	}
}
