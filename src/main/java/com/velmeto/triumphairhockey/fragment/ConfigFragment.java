/*
 * Lets two players set their names, pick avatar photos, and record and play back one short voice
 * clip each before a game starts, then hands off to the start-game screen. Photos come back
 * through onActivityResult from a camera or gallery request. scaleImage and getOrientation
 * downscale and rotate them, and they are held in per-player temporary bitmaps until the Enter
 * button copies them, with the typed names, into static fields of TriumphUtils, which onResume
 * reads back. Voice clips are recorded into record1.amr or record2.amr under
 * TriumphUtils.SD_CARD_APP_RECORD. One shared MediaPlayer plays them, prepared asynchronously and
 * started from its prepared callback. The host activity must be MainActivity, and each of the
 * eight buttons sends a message to its Handler when tapped.
 */
package com.velmeto.triumphairhockey.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.velmeto.triumphairhockey.MainActivity;
import com.velmeto.triumphairhockey.R;
import com.velmeto.triumphairhockey.utils.LOG;
import com.velmeto.triumphairhockey.utils.TriumphUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConfigFragment extends BaseFragment {
	public static final String TAG = "ConfigFragment";

	private View mView = null;
	private FragmentActivity mActivity = null;
	private MainActivity mMainActivity;
	private Context mContext = null;
	private Handler mActivityHandler = null;

	/**
	 * Scratch file that scaleImage overwrites with each re-encoded avatar, and that the CROP_PHOTO
	 * branch falls back to when its result carries no URI; its location is fixed once in onCreate.
	 */
	private File mCameraCache = null;

	public static final int USER_AVATAR_SIZE = 170;

	private static final String CACHE_PHOTO_NAME = "photo_cache.jpg";
	private static final int SELECT_FILE = 2001;
	private static final int CROP_PHOTO = 2002;
	/**
	 * Which player the next picked image belongs to: 1 after the red button, 2 after the green
	 * one, 0 before either; onActivityResult treats any value other than 1 as player 2.
	 */
	private int mChoosePlayerNumber = 0;
	/**
	 * Avatars picked during this visit but not yet confirmed; Enter copies each non-null one into
	 * TriumphUtils, while Skip leaves them unused and onDestroy clears them.
	 */
	private Bitmap mPlayer1TempBitmap = null;
	private Bitmap mPlayer2TempBitmap = null;

	private EditText mEdtPlayer1 = null;
	private EditText mEdtPlayer2 = null;

	private ImageView mImgSkipOverlay = null;
	private ImageView mImgSkip = null;
	private ImageView mImgEnterOverlay = null;
	private ImageView mImgEnter = null;
	private ImageView mImgUploadRedOverlay = null;
	private ImageView mImgUploadRed = null;
	private ImageView mImgUploadGreenOverlay = null;
	private ImageView mImgUploadGreen = null;
	private ImageView mImgSpeaker1Overlay = null;
	private ImageView mImgSpeaker1 = null;
	private ImageView mImgSpeaker2Overlay = null;
	private ImageView mImgSpeaker2 = null;
	private ImageView mImgMicrophone1Overlay = null;
	private ImageView mImgMicrophone1 = null;
	private ImageView mImgMicrophone2Overlay = null;
	private ImageView mImgMicrophone2 = null;

	private ImageView mImgPlayer1 = null;
	private ImageView mImgPlayer2 = null;

	/**
	 * Created on the first Enter and reused afterwards, so later launches put the same fragment
	 * instance back into the container.
	 */
	private StartGameFragment mStartGameFragment = null;

	/**
	 * Single recorder shared by both microphone buttons; it is non-null only while a recording
	 * runs, which is why each microphone tap locks the other button.
	 */
	private MediaRecorder mediaRecorder = null;
	private MediaPlayer mMediaPlayer = null;

	/**
	 * Stays true from the first tap on a microphone button until the second, even when starting
	 * the recorder failed, so the second tap always takes the stop branch and restores the
	 * buttons.
	 */
	private boolean mIsRecord1 = false;
	private boolean mIsRecord2 = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Context
		this.mActivity = getActivity();
		// The cast requires the host activity to be MainActivity; any other host throws
		// ClassCastException here. Its Handler is kept for the messages every button tap sends.
		this.mMainActivity = (MainActivity) getActivity();
		this.mContext = getActivity();
		this.mActivityHandler = this.mMainActivity.getHandler();

		// With external storage mounted, the cache file sits in an albumarts folder under the
		// app's external data directory; otherwise it goes into the internal cache directory.
		if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
			this.mCameraCache = new File(Environment
					.getExternalStorageDirectory()
					+ "/Android/data/"
					+ "com.velmeto.triumphairhockey"
					+ "/albumarts/" + CACHE_PHOTO_NAME);
		} else {
			this.mCameraCache = new File(getActivity().getCacheDir().getPath()
					+ "/" + CACHE_PHOTO_NAME);
		}

		if (!this.mCameraCache.exists()) {
			// The returned directory is not used; the call is made for its side effect of creating
			// the app's external files directory and the folders above it, because mkdir below
			// creates only the last path segment.
			getActivity().getExternalFilesDir(null);

			File nf = new File(Environment.getExternalStorageDirectory()
					+ "/Android/data/" + "com.velmeto.triumphairhockey"
					+ "/albumarts");
			nf.mkdir();

			try {
				// A failure to create the file is only logged; scaleImage still opens the same
				// path for writing later and throws there if it cannot.
				this.mCameraCache.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The player is created once here rather than per tap; both speaker buttons reuse it until
		// onDestroy releases it.
		createMediaPlayer();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOG.V(TAG, "[onCreateView]");

		// The inflated view is kept across view recreations. When reused it may still be attached
		// to the previous container, and a view that already has a parent cannot be added again,
		// so it is detached first.
		if (this.mView == null) {
			this.mView = inflater.inflate(R.layout.config_fragment, null);
		} else {
			ViewGroup parent = ((ViewGroup) this.mView.getParent());
			if (parent != null) {
				parent.removeView(this.mView);
			}
		}

		// Runs on every call, looking the widgets up again and re-attaching every listener, so the
		// fields always point into mView.
		initView();

		return this.mView;
	}

	@Override
	public void onPause() {
		LOG.D(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		LOG.D(TAG, "onResume");
		super.onResume();

		// Values saved by an earlier Enter are shown again; fields still null keep the layout's
		// defaults. Temporary bitmaps not yet confirmed are not reapplied here.
		if (TriumphUtils.mPlayer1Bitmap != null) {
			this.mImgPlayer1.setImageBitmap(TriumphUtils.mPlayer1Bitmap);
		}
		if (TriumphUtils.mPlayer2Bitmap != null) {
			this.mImgPlayer2.setImageBitmap(TriumphUtils.mPlayer2Bitmap);
		}
		if (TriumphUtils.mPlayer1Name != null) {
			this.mEdtPlayer1.setText(TriumphUtils.mPlayer1Name);
		}
		if (TriumphUtils.mPlayer2Name != null) {
			this.mEdtPlayer2.setText(TriumphUtils.mPlayer2Name);
		}

		// Both microphone buttons are made clickable and undimmed, undoing the lock a microphone
		// tap puts on the other button; mIsRecord1 and mIsRecord2 are left as they are.
		this.mImgMicrophone1Overlay.setClickable(true);
		this.mImgMicrophone1Overlay.setBackgroundColor(this.mActivity
				.getResources().getColor(R.color.full_transparent));

		this.mImgMicrophone2Overlay.setClickable(true);
		this.mImgMicrophone2Overlay.setBackgroundColor(this.mActivity
				.getResources().getColor(R.color.full_transparent));

	}

	@Override
	public void onStop() {
		LOG.D(TAG, "onStop");
		super.onStop();
		// Here the player is only stopped. Releasing it is left to onDestroy, so the player can be
		// reused while the fragment lives. A stopped recorder cannot record again, so it is
		// released now, and neither the next microphone tap nor onDestroy stops it a second time.
		if (this.mMediaPlayer != null) {
			this.mMediaPlayer.stop();
		}
		if (this.mediaRecorder != null) {
			this.mediaRecorder.stop();
			this.mediaRecorder.release();
			this.mediaRecorder = null;
		}
	}

	@Override
	public void onDestroy() {
		LOG.D(TAG, "onDestroy");
		super.onDestroy();

		// Clears the per-visit choices so a later instance state does not carry unconfirmed
		// avatars.
		this.mChoosePlayerNumber = 0;
		this.mPlayer1TempBitmap = null;
		this.mPlayer2TempBitmap = null;

		// After release the field is null, so the speaker taps and the prepared callback skip the
		// player from then on.
		if (this.mMediaPlayer != null) {
			this.mMediaPlayer.stop();
			this.mMediaPlayer.release();
			this.mMediaPlayer = null;
		}

		// Normally null here, because onStop already stops and releases a running recorder and
		// clears the field.
		if (this.mediaRecorder != null) {
			this.mediaRecorder.stop();
			this.mediaRecorder.release();
			this.mediaRecorder = null;
		}

	}

	private void createMediaPlayer() {
		try {
			// One player serves both speaker buttons; the listeners are attached once, and each
			// tap only resets it and sets a new data source.
			this.mMediaPlayer = new MediaPlayer();
			this.mMediaPlayer.setOnPreparedListener(this.onPreparedListener);
			this.mMediaPlayer.setOnErrorListener(new OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					LOG.E(TAG, "ErrorCode : " + what);
					// Returning false reports the error as unhandled, so MediaPlayer then calls
					// the completion listener, which resets the player for the next tap.
					return false;
				}
			});

			this.mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						LOG.D(TAG, "onCompletion");
						if (ConfigFragment.this.mMediaPlayer != null) {
							ConfigFragment.this.mMediaPlayer.stop();
							// Stop followed by reset returns the player to its idle state, so the
							// next speaker tap can set a new data source; any exception is caught
							// and logged inside the callback.
							ConfigFragment.this.mMediaPlayer.reset();
						}
					} catch (Exception e) {
						LOG.E(TAG, e.getMessage(), e);
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// init View controller
	private void initView() {

		this.mEdtPlayer1 = (EditText) this.mView.findViewById(R.id.edt_player1);
		this.mEdtPlayer2 = (EditText) this.mView.findViewById(R.id.edt_player2);

		this.mImgSkipOverlay = (ImageView) this.mView
				.findViewById(R.id.img_skip_overlay);
		this.mImgSkip = (ImageView) this.mView.findViewById(R.id.img_skip);

		this.mImgEnterOverlay = (ImageView) this.mView
				.findViewById(R.id.img_enter_overlay);
		this.mImgEnter = (ImageView) this.mView.findViewById(R.id.img_enter);

		this.mImgUploadRedOverlay = (ImageView) this.mView
				.findViewById(R.id.img_upload_red_overlay);
		this.mImgUploadRed = (ImageView) this.mView
				.findViewById(R.id.img_upload_red);

		this.mImgUploadGreenOverlay = (ImageView) this.mView
				.findViewById(R.id.img_upload_green_overlay);
		this.mImgUploadGreen = (ImageView) this.mView
				.findViewById(R.id.img_upload_green);

		this.mImgSpeaker1Overlay = (ImageView) this.mView
				.findViewById(R.id.img_speaker1_overlay);
		this.mImgSpeaker1 = (ImageView) this.mView
				.findViewById(R.id.img_speaker1);

		this.mImgSpeaker2Overlay = (ImageView) this.mView
				.findViewById(R.id.img_speaker2_overlay);
		this.mImgSpeaker2 = (ImageView) this.mView
				.findViewById(R.id.img_speaker2);

		this.mImgMicrophone1Overlay = (ImageView) this.mView
				.findViewById(R.id.img_microphone1_overlay);
		this.mImgMicrophone1 = (ImageView) this.mView
				.findViewById(R.id.img_microphone1);

		this.mImgMicrophone2Overlay = (ImageView) this.mView
				.findViewById(R.id.img_microphone2_overlay);
		this.mImgMicrophone2 = (ImageView) this.mView
				.findViewById(R.id.img_microphone2);

		this.mImgPlayer1 = (ImageView) this.mView
				.findViewById(R.id.img_player1);

		this.mImgPlayer2 = (ImageView) this.mView
				.findViewById(R.id.img_player2);

		this.mImgSkipOverlay.setOnClickListener(this.mImgSkipOverlayClickListener);
		// Each overlay darkens with a half-transparent black while pressed and clears on release
		// or cancel. Returning false leaves the event unconsumed, so the view's own click handling
		// still fires the click listener set just above. The same pattern repeats for the other
		// seven overlays.
		this.mImgSkipOverlay
				.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							ConfigFragment.this.mImgSkipOverlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.fifty_transparent_black));
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							ConfigFragment.this.mImgSkipOverlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.full_transparent));
							break;
						}

						return false;
					}
				});

		this.mImgEnterOverlay.setOnClickListener(this.mImgEnterOverlayClickListener);
		this.mImgEnterOverlay
				.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							ConfigFragment.this.mImgEnterOverlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.fifty_transparent_black));
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							ConfigFragment.this.mImgEnterOverlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.full_transparent));
							break;
						}

						return false;
					}
				});

		this.mImgUploadRedOverlay.setOnClickListener(this.mImgUploadRedOverlayClickListener);
		this.mImgUploadRedOverlay
				.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							ConfigFragment.this.mImgUploadRedOverlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.fifty_transparent_black));
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							ConfigFragment.this.mImgUploadRedOverlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.full_transparent));
							break;
						}

						return false;
					}
				});

		this.mImgUploadGreenOverlay.setOnClickListener(this.mImgUploadGreenOverlayClickListener);
		this.mImgUploadGreenOverlay
				.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							ConfigFragment.this.mImgUploadGreenOverlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.fifty_transparent_black));
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							ConfigFragment.this.mImgUploadGreenOverlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.full_transparent));
							break;
						}

						return false;
					}
				});

		this.mImgSpeaker1Overlay.setOnClickListener(this.mImgSpeaker1OverlayClickListener);
		this.mImgSpeaker1Overlay
				.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							ConfigFragment.this.mImgSpeaker1Overlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.fifty_transparent_black));
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							ConfigFragment.this.mImgSpeaker1Overlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.full_transparent));
							break;
						}

						return false;
					}
				});

		this.mImgSpeaker2Overlay.setOnClickListener(this.mImgSpeaker2OverlayClickListener);
		this.mImgSpeaker2Overlay
				.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							ConfigFragment.this.mImgSpeaker2Overlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.fifty_transparent_black));
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							ConfigFragment.this.mImgSpeaker2Overlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.full_transparent));
							break;
						}

						return false;
					}
				});

		this.mImgMicrophone1Overlay.setOnClickListener(this.mImgMicrophone1OverlayClickListener);
		this.mImgMicrophone1Overlay
				.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							ConfigFragment.this.mImgMicrophone1Overlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.fifty_transparent_black));
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							ConfigFragment.this.mImgMicrophone1Overlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.full_transparent));
							break;
						}

						return false;
					}
				});

		this.mImgMicrophone2Overlay.setOnClickListener(this.mImgMicrophone2OverlayClickListener);
		this.mImgMicrophone2Overlay
				.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							ConfigFragment.this.mImgMicrophone2Overlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.fifty_transparent_black));
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							ConfigFragment.this.mImgMicrophone2Overlay
									.setBackgroundColor(ConfigFragment.this.mActivity
											.getResources().getColor(
													R.color.full_transparent));
							break;
						}

						return false;
					}
				});
	}

	/**
	 * Stores the bitmap in the shared MediaStore image collection under the title "Title" and
	 * parses the returned content URI string, so a camera thumbnail can be opened by scaleImage
	 * the same way as a gallery pick.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(CompressFormat.JPEG, 100, bytes);
		String path = Images.Media.insertImage(inContext.getContentResolver(),
				inImage, "Title", null);
		return Uri.parse(path);
	}

	private OnClickListener mImgSkipOverlayClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LOG.D(TAG, "mImgSkipOverlayClickListener onClick");
			ConfigFragment.this.mActivityHandler.sendEmptyMessage(10);
			// Leaves without writing anything to TriumphUtils, so photos picked and names typed
			// during this visit are dropped and earlier saved values stay.
			ConfigFragment.this.getFragmentManager().popBackStack();
		}
	};

	private OnClickListener mImgEnterOverlayClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LOG.D(TAG, "mImgEnterOverlayClickListener onClick");
			ConfigFragment.this.mActivityHandler.sendEmptyMessage(10);
			// Only avatars picked during this visit replace stored ones; a player who picked
			// nothing keeps the earlier avatar. Names, by contrast, are always overwritten, so an
			// empty field stores an empty string.
			if (ConfigFragment.this.mPlayer1TempBitmap != null) {
				TriumphUtils.mPlayer1Bitmap = ConfigFragment.this.mPlayer1TempBitmap;
			}
			if (ConfigFragment.this.mPlayer2TempBitmap != null) {
				TriumphUtils.mPlayer2Bitmap = ConfigFragment.this.mPlayer2TempBitmap;
			}
			TriumphUtils.mPlayer1Name = ConfigFragment.this.mEdtPlayer1.getText().toString();
			TriumphUtils.mPlayer2Name = ConfigFragment.this.mEdtPlayer2.getText().toString();

			// Tag 3 is the only value launchFragment acts on; passing false means the back stack
			// is not popped before StartGameFragment replaces this screen.
			ConfigFragment.this.launchFragment(3, false);
		}
	};

	private OnClickListener mImgUploadRedOverlayClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LOG.D(TAG, "mImgUploadRedOverlayClickListener onClick");
			ConfigFragment.this.mActivityHandler.sendEmptyMessage(10);
			// Set before the dialog opens, and read in onActivityResult to route the returned
			// picture to player 1.
			ConfigFragment.this.mChoosePlayerNumber  = 1;

			String[] avatarTypeItems = new String[] {
					ConfigFragment.this.mActivity.getString(R.string.modify_data_taking_picture),
					ConfigFragment.this.mActivity.getString(R.string.modify_data_choosing_from_album),
					ConfigFragment.this.mActivity.getString(R.string.button_cancel)};

			AlertDialog.Builder builder = new AlertDialog.Builder(ConfigFragment.this.mActivity);
			builder.setTitle(ConfigFragment.this.mActivity.getString(R.string.modify_data_avatar));
			builder.setItems(avatarTypeItems,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0: {
								// Camera and gallery both use request code SELECT_FILE, so one
								// branch of onActivityResult handles them. The capture intent
								// carries no output location, so the camera returns a small bitmap
								// in the "data" extra instead of a URI.
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								try {
									// Without an app that handles image capture,
									// startActivityForResult throws ActivityNotFoundException; a
									// toast is shown instead.
									startActivityForResult(intent, SELECT_FILE);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(mActivity, mActivity.getString(R.string.toast_no_camera_app), Toast.LENGTH_SHORT).show();
								}
								break;
							}

							case 1: {
								// ACTION_PICK on the external images collection, wrapped in a
								// chooser titled with the description string; the result's data
								// URI points to the chosen image.
								Intent intent = new Intent(Intent.ACTION_PICK, null);
								intent.setData(Images.Media.EXTERNAL_CONTENT_URI);
								intent.setType("image/*");
								startActivityForResult(
										Intent.createChooser(
												intent, mActivity
														.getString(R.string.modify_data_use_description)),
										SELECT_FILE);
								break;
							}

							case 2:
								dialog.dismiss();
								break;
							}
						}
					});

			builder.show();
		}
	};

	private OnClickListener mImgUploadGreenOverlayClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LOG.D(TAG, "mImgUploadGreenOverlayClickListener onClick");
			ConfigFragment.this.mActivityHandler.sendEmptyMessage(10);
			// Same dialog and request codes as the red button; only the player number stored here
			// differs.
			ConfigFragment.this.mChoosePlayerNumber = 2;

			String[] avatarTypeItems = new String[] {
					ConfigFragment.this.mActivity.getString(R.string.modify_data_taking_picture),
					ConfigFragment.this.mActivity.getString(R.string.modify_data_choosing_from_album),
					ConfigFragment.this.mActivity.getString(R.string.button_cancel) };

			AlertDialog.Builder builder = new AlertDialog.Builder(ConfigFragment.this.mActivity);
			builder.setTitle(ConfigFragment.this.mActivity.getString(R.string.modify_data_avatar));
			builder.setItems(avatarTypeItems,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0: {
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								try {
									startActivityForResult(intent, SELECT_FILE);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(mActivity, mActivity.getString(R.string.toast_no_camera_app), Toast.LENGTH_SHORT).show();
								}
								break;
							}

							case 1: {
								Intent intent = new Intent(Intent.ACTION_PICK, null);
								intent.setData(Images.Media.EXTERNAL_CONTENT_URI);
								intent.setType("image/*");
								startActivityForResult(
										Intent.createChooser(
												intent, mActivity
														.getString(R.string.modify_data_use_description)),
										SELECT_FILE);
								break;
							}

							case 2:
								dialog.dismiss();
								break;
							}
						}
					});

			builder.show();
		}
	};

	private OnClickListener mImgSpeaker1OverlayClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LOG.D(TAG, "mImgSpeaker1OverlayClickListener onClick mIsRecord1 = "
					+ mIsRecord1);

			mActivityHandler.sendEmptyMessage(10);
			// The path matches the file the first microphone button records to, so this plays the
			// latest player-1 recording.
			File recodeFile = new File(TriumphUtils.SD_CARD_APP_RECORD
					+ "/record1.amr");
			LOG.D(TAG, "mImgSpeaker1OverlayClickListener onClick recodeFile = " + recodeFile);
			if (recodeFile != null) {
				try {
					if (mMediaPlayer != null) {
						// A tap during playback is ignored. Otherwise the player is reset, even
						// while still preparing or after onStop stopped it, and the clip is
						// loaded and prepared off the UI thread; onPreparedListener starts it.
						if (!mMediaPlayer.isPlaying()) {
							mMediaPlayer.reset();
							mMediaPlayer.setDataSource(TriumphUtils.SD_CARD_APP_RECORD + "/record1.amr");
							mMediaPlayer.prepareAsync();
						}
					}
				} catch (IOException e) {
					LOG.D(TAG, "e = " + e);
				}
			}
		}
	};

	private OnClickListener mImgSpeaker2OverlayClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LOG.D(TAG, "mImgSpeaker2OverlayClickListener onClick");
			LOG.D(TAG, "mImgSpeaker2OverlayClickListener onClick mIsRecord1 = "
					+ mIsRecord1);

			mActivityHandler.sendEmptyMessage(10);

			// Counterpart of the speaker-1 handler, playing record2.amr written by the second
			// microphone button.
			File recodeFile = new File(TriumphUtils.SD_CARD_APP_RECORD
					+ "/record2.amr");
			LOG.D(TAG, "mImgSpeaker2OverlayClickListener onClick recodeFile = " + recodeFile);
			if (recodeFile != null) {
				try {
					if (mMediaPlayer != null) {
						// A tap during playback is ignored. Otherwise the player is reset, even
						// while still preparing or after onStop stopped it, and the clip is
						// loaded and prepared off the UI thread; onPreparedListener starts it.
						if (!mMediaPlayer.isPlaying()) {
							mMediaPlayer.reset();
							mMediaPlayer.setDataSource(TriumphUtils.SD_CARD_APP_RECORD + "/record2.amr");
							mMediaPlayer.prepareAsync();
						}
					}
				} catch (IOException e) {
					LOG.D(TAG, "e = " + e);
				}
			}
		}
	};

	private OnClickListener mImgMicrophone1OverlayClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LOG.D(TAG,
					"mImgMicrophone1OverlayClickListener onClick mIsRecord1 = "
							+ mIsRecord1);
			mActivityHandler.sendEmptyMessage(10);

			// First tap: lock the other microphone, switch this icon to the stop image, and start
			// recording.
			if (!mIsRecord1) {

				mImgMicrophone2Overlay.setClickable(false);
				mImgMicrophone2Overlay.setBackgroundColor(mActivity
						.getResources().getColor(
								R.color.fifty_transparent_black));
				mImgMicrophone1.setBackgroundResource(R.mipmap.img_microphone_stop);

				try {

					File recodeFile = new File(TriumphUtils.SD_CARD_APP_RECORD
							+ "/record1.amr");

					// A new recorder is built for every recording because a stopped or released
					// one cannot record again. MediaRecorder needs this order: source, then output
					// format, then encoder and file, then prepare before start; otherwise it
					// throws IllegalStateException.
					mediaRecorder = new MediaRecorder();
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					// RAW_AMR with AMR_NB writes a narrowband AMR file, matching the .amr name the
					// speaker buttons play.
					mediaRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
					mediaRecorder
							.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mediaRecorder.setOutputFile(recodeFile.getAbsolutePath());
					mediaRecorder.prepare();
					mediaRecorder.start();

				} catch (IOException e) {
					e.printStackTrace();
					// An unprepared recorder cannot be stopped, so the next tap only unlocks.
					mediaRecorder.release();
					mediaRecorder = null;
				}
				mIsRecord1 = true;

			} else {

				mImgMicrophone2Overlay.setClickable(true);
				mImgMicrophone2Overlay.setBackgroundColor(mActivity
						.getResources().getColor(R.color.full_transparent));
				mImgMicrophone1.setBackgroundResource(R.mipmap.img_microphone);

				// Null when starting failed or when onStop already released the recorder; then
				// only the buttons are restored.
				if (mediaRecorder != null) {
					mediaRecorder.stop();
					mediaRecorder.release();
					mediaRecorder = null;
				}
				mIsRecord1 = false;

			}
		}
	};

	private OnClickListener mImgMicrophone2OverlayClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LOG.D(TAG,
					"mImgMicrophone1OverlayClickListener onClick mIsRecord2 = "
							+ mIsRecord2);
			mActivityHandler.sendEmptyMessage(10);

			if (!mIsRecord2) {

				// Mirror of microphone 1: it locks button 1 and records to record2.amr through the
				// same shared recorder field.
				mImgMicrophone1Overlay.setClickable(false);
				mImgMicrophone1Overlay.setBackgroundColor(mActivity
						.getResources().getColor(
								R.color.fifty_transparent_black));
				mImgMicrophone2.setBackgroundResource(R.mipmap.img_microphone_stop);

				try {

					File recodeFile = new File(TriumphUtils.SD_CARD_APP_RECORD
							+ "/record2.amr");

					mediaRecorder = new MediaRecorder();
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediaRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
					mediaRecorder
							.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mediaRecorder.setOutputFile(recodeFile.getAbsolutePath());
					mediaRecorder.prepare();
					mediaRecorder.start();

				} catch (IOException e) {
					e.printStackTrace();
					// An unprepared recorder cannot be stopped, so the next tap only unlocks.
					mediaRecorder.release();
					mediaRecorder = null;
				}
				mIsRecord2 = true;

			} else {

				mImgMicrophone1Overlay.setClickable(true);
				mImgMicrophone1Overlay.setBackgroundColor(mActivity
						.getResources().getColor(R.color.full_transparent));
				mImgMicrophone2.setBackgroundResource(R.mipmap.img_microphone);

				if (mediaRecorder != null) {
					mediaRecorder.stop();
					mediaRecorder.release();
					mediaRecorder = null;
				}
				mIsRecord2 = false;

			}
		}
	};

	private OnPreparedListener onPreparedListener = new OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			LOG.D(TAG, "onPreparedListener");
			// The field is checked because onDestroy sets it to null after releasing the player.
			if (mMediaPlayer != null) {
				mMediaPlayer.start();
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LOG.W(TAG, "onActivityResult() - start resultCode = " + resultCode);
		LOG.W(TAG, "onActivityResult() - start requestCode = " + requestCode);

		// Cancelled or failed requests are ignored, leaving the shown avatars and temporary
		// bitmaps as they were.
		if (resultCode == Activity.RESULT_OK) {
			LOG.W(TAG, "onActivityResult() - RESULT_OK");
			LOG.D(TAG, "onActivityResult() - RESULT_OK requestCode = "
					+ requestCode);

			switch (requestCode) {
				// Falls back to the cache file when the result has no URI. The result is shown as
				// player 1's avatar but not kept as a temporary bitmap, so Enter does not save it.
				case CROP_PHOTO: {
					Uri uri;
					Bitmap photo = null;

					try {
						uri = data.getData();
						if (uri == null) {
							uri = Uri.fromFile(mCameraCache);
						}

						photo = scaleImage(mActivity, uri, mCameraCache);
						this.mImgPlayer1.setImageBitmap(photo);
					} catch (Throwable t) {
						LOG.E(TAG, "onActivityResult() - failed to upload avatar",
								t);
					}
					break;
				}

				case SELECT_FILE: {
					// Camera and gallery results both arrive here; without a result intent there
					// is nothing to read.
					if (data == null) {
						LOG.W(TAG, "onActivityResult() - data is null");
						return ;
					}
					Uri selectedImage;
					Bitmap photo = null;

					try {
						selectedImage = data.getData();
						LOG.D(TAG, "selectedImage = " + selectedImage);
						if (selectedImage == null) {
							// A camera result without a URI carries its picture as a Parcelable
							// bitmap under "data"; it is stored in the MediaStore first so
							// scaleImage can open it by URI.
							Bitmap resizeBitmap = (Bitmap) data.getExtras().getParcelable("data");
							selectedImage = getImageUri(mActivity, resizeBitmap);
						}
						// scaleImage overwrites the cache file and returns a freshly decoded copy;
						// a null result leaves both avatars unchanged.
						photo = scaleImage(mActivity, selectedImage, mCameraCache);
						LOG.D(TAG, "photo = " + photo);
						if (photo == null) {
							LOG.W(TAG, "onActivityResult() - photo is null");
							return ;
						}

						// setImageResource(0) clears any drawable before the bitmap is set; the
						// photo is only kept as a temporary bitmap until Enter.
						if (mChoosePlayerNumber == 1) {
							mImgPlayer1.setImageResource(0);
							mImgPlayer1.setImageBitmap(photo);
							mPlayer1TempBitmap = photo;

						} else {
							mImgPlayer2.setImageResource(0);
							mImgPlayer2.setImageBitmap(photo);
							mPlayer2TempBitmap = photo;
						}
					} catch (Throwable t) {
						// Catching Throwable also covers errors such as OutOfMemoryError during
						// decoding, so a failed pick is only logged.
						LOG.E(TAG, "onActivityResult() - failed to scaleImage",
								t);
					}
					break;
				}
				default:
					break;
			}
		}

		LOG.W(TAG, "onActivityResult() - end");
	}

	/**
	 * Stream wrapper whose skip keeps going until n bytes are skipped or the stream ends, since
	 * the wrapped stream's skip may return 0 before the end; scaleImage hands these wrappers to
	 * BitmapFactory for its pixel decodes.
	 */
	private static class FlushedInputStream extends FilterInputStream {
	    public FlushedInputStream(InputStream inputStream) {
	        super(inputStream);
	    }

	    @Override
	    public long skip(long n) throws IOException {
	        long totalBytesSkipped = 0L;

	        // Example: n = 100 and the wrapped skip returns 60 and then 0. One byte is read to
	        // tell a stall from the end; if a byte came back the total becomes 61 and the loop
	        // asks for 39 more, and if read returned -1 the method returns 60.
	        while (totalBytesSkipped < n) {
	            long bytesSkipped = this.in.skip(n - totalBytesSkipped);
	            if (bytesSkipped == 0L) {
	                  int b = read();
	                  if (b < 0) {
	                      break;  // we reached EOF
	                  } else {
	                      bytesSkipped = 1; // we read one byte
	                  }
	           }

	            totalBytesSkipped += bytesSkipped;
	        }

	        return totalBytesSkipped;
	    }
	}

	/**
	 * Decodes photoUri into a bitmap bounded by mImgPlayer1's size, rotates it by its MediaStore
	 * orientation, writes the re-encoded image to cameraCacheFile and returns a new bitmap decoded
	 * from those bytes. It reads mImgPlayer1, so it must run after initView, and it throws
	 * IOException when the URI or the cache file cannot be opened.
	 */
	public Bitmap scaleImage(Context context, Uri photoUri, File cameraCacheFile) throws IOException {
		InputStream is = context.getContentResolver().openInputStream(photoUri);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// With inJustDecodeBounds set, this first decode returns no bitmap and only fills
		// o.outWidth and o.outHeight, so the size is known without loading pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, o);
		is.close();
		Bitmap bitmap = null;

		// getOrientation gives -1 when the URI has no single MediaStore orientation row; such
		// images skip both the size check and rotation.
		int rotationAngle = getOrientation(context, photoUri);
        if (rotationAngle >= 0) {
            int imageHeight = 0;
            int imageWidth = 0;
            // A quarter turn swaps width and height after rotation, so they are swapped before
            // comparing. Example: a stored 4000x3000 image at 90 degrees is compared as 3000 wide
            // by 4000 high.
            if (rotationAngle == 90 || rotationAngle == 270) {
                imageWidth = o.outHeight;
                imageHeight = o.outWidth;
            } else {
                imageWidth = o.outWidth;
                imageHeight = o.outHeight;
            }
            // Both players' images are bounded by mImgPlayer1's maximum width and its current
            // height.
            if (imageWidth > mImgPlayer1.getMaxWidth() || imageHeight > mImgPlayer1.getHeight()) {
                float widthRatio = (float) imageWidth / mImgPlayer1.getMaxWidth();
                float heightRatio = (float) imageHeight / mImgPlayer1.getHeight();
                float maxRatio = Math.max(widthRatio, heightRatio);

                is = context.getContentResolver().openInputStream(photoUri);
                BitmapFactory.Options option = new BitmapFactory.Options();
                // The cast truncates: a width ratio of 5.6 and a height ratio of 3.2 give
                // inSampleSize 5, which the decoder rounds down to a power of two. A largest ratio
                // below 2 gives 1, a full-size decode.
                option.inSampleSize = (int) maxRatio;
                bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is), null, option);

            } else {
                is = context.getContentResolver().openInputStream(photoUri);
                // Because o still has inJustDecodeBounds set from the first pass, this decode
                // returns null, and the full decode after the null check supplies the bitmap.
                bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is), null, o);
            }
        } else {
            is = context.getContentResolver().openInputStream(photoUri);
            // Uses the same bounds-only options, so bitmap is null here as well.
            bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is), null, o);
	    }
		is.close();

		// Reached whenever a decode above returned null, including both branches that reuse o; it
		// decodes at full size with default options.
		if (bitmap == null) {
			is = context.getContentResolver().openInputStream(photoUri);
			bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is));
			is.close();
		}

	    // Angles 0 and -1 both skip rotation. createBitmap with filtering builds a new rotated
	    // bitmap; for example, 90 degrees turns a 400x300 bitmap into 300x400.
	    if (rotationAngle > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

		// The cache file is truncated and rewritten on each call. Its format follows the source
		// MIME type: PNG only for image/png, JPEG at quality 100 for everything else, including an
		// unknown type.
		FileOutputStream fos = new FileOutputStream(cameraCacheFile);
		String fileFormat = context.getContentResolver().getType(photoUri);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		if (fileFormat != null) {
			if (fileFormat.equals("image/png")) {
				bitmap.compress(CompressFormat.PNG, 100, bos);
				bitmap.compress(CompressFormat.PNG, 100, fos);

			} else {
				bitmap.compress(CompressFormat.JPEG, 100, bos);
				bitmap.compress(CompressFormat.JPEG, 100, fos);
			}

		} else {
			bitmap.compress(CompressFormat.JPEG, 100, bos);
			bitmap.compress(CompressFormat.JPEG, 100, fos);
		}

		// The byte array keeps the encoded image after the source bitmap is recycled; the caller
		// gets a new bitmap decoded from these bytes, not the one drawn above.
		byte[] array = bos.toByteArray();
		bos.flush();
		bos.close();
		fos.flush();
		fos.close();
		// Frees the pixels of the working bitmap; the returned bitmap is decoded separately from
		// the byte array.
		bitmap.recycle();

		return BitmapFactory.decodeByteArray(array, 0, array.length);
	}

	/**
	 * Reads the ORIENTATION column, in degrees, of the MediaStore row for photoUri. Returns -1
	 * when the query gives no cursor or not exactly one row, so callers can tell an unknown angle
	 * from 0.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri, new String[] {MediaStore
                .Images.ImageColumns.ORIENTATION },   null, null, null);

        if (cursor == null) {
            return -1;
        }

        if (cursor.getCount() != 1) {
            cursor.close();
            return -1;
        }

        // With exactly one row checked above, moveToFirst lands on it, and column 0 is the only
        // column requested.
        cursor.moveToFirst();
        int orientation = cursor.getInt(0);
        cursor.close();
        return orientation;
    }

	/**
	 * Replaces the content frame with the fragment for toTag. Only tag 3 is handled; any other
	 * value returns with the transaction begun but never committed. With bIsFromSetting, the top
	 * back-stack entry is popped first.
	 */
	private void launchFragment(int toTag, boolean bIsFromSetting) {
		LOG.V(TAG, "[launchFragment] tag = " + toTag);

		FragmentManager fm = this.getFragmentManager();
		if (fm == null) {
			LOG.W(TAG, "[launchFragment] FragmentManager is null.");
			return ;
		}

		FragmentTransaction ft = fm.beginTransaction();
		if (ft == null) {
			LOG.W(TAG, "[launchFragment] FragmentTransaction is null.");
			return ;
		}

		if (bIsFromSetting) {
			fm.popBackStack();
		}

		if (toTag == 3) {
			if (this.mStartGameFragment == null) {
				this.mStartGameFragment = new StartGameFragment();
			}
			// Static flag raised on every launch from this screen; nothing in this class clears
			// it.
			TriumphUtils.mIsStartFromConfig = true;
			// Adding to the back stack lets Back return to this screen. commitAllowingStateLoss
			// does not throw if the activity's state was already saved, but the change may then
			// not be restored with that state.
			ft.replace(R.id.content_frame, this.mStartGameFragment, StartGameFragment.TAG)
				.addToBackStack(StartGameFragment.TAG)
				.commitAllowingStateLoss();
		}
	}
}
