/*
 * Lets the players pick a game length of 3, 5 or 10 minutes and opens the game screen with it. The
 * three overlays share one click listener. It tells them apart by identity against the fields
 * initView sets, sends message 10 to the activity's handler, and passes the length in seconds to a
 * new GameFragment on the back stack.
 */
package com.velmeto.triumphairhockey.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velmeto.triumphairhockey.MainActivity;
import com.velmeto.triumphairhockey.R;
import com.velmeto.triumphairhockey.utils.LOG;

/**
 * The players pick how long the game lasts; the game screen follows.
 */
public class StartGameFragment extends BaseFragment {
	public static final String TAG = "StartGameFragment";

	private View mView = null;

	private Handler mActivityHandler = null;

	private ImageView mImg3MinOverlay = null;

	private ImageView mImg5MinOverlay = null;

	private ImageView mImg10MinOverlay = null;

	private View.OnClickListener mImgTimingOverlayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mActivityHandler.sendEmptyMessage(10);

			// Any view other than the 5- and 10-minute overlays, the 3-minute one included, yields
			// the default of 3.
			int minutes = 3;
			if (v == mImg5MinOverlay) {
				minutes = 5;
			} else if (v == mImg10MinOverlay) {
				minutes = 10;
			}
			LOG.D(TAG, "mImgTimingOverlayClickListener onClick minutes = " + minutes);

			Bundle bundle = new Bundle();
			// Seconds, not minutes: the 5-minute overlay gives 5 * 60 = 300 and the 10-minute one
			// 600.
			bundle.putInt(GameFragment.KEY_GAME_TIMING, minutes * 60);
			GameFragment gameFragment = new GameFragment();
			gameFragment.setArguments(bundle);
			getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, gameFragment, GameFragment.TAG)
					.addToBackStack(GameFragment.TAG)
					.commitAllowingStateLoss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityHandler = ((MainActivity) getActivity()).getHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOG.V(TAG, "[onCreateView]");

		// A kept view keeps the same widgets, so the identity tests in the listener still match
		// after the view is created again.
		mView = keptView(mView, inflater, R.layout.start_game_fragment);
		initView();

		return mView;
	}

	private void initView() {
		mImg3MinOverlay = (ImageView) mView.findViewById(R.id.img_3min_overlay);
		mImg5MinOverlay = (ImageView) mView.findViewById(R.id.img_5min_overlay);
		mImg10MinOverlay = (ImageView) mView.findViewById(R.id.img_10min_overlay);

		mImg3MinOverlay.setOnClickListener(mImgTimingOverlayClickListener);
		mImg3MinOverlay.setOnTouchListener(mOverlayTouchListener);
		mImg5MinOverlay.setOnClickListener(mImgTimingOverlayClickListener);
		mImg5MinOverlay.setOnTouchListener(mOverlayTouchListener);
		mImg10MinOverlay.setOnClickListener(mImgTimingOverlayClickListener);
		mImg10MinOverlay.setOnTouchListener(mOverlayTouchListener);
	}
}
