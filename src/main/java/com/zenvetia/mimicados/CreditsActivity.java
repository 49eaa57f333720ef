/*
 * Shows the credits text in the medium font loaded from assets, with the shared back-button
 * listener finishing the screen.
 */
package com.zenvetia.mimicados;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

/**
 * The game's credits.
 */
public class CreditsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before the findViewById lookups below, which would otherwise
		// return null.
		setContentView(R.layout.activity_credits);

		TextView credits = (TextView) findViewById(R.id.txtCredits);
		credits.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Stag Sans-Medium.otf"));

		findViewById(R.id.btnBack).setOnTouchListener(new BackButtonTouchListener(this));
	}
}
