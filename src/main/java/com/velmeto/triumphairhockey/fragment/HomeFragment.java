/*
 * Shows the home screen's three controls and sends each choice on through fragment transactions.
 * onCreate takes the activity's handler, onCreateView inflates or reuses the kept view and binds
 * the overlays, and onResume paints the connection icon from Constants.mIsServiceBind. Both clicks
 * send message 10 to that handler, then replace the content frame with a new config or start-game
 * screen on the back stack. The handler must therefore be fetched in onCreate before any click
 * arrives.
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
import com.velmeto.triumphairhockey.utils.Constants;
import com.velmeto.triumphairhockey.utils.LOG;
import com.velmeto.triumphairhockey.utils.TriumphUtils;

/**
 * Home screen: the table's connection state, the way to the players' config and to a new game.
 */
public class HomeFragment extends BaseFragment {
	public static final String TAG = "HomeFragment";

	/**
	 * Kept across view recreation through keptView, so the same widgets come back when the
	 * fragment's view is created again.
	 */
	private View mView = null;

	private Handler mActivityHandler = null;

	private ImageView mImgBluetoothState = null;

	private ImageView mImgConfigOverlay = null;

	private ImageView mImgStartOverlay = null;

	private View.OnClickListener mImgConfigOverlayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LOG.D(TAG, "mImgConfigOverlayClickListener onClick");
			mActivityHandler.sendEmptyMessage(10);
			// On the back stack, so that the config screen's Skip comes back here.
			getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, new ConfigFragment(), ConfigFragment.TAG)
					.addToBackStack(ConfigFragment.TAG)
					.commitAllowingStateLoss();
		}
	};

	private View.OnClickListener mImgStartOverlayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LOG.D(TAG, "mImgStartOverlayClickListener onClick");
			mActivityHandler.sendEmptyMessage(10);
			// Not from config: the goal sound is the default one.
			TriumphUtils.mIsStartFromConfig = false;
			getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, new StartGameFragment(), StartGameFragment.TAG)
					.addToBackStack(StartGameFragment.TAG)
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

		// initView runs every time, even on a kept view, finding the same widgets again and
		// setting the same listeners on them.
		mView = keptView(mView, inflater, R.layout.home_fragment);
		initView();

		return mView;
	}

	@Override
	public void onResume() {
		LOG.D(TAG, "onResume");
		super.onResume();

		// The icon follows only the service binding flag, read afresh on each resume: blue when
		// bound, red otherwise.
		if (Constants.mIsServiceBind) {
			bluetoothConnect();
		} else {
			bluetoothDisconnect();
		}
	}

	private void initView() {
		mImgBluetoothState = (ImageView) mView.findViewById(R.id.img_bluetooth_connect_state);
		mImgConfigOverlay = (ImageView) mView.findViewById(R.id.img_config_overlay);
		mImgStartOverlay = (ImageView) mView.findViewById(R.id.img_start_overlay);

		mImgConfigOverlay.setOnClickListener(mImgConfigOverlayClickListener);
		mImgConfigOverlay.setOnTouchListener(mOverlayTouchListener);
		mImgStartOverlay.setOnClickListener(mImgStartOverlayClickListener);
		mImgStartOverlay.setOnTouchListener(mOverlayTouchListener);
	}

	/**
	 * Public, so other code can repaint the icon; both methods need onCreateView to have run
	 * first, or mImgBluetoothState is still null.
	 */
	public void bluetoothConnect() {
		mImgBluetoothState.setImageResource(R.mipmap.img_bluetooth_blue);
	}

	public void bluetoothDisconnect() {
		mImgBluetoothState.setImageResource(R.mipmap.img_bluetooth_red);
	}
}
