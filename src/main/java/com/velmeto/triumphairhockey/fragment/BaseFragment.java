package com.velmeto.triumphairhockey.fragment;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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

	/**
	 * The screen's view, inflated once and kept across view recreation. A kept view is detached
	 * from its old parent first, since a view can have only one parent.
	 */
	protected View keptView(View view, LayoutInflater inflater, int layoutId) {
		if (null == view) {
			return inflater.inflate(layoutId, null);
		}
		ViewGroup parent = (ViewGroup) view.getParent();
		if (null != parent) {
			parent.removeView(view);
		}
		return view;
	}
}
