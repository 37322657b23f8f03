/*
 * Shows the splash layout for three seconds and then has the activity launch the next screen.
 * onCreate sends message 1 to the activity's handler at once and queues message 0 on its own
 * handler, whose arrival calls launchFragment(1).
 */
package com.velmeto.triumphairhockey.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeto.triumphairhockey.MainActivity;
import com.velmeto.triumphairhockey.R;
import com.velmeto.triumphairhockey.utils.LOG;

/**
 * First screen: the splash with the app-start sound, then the home screen.
 */
public class SplashFragment extends BaseFragment {
	public static final String TAG = "SplashFragment";

	/**
	 * How long the splash is shown, in milliseconds.
	 */
	private static final long SPLASH_TIME = 3000;

	private MainActivity mMainActivity = null;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler ignores msg.what; message 0 is the only one ever sent to it.
			LOG.D(TAG, "mHandler msg.what = " + msg.what);
			// message 0: the splash time is over
			mMainActivity.launchFragment(1);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMainActivity = (MainActivity) getActivity();
		mMainActivity.getHandler().sendEmptyMessage(1);
		mHandler.sendEmptyMessageDelayed(0, SPLASH_TIME);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOG.V(TAG, "[onCreateView]");
		return inflater.inflate(R.layout.splash_fragment, container, false);
	}

	@Override
	public void onDestroy() {
		LOG.D(TAG, "onDestroy");
		super.onDestroy();
		// Dropping the pending message 0 keeps a splash destroyed within the three seconds from
		// launching the next screen afterwards.
		mHandler.removeMessages(0);
	}
}
