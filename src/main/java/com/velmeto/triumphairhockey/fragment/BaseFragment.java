package com.velmeto.triumphairhockey.fragment;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.velmeto.triumphairhockey.R;

/**
 * Base of the app's screens.
 */
public class BaseFragment extends Fragment {

	/**
	 * Tints an overlay button with the pressed shade while it is pressed and clears it on up or
	 * cancel. It returns false, so the click listener still fires.
	 */
	protected final View.OnTouchListener mOverlayTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundColor(getResources().getColor(R.color.fifty_transparent_black));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundColor(getResources().getColor(R.color.full_transparent));
				break;
			}
			return false;
		}
	};
}
