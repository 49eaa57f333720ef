/*
 * Swaps an image button's picture between its pressed and normal drawables as a touch goes down
 * and up, and finishes the activity it was built with on release, which is how the screens here
 * close from their back button.
 */
package com.zenvetia.mimicados;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * A screen's back button: the pressed image while touched, and the screen closes on release.
 */
public class BackButtonTouchListener implements View.OnTouchListener {

	private Activity mActivity;

	public BackButtonTouchListener(Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The cast means this listener may only be set on an ImageButton; any other view throws
		// ClassCastException on the first touch.
		ImageButton backButton = (ImageButton) v;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			backButton.setImageResource(R.drawable.backbutton_pressed);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			backButton.setImageResource(R.drawable.backbutton);
			mActivity.finish();
		}
		backButton.invalidate();
		// Returning true consumes every touch event, so the view's own click handling never sees
		// them.
		return true;
	}
}
