package com.zenvetia.mimicados;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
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
		showText(R.id.txtCoins, String.valueOf(sharedPref.getInt("UserCoins", 300)), tf);
		showText(R.id.txtScore, String.valueOf(sharedPref.getInt("UserScore", 0)), tf);

		final ImageButton backButton = (ImageButton) findViewById(R.id.btnBack);
		backButton.setOnTouchListener(new View.OnTouchListener() {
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

	private void showText(int id, String text, Typeface tf) {
		TextView textView = (TextView) findViewById(id);
		textView.setTypeface(tf);
		textView.setText(text);
	}
}
