package com.zenvetia.mimicados;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The game's credits.
 */
public class CreditsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credits);

		TextView credits = (TextView) findViewById(R.id.txtCredits);
		credits.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Stag Sans-Medium.otf"));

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
}
