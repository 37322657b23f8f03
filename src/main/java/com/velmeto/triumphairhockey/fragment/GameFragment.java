/*
 * Runs one air hockey match screen: a countdown clock drawn as four digit images, a two-digit
 * score for each player, play/pause and back buttons, a Bluetooth state icon and defense/goal
 * animations. mHandler holds the timing: what 0 is the one-second tick, what 3 the automatic start
 * 8 s after a new game begins, and what 4 hides the animation. Points arrive as local broadcasts
 * from GameBluetoothService while the fragment is between onResume and onStop. Every state change
 * is reported to the hosting MainActivity as a numbered message on its handler, so the activity
 * must be a MainActivity and must supply that handler before onCreate runs.
 */
package com.velmeto.triumphairhockey.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeto.triumphairhockey.MainActivity;
import com.velmeto.triumphairhockey.R;
import com.velmeto.triumphairhockey.service.GameBluetoothService;
import com.velmeto.triumphairhockey.utils.Constants;
import com.velmeto.triumphairhockey.utils.LOG;
import com.velmeto.triumphairhockey.utils.LocalBroadcastHelper;
import com.velmeto.triumphairhockey.utils.TriumphUtils;

public class GameFragment extends BaseFragment {
	private MainActivity mMainActivity = null;
	
	public static final String TAG = "GameFragment";
	
	/**
	 * Argument key for the match length in seconds, read once in onCreate.
	 */
	public static final String KEY_GAME_TIMING = "key-game-timing";
	
	private View mView = null;
	
	private FragmentActivity mActivity = null;
	
	private Context mContext = null;
	
	private Handler mActivityHandler = null;
	
	/**
	 * Seconds left on the clock. It drops to -1 when a match ends, which is how the play button
	 * tells a finished match from a paused one.
	 */
	private int mGameTiming = 0; 
	
	/**
	 * Configured match length, copied back into mGameTiming when a new match starts after the
	 * clock has run out.
	 */
	private int mTotalGameTiming = 0;
	
	private ImageView mImgPlayer1 = null;
	
	private ImageView mImgPlayer2 = null;
	
	private ImageView mImgPlayer1Score0 = null;
	
	private ImageView mImgPlayer1Score1 = null;
	
	private ImageView mImgPlayer2Score0 = null;
	
	private ImageView mImgPlayer2Score1 = null;
	
	private ImageView mImgTime0 = null;
	
	private ImageView mImgTime1 = null;
	
	private ImageView mImgTime2 = null;
	
	private ImageView mImgTime3 = null;
	
	private ImageView mImgPlay = null;
		
	private ImageView mImgPlayOverlay = null;
	
	private ImageView mImgBack = null;
	
	private ImageView mImgBackOverlay = null;
	
	private TextView mTxtPlayer1 = null;
	
	private TextView mTxtPlayer2 = null;
	
	private ImageView mImgBluetoothState = null;
		
	/**
	 * True while the clock is ticking. It decides what the play button does and whether incoming
	 * points are counted.
	 */
	private boolean mIsPlaying = false;
	
	private ImageView mImgDefense = null;
	
	/**
	 * Frames of the defense or goal animation, taken from mImgDefense's background. It is non-null
	 * only after initView has run.
	 */
	AnimationDrawable mAnimationDrawable = null;
	
	private int mPlayer1Score = 0;
	
	private int mPlayer2Score = 0;
	
	private final static long SCAN_PERIOD = 7000;
	
	private final static String BLUETOOTH_DEVICE_NAME = "TRIUMPH Sports";
	
	private View.OnClickListener mImgPlayOverlayClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			LOG.D(TAG, "mImgPlayOverlayClickListener onClick");
			
			// When not playing, a tap either resumes the clock or starts a new match. Any time
			// left above zero means resume, so a clock paused at 00:00 starts over.
			if (!mIsPlaying) {
				if (Constants.mIsServiceBind) {
					if (mGameTiming > 0) {
						// Resume path: the auto-start is cancelled so it can't fire later, and the
						// back button is disabled and dimmed while the clock runs.
						mActivityHandler.sendEmptyMessage(9);
						
						mImgPlay.setBackgroundResource(R.mipmap.img_pause);
						
						mHandler.removeMessages(3);
						
						// Clearing queued ticks first keeps exactly one tick pending, so repeated
						// taps can't make the clock run faster.
						mHandler.removeMessages(0);
						mHandler.sendEmptyMessageDelayed(0, 1000);
						
						mIsPlaying = true;
						
						mImgBackOverlay.setEnabled(false);
						mImgBackOverlay.setBackgroundColor(mActivity.getResources().getColor(
								R.color.fifty_transparent_black));
					} else {
						// New-match path: the clock and scores are reset and drawn now, but the
						// clock only starts when message 3 arrives 8 s later.
						mGameTiming = mTotalGameTiming;
						
						// Start Newly Game
						mActivityHandler.sendEmptyMessage(2);
						mHandler.sendEmptyMessageDelayed(3, 8000);
						
						// Initialize time
						int min = mGameTiming / 60;
						int sec = mGameTiming % 60;
						String min0 = String.valueOf(String.format("%02d", min).charAt(0));
						String min1 = String.valueOf(String.format("%02d", min).charAt(1));
						String sec0 = String.valueOf(String.format("%02d", sec).charAt(0));
						String sec1 = String.valueOf(String.format("%02d", sec).charAt(1));
						
						changeImageByNumber(mImgTime0, min0);
						changeImageByNumber(mImgTime1, min1);
						changeImageByNumber(mImgTime2, sec0);
						changeImageByNumber(mImgTime3, sec1);
						
						// Initialize score
						mPlayer1Score = 0;
						mPlayer2Score = 0;
						
						String score0 = String.valueOf(String.format("%02d", mPlayer1Score).charAt(0));
						String score1 = String.valueOf(String.format("%02d", mPlayer1Score).charAt(1));
						changeImageByNumber(mImgPlayer1Score0, score0);
						changeImageByNumber(mImgPlayer1Score1, score1);
						
						score0 = String.valueOf(String.format("%02d", mPlayer2Score).charAt(0));
						score1 = String.valueOf(String.format("%02d", mPlayer2Score).charAt(1));
						changeImageByNumber(mImgPlayer2Score0, score0);
						changeImageByNumber(mImgPlayer2Score1, score1);
					}
				} else {
					// The service is not bound, so nothing starts and the activity is only told
					// with message 11.
					mActivityHandler.sendEmptyMessage(11);
				}
			} else {
				// Pause path: stopping the tick freezes mGameTiming where it is, and the back
				// button is enabled again.
				mActivityHandler.sendEmptyMessage(8);
				
				mImgPlay.setBackgroundResource(R.mipmap.img_play);
				
				mHandler.removeMessages(0);
				
				mIsPlaying = false;
				
				mImgBackOverlay.setEnabled(true);
				mImgBackOverlay.setBackgroundColor(mActivity.getResources().getColor(
								R.color.full_transparent));							
			}		
		}
	};
	
	private View.OnClickListener mImgBackOverlayClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			LOG.D(TAG, "mImgBackOverlayClickListener onClick");
			// Message 10 is sent before the whole back stack is popped, including this fragment.
			mActivityHandler.sendEmptyMessage(10);
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	
	};
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			LOG.D(TAG, "mHandler msg.what = " + msg.what);
			
			switch (msg.what) {
			// Tick: one second is taken off and the next tick is queued only while playing. A
			// pause between ticks therefore stops the chain.
			case 0:
				mGameTiming --;
				LOG.D(TAG, "mHandler mGameTiming = " + mGameTiming);
				
				// The match ends one tick after 00:00 is shown, e.g. 0 becomes -1 here. The play
				// icon returns and message 5 is sent, and the clock is not redrawn, so 00:00 stays
				// on screen.
				if (mGameTiming < 0) {
					mHandler.removeMessages(0);
					mImgPlay.setBackgroundResource(R.mipmap.img_play);
					mIsPlaying = false;
					mActivityHandler.sendEmptyMessage(5);
					mImgBackOverlay.setEnabled(true);
					mImgBackOverlay.setBackgroundColor(mActivity.getResources().getColor(
							R.color.full_transparent));
				} else {
					mHandler.removeMessages(0);
					if (mIsPlaying) {
						mHandler.sendEmptyMessageDelayed(0, 1000);
					}
					
					int min = mGameTiming / 60;
					int sec = mGameTiming % 60;
					String min0 = String.valueOf(String.format("%02d", min).charAt(0));
					String min1 = String.valueOf(String.format("%02d", min).charAt(1));
					String sec0 = String.valueOf(String.format("%02d", sec).charAt(0));
					String sec1 = String.valueOf(String.format("%02d", sec).charAt(1));
					
					changeImageByNumber(mImgTime0, min0);
					changeImageByNumber(mImgTime1, min1);
					changeImageByNumber(mImgTime2, sec0);
					changeImageByNumber(mImgTime3, sec1);					
				}
				break;
				
			// Delayed start of a new match, queued by the play button or onCreate. It does the
			// same steps as a resume, except that no message goes to the activity.
			case 3:
				mHandler.removeMessages(3);
				
				mHandler.removeMessages(0);
				mHandler.sendEmptyMessageDelayed(0, 1000);
				
				mImgPlay.setBackgroundResource(R.mipmap.img_pause);
				
				mIsPlaying = true;
				
				mImgBackOverlay.setEnabled(false);
				mImgBackOverlay.setBackgroundColor(mActivity.getResources().getColor(
						R.color.fifty_transparent_black));
				
				break;
				
			// Ends a defense or goal animation queued by playAnimation, hiding the view and
			// stopping its frames.
			case 4:
				if (mAnimationDrawable != null) {
					mImgDefense.setVisibility(View.INVISIBLE);
					mAnimationDrawable.stop();
				}
				break;

			default:
				break;
			}
		}
	};
	
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.D(TAG, "mStatusListener onReceive action = " + intent.getAction());
			// Only point broadcasts change state. The player id comes in the "getPointsPlayer"
			// extra and is passed on to the activity in a message 7 bundle.
			if (intent.getAction().equals(GameBluetoothService.ACTION_GET_POINTS)) {
				String player = intent.getStringExtra("getPointsPlayer");
				LOG.D(TAG, "onReceive player = " + player);
				
				Message msg = new Message();	
			    msg.what = 7;
	        	
	        	Bundle bundle = new Bundle();			
	        	bundle.putString("getPointsPlayer", player);
	        	
	        	msg.setData(bundle);	        	
	        	
	        	// Points count only while the clock runs and only for ids "01" and "02". Any other
	        	// id, or a point during a pause, changes nothing and sends nothing.
	        	if (mIsPlaying) {
	        		if (player.equals("01")) {
	        			mActivityHandler.sendMessage(msg);
	        			
	        			mPlayer1Score ++;
	        			
	        			// A score above 99 still shows only two digits, e.g. 100 formats as "100"
	        			// and displays as 1,0.
	        			String score0 = String.valueOf(String.format("%02d", mPlayer1Score).charAt(0));
	        			String score1 = String.valueOf(String.format("%02d", mPlayer1Score).charAt(1));
						changeImageByNumber(mImgPlayer1Score0, score0);
						changeImageByNumber(mImgPlayer1Score1, score1);
	        		} else if (player.equals("02")) {
	        			mActivityHandler.sendMessage(msg);
	        			
	        			mPlayer2Score ++;
	        			
	        			String score0 = String.valueOf(String.format("%02d", mPlayer2Score).charAt(0));
	        			String score1 = String.valueOf(String.format("%02d", mPlayer2Score).charAt(1));
						changeImageByNumber(mImgPlayer2Score0, score0);
						changeImageByNumber(mImgPlayer2Score1, score1);
					}
				}
			}
			
			// Connection changes are only logged here. The icon and clock respond through
			// bluetoothConnect and bluetoothDisconnect.
			if (intent.getAction().equals(GameBluetoothService.ACTION_GATT_DISCONNECTED)) {
				LOG.D(TAG, "ACTION_GATT_DISCONNECTED");
			}
			
			if (intent.getAction().equals(GameBluetoothService.ACTION_GATT_CONNECTED)) {
			 	LOG.D(TAG, "ACTION_GATT_CONNECTED");

			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cast requires the host to be a MainActivity, whose handler receives all outgoing
		// messages.
		mActivity = getActivity();
		mMainActivity = (MainActivity) getActivity();
		mContext = getActivity();
		mActivityHandler = mMainActivity.getHandler();
		
		Bundle bundle = this.getArguments();
		// With no arguments the match length stays 0, so the automatic start queues one tick that
		// takes the clock to -1 and ends the match at once.
		if (null != bundle) {	
			mGameTiming = bundle.getInt(KEY_GAME_TIMING);
			mTotalGameTiming = mGameTiming;
			// After the clear, a later read of the same arguments returns getInt's default of 0.
			bundle.clear();
		}
		
		// Start New Game
		mActivityHandler.sendEmptyMessage(2);
		mHandler.sendEmptyMessageDelayed(3, 8000); 
		LOG.D(TAG, "mGameTiming = " + mGameTiming);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOG.V(TAG, "[onCreateView] ");

		// The inflated view is kept across view recreation. It is detached from its old parent
		// first, because a view can have only one parent when it is returned again.
		if (null == mView) {
			mView = inflater.inflate(R.layout.game_fragment, null);
		} else {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (null != parent) {
				parent.removeView(mView);
			}
		}

		// initView runs on every call so that all view fields and listeners point at the current
		// view.
		initView();

		return mView;
	}
	
	@Override
	public void onPause() {
		LOG.D(TAG, "onPause");
		super.onPause();
				
		// Leaving the screen pauses the match with the same steps as the pause button, including
		// message 8.
		mActivityHandler.sendEmptyMessage(8);
		
		mImgPlay.setBackgroundResource(R.mipmap.img_play);
		
		mHandler.removeMessages(0);
		
		mIsPlaying = false;
		
		mImgBackOverlay.setEnabled(true);
		mImgBackOverlay.setBackgroundColor(mActivity.getResources().getColor(
				R.color.full_transparent));	
	}
	
	@Override
	public void onResume() {
		LOG.D(TAG, "onResume");
		super.onResume();
				
		// The clock and scores are redrawn from the fields because the view may have been rebuilt.
		// A negative time is drawn as 00:00, because %02d of -1 gives "-1", whose '-' has no digit
		// image.
		if (mGameTiming >= 0) {
			int min = mGameTiming / 60;
			int sec = mGameTiming % 60;
			String min0 = String.valueOf(String.format("%02d", min).charAt(0));
			String min1 = String.valueOf(String.format("%02d", min).charAt(1));
			String sec0 = String.valueOf(String.format("%02d", sec).charAt(0));
			String sec1 = String.valueOf(String.format("%02d", sec).charAt(1));
			
			changeImageByNumber(mImgTime0, min0);
			changeImageByNumber(mImgTime1, min1);
			changeImageByNumber(mImgTime2, sec0);
			changeImageByNumber(mImgTime3, sec1);				
		} else {
			changeImageByNumber(mImgTime0, "0");
			changeImageByNumber(mImgTime1, "0");
			changeImageByNumber(mImgTime2, "0");
			changeImageByNumber(mImgTime3, "0");
		}
		
		if (Constants.mIsServiceBind) {
			mImgBluetoothState.setImageResource(R.mipmap.img_bluetooth_blue);
		} else {
			mImgBluetoothState.setImageResource(R.mipmap.img_bluetooth_red);
		}
		
		String score0 = String.valueOf(String.format("%02d", mPlayer1Score).charAt(0));
		String score1 = String.valueOf(String.format("%02d", mPlayer1Score).charAt(1));
		changeImageByNumber(mImgPlayer1Score0, score0);
		changeImageByNumber(mImgPlayer1Score1, score1);
			
		score0 = String.valueOf(String.format("%02d", mPlayer2Score).charAt(0));
		score1 = String.valueOf(String.format("%02d", mPlayer2Score).charAt(1));
		changeImageByNumber(mImgPlayer2Score0, score0);
		changeImageByNumber(mImgPlayer2Score1, score1);
		
		// Player photos and names come from shared TriumphUtils fields and replace the view's
		// content only when they are set.
		if (null != TriumphUtils.mPlayer1Bitmap) {
			mImgPlayer1.setImageBitmap(TriumphUtils.mPlayer1Bitmap);
		}
		
		if (null != TriumphUtils.mPlayer2Bitmap) {
			mImgPlayer2.setImageBitmap(TriumphUtils.mPlayer2Bitmap);
		}
		
		if (null != TriumphUtils.mPlayer1Name) {
			mTxtPlayer1.setText(TriumphUtils.mPlayer1Name);
		}
		
		if (null != TriumphUtils.mPlayer2Name) {
			mTxtPlayer2.setText(TriumphUtils.mPlayer2Name);
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(GameBluetoothService.ACTION_GET_POINTS);
		intentFilter.addAction(GameBluetoothService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(GameBluetoothService.ACTION_GATT_DISCONNECTED);
		// The receiver is registered on every resume and removed in onStop. A resume without a stop
		// finds it still registered, so that registration is dropped first.
		LocalBroadcastHelper.unregisterReceiver(mContext, mStatusListener);
		LocalBroadcastHelper.registerReceiver(mContext, mStatusListener, intentFilter);
			
		// Message 9 goes out on every resume even though the clock is still paused from onPause,
		// and the defense view starts hidden.
		mActivityHandler.sendEmptyMessage(9);
		
		mImgDefense.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onStop() {
		LOG.D(TAG, "onStop");
		super.onStop();
		
		// Unregistering here means points scored while the screen is stopped are not received.
		LocalBroadcastHelper.unregisterReceiver(mContext, mStatusListener);
	}
	
	@Override
	public void onDestroy() {
		LOG.D(TAG, "onDestroy");
		super.onDestroy();
		
		// Pending start and tick messages are removed so that none runs against this fragment's
		// views after it is destroyed. Message 6 is sent to the activity.
		mIsPlaying = false;
		mPlayer1Score = 0;
		mPlayer2Score = 0;
		
		mActivityHandler.sendEmptyMessage(6);
		mHandler.removeMessages(3);
		mHandler.removeMessages(0);
	}
	
	private void initView() {
		mImgPlayer1 = (ImageView) mView.findViewById(R.id.img_player1);
		mImgPlayer2 = (ImageView) mView.findViewById(R.id.img_player2);
		mImgPlayer1Score0 = (ImageView) mView.findViewById(R.id.img_player1_score_0);
		mImgPlayer1Score1 = (ImageView) mView.findViewById(R.id.img_player1_score_1);
		mImgPlayer2Score0 = (ImageView) mView.findViewById(R.id.img_player2_score_0);
		mImgPlayer2Score1 = (ImageView) mView.findViewById(R.id.img_player2_score_1);
		mImgTime0 = (ImageView) mView.findViewById(R.id.img_time_0);
		mImgTime1 = (ImageView) mView.findViewById(R.id.img_time_1);
		mImgTime2 = (ImageView) mView.findViewById(R.id.img_time_2);
		mImgTime3 = (ImageView) mView.findViewById(R.id.img_time_3);
		mImgPlay = (ImageView) mView.findViewById(R.id.img_play);
		mImgPlayOverlay = (ImageView) mView.findViewById(R.id.img_play_overlay);
		mImgBack = (ImageView) mView.findViewById(R.id.img_back);
		mImgBackOverlay = (ImageView) mView.findViewById(R.id.img_back_overlay);
		mTxtPlayer1 = (TextView) mView.findViewById(R.id.txt_player1);
		mTxtPlayer2 = (TextView) mView.findViewById(R.id.txt_player2);
		mImgBluetoothState = (ImageView) mView.findViewById(R.id.img_bluetooth_connect_state);
		mImgDefense = (ImageView) mView.findViewById(R.id.img_defense);
		
		// The defense frames are set as the background here so that mAnimationDrawable exists
		// before playAnimation is called.
		mImgDefense.setBackgroundResource(R.drawable.defense);
		mAnimationDrawable = (AnimationDrawable) mImgDefense.getBackground();
		
		mImgPlayOverlay.setOnClickListener(mImgPlayOverlayClickListener);
		// The touch listener returns false so the click listener still gets the tap. It dims the
		// button on press, then restores it and plays the click sound on release or cancel.
		mImgPlayOverlay.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mImgPlayOverlay.setBackgroundColor(mActivity.getResources().getColor(
							R.color.fifty_transparent_black));
					break;
					
				case MotionEvent.ACTION_CANCEL:
				// There is no break here, so control falls into the empty default case with no
				// further effect.
				case MotionEvent.ACTION_UP:
					mImgPlayOverlay.setBackgroundColor(mActivity.getResources().getColor(
							R.color.full_transparent));
					mImgPlayOverlay.playSoundEffect(SoundEffectConstants.CLICK);
					
				default:
					break;
				}
				
				return false;
			}
		});
		
		mImgBackOverlay.setOnClickListener(mImgBackOverlayClickListener);
		// Same press feedback as the play button, and it also returns false so
		// mImgBackOverlayClickListener still fires.
		mImgBackOverlay.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mImgBackOverlay.setBackgroundColor(mActivity.getResources().getColor(
							R.color.fifty_transparent_black));
					break;
					
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mImgBackOverlay.setBackgroundColor(mActivity.getResources().getColor(
							R.color.full_transparent));
					
					mImgBackOverlay.playSoundEffect(SoundEffectConstants.CLICK);
					
				default:
					break;
				}
				
				return false;
			}
		});			
	}
	
	/**
	 * Maps a one-character digit string to its image. Any other string leaves the current image
	 * unchanged.
	 */
	private void changeImageByNumber(ImageView iv, String number) {
		if (number.equals("0")) {
			iv.setImageResource(R.mipmap.img_0);
		} else if (number.equals("1")) {
			iv.setImageResource(R.mipmap.img_1);
		} else if (number.equals("2")) {
			iv.setImageResource(R.mipmap.img_2);
		} else if (number.equals("3")) {
			iv.setImageResource(R.mipmap.img_3);
		} else if (number.equals("4")) {
			iv.setImageResource(R.mipmap.img_4);
		} else if (number.equals("5")) {
			iv.setImageResource(R.mipmap.img_5);
		} else if (number.equals("6")) {
			iv.setImageResource(R.mipmap.img_6);
		} else if (number.equals("7")) {
			iv.setImageResource(R.mipmap.img_7);
		} else if (number.equals("8")) {
			iv.setImageResource(R.mipmap.img_8);
		} else if (number.equals("9")) {
			iv.setImageResource(R.mipmap.img_9);
		}
	}
	
	/**
	 * Action 0 shows the defense animation for 6 s and action 1 the goal animation for 4 s. Other
	 * values, or a call before initView, do nothing.
	 */
	public void playAnimation(int action) {
		switch (action) {
		case 0:
			if (mAnimationDrawable != null) {
				// The running animation is stopped before the background is swapped, because the
				// new drawable replaces the one held in mAnimationDrawable.
				if (mAnimationDrawable.isRunning())
					mAnimationDrawable.stop();
				
				mImgDefense.setBackgroundResource(R.drawable.defense);
				mAnimationDrawable = (AnimationDrawable) mImgDefense
						.getBackground();
				mImgDefense.setVisibility(View.VISIBLE);
				mAnimationDrawable.start();
				// hide the animation again after a fixed delay
				mHandler.removeMessages(4);
				mHandler.sendEmptyMessageDelayed(4, 6000);				
			}
			break;
			
		case 1:
			if (mAnimationDrawable != null) {
				if (mAnimationDrawable.isRunning())
					mAnimationDrawable.stop();
				
				mImgDefense.setBackgroundResource(R.drawable.goal);
				mAnimationDrawable = (AnimationDrawable) mImgDefense
						.getBackground();
				mImgDefense.setVisibility(View.VISIBLE);
				mAnimationDrawable.start();
				// hide the animation again after a fixed delay
				mHandler.removeMessages(4);
				mHandler.sendEmptyMessageDelayed(4, 4000);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Turns the icon red and pauses the match with the same steps as the pause button.
	 */
	public void bluetoothDisconnect() {
		mImgBluetoothState.setImageResource(R.mipmap.img_bluetooth_red);
		
		mActivityHandler.sendEmptyMessage(8);
		
		mImgPlay.setBackgroundResource(R.mipmap.img_play);
		
		mHandler.removeMessages(0);
		
		mIsPlaying = false;
		
		mImgBackOverlay.setEnabled(true);
		mImgBackOverlay.setBackgroundColor(mActivity.getResources().getColor(
				R.color.full_transparent));	
	}
		
	/**
	 * Turns the icon blue and resumes the clock whatever time is left. After a match has ended at
	 * -1, the next tick goes below zero again and ends it at once.
	 */
	public void bluetoothConnect() {
		mImgBluetoothState.setImageResource(R.mipmap.img_bluetooth_blue);
		
		mActivityHandler.sendEmptyMessage(9);
		
		mImgPlay.setBackgroundResource(R.mipmap.img_pause);
		
		// A pending automatic start is cancelled because the clock is started here directly.
		mHandler.removeMessages(3);
		
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessageDelayed(0, 1000);
		
		mIsPlaying = true;
		
		mImgBackOverlay.setEnabled(false);
		mImgBackOverlay.setBackgroundColor(mActivity.getResources().getColor(
				R.color.fifty_transparent_black));
	}
}
