/*
 * Hosts the app's fragments in one content frame, asks for runtime permissions, prompts to turn on
 * Bluetooth and GPS, and creates the app and record folders. A BLE scan looks for a device named
 * "TRIUMPH Sports". A match stores its address in static Constants fields and binds
 * GameBluetoothService, whose connect and disconnect broadcasts go to the game or home fragment
 * and drive one shared alert dialog. Sound runs through a Handler of numbered messages: one
 * MediaPlayer plays raw tracks or recorded goal clips and, while the random-music flag is set,
 * loads a random track on each completion, while a second, pre-prepared player plays the click
 * sound. onDestroy, a GATT disconnect and Bluetooth turning off all repeat the same teardown
 * steps: disconnect, refresh the device cache, close, clear the adapter and unbind if bound.
 */
package com.velmeto.triumphairhockey;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import com.velmeto.triumphairhockey.dialog.AlertMessageDialog;
import com.velmeto.triumphairhockey.fragment.GameFragment;
import com.velmeto.triumphairhockey.fragment.HomeFragment;
import com.velmeto.triumphairhockey.fragment.SplashFragment;
import com.velmeto.triumphairhockey.fragment.StartGameFragment;
import com.velmeto.triumphairhockey.service.GameBluetoothService;
import com.velmeto.triumphairhockey.utils.Constants;
import com.velmeto.triumphairhockey.utils.LOG;
import com.velmeto.triumphairhockey.utils.LocalBroadcastHelper;
import com.velmeto.triumphairhockey.utils.TriumphUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so the results passed on from
 * onRequestPermissionsResult arrive at onPermissionsGranted and onPermissionsDenied.
 */
public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = "MainActivity";

    /**
     *only permission from Bluetooth
     */
    private static final int REQUEST_ENABLE_BT = 1001;

    /**
     *only permission from Location
     */
    private static final int REQUEST_CODE_LOC = 1002;


    /**
     * Latest splash and home fragments made by launchFragment; each call that shows one replaces
     * the reference with a new instance, while lookups elsewhere go by tag.
     */
    private HomeFragment mHomeFragment = null;
    private SplashFragment mSplashFragment = null;

    /**
     * True until the first onResume, so the splash fragment is launched once per activity instance
     * rather than on every return to the foreground.
     */
    private boolean mFirstLaunch = true;

    /**
     * Main player, shared by the handler messages and the completion chain; it gets a data source
     * only when a message asks for sound, and the prepared listener then starts it.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * Plays the click sound; it is prepared once at creation so a click message can start it at
     * once.
     */
    private MediaPlayer mClickMediaPlayer = null;
    /**
     * The activity itself, set in onCreate and used for resources, system services, binding and
     * dialogs.
     */
    private Context mContext = null;
    /**
     * While true, each completion of the main player loads another random track; set by the
     * game-start and goal messages, cleared by the app-start, game-end and stop messages and in
     * onDestroy.
     */
    private boolean mIsRandomMusicState = false;

    /**
     * Single alert shown while the device is not bound or connected; created on first need, reused
     * by checkBluetoothStatus, message 11 and the disconnect receiver, and dismissed on connect.
     */
    private AlertMessageDialog mAlertMessageDialog = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The results reach EasyPermissions below, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity with the granted or denied subset of the requested
        // permissions.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        LOG.D(TAG, "onRequestPermissionsResult permissions = " + permissions);
        LOG.D(TAG, "onRequestPermissionsResult grantResults = " + grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        LOG.D(TAG, "onPermissionsGranted");
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Logs only how many permissions were denied, not their names.
        Log.d(TAG, "onPermissionsDenied() called with: " + "requestCode = [" + requestCode + "], perms = [" + perms.size() + "]");

        // When a denied permission was refused permanently, a new request can no longer show a
        // prompt, so the settings dialog with the rationale string is the only way back; a normal
        // denial shows nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).setRationale(R.string.common_permisson_message).build().show();
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set before anything else because createClickMediaPlayer, turnGpsOn and the Bluetooth
        // lookup below all use it.
        mContext = this;

        // Asked for together in one prompt; hasPermissions is true only when every entry is
        // already granted.
        String[] requestedPermissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH
        };

        if (!EasyPermissions.hasPermissions(this, requestedPermissions)) {

            LOG.D(TAG, "HERE");

            // Request code 1 and the rationale text go to EasyPermissions; the answer comes back
            // through onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this,
                    "WRITE_EXTERNAL_STORAGE", 1,
                    requestedPermissions);

        }


        // Asks the system to enable Bluetooth if it is off; the answer arrives in onActivityResult
        // under REQUEST_ENABLE_BT and is only logged.
        turnBlueToothOn();

        // Both players must exist before the handler receives sound messages.
        createMediaPlayer();
        createClickMediaPlayer();

        // The folders exist before any recording is saved to the record folder, which onDestroy
        // empties again.
        createFolder();

        // Keeps the screen awake for as long as this activity's window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        turnGpsOn();


        // The adapter goes into the static Constants field; the delayed scan in onResume, both
        // receivers and onDestroy read or clear that field, and no scan starts while it is null.
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        LOG.D(TAG, "bluetoothManager = " + bluetoothManager);
        if (bluetoothManager != null) {
            Constants.mBluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // initialize
        final IntentFilter filter = new IntentFilter();
        // The Bluetooth service broadcasts these actions locally. Both receivers are registered
        // here and unregistered in onStop, so a resume without a stop does not register them twice.
        filter.addAction(GameBluetoothService.ACTION_GATT_CONNECTED);
        filter.addAction(GameBluetoothService.ACTION_GATT_DISCONNECTED);
        LocalBroadcastHelper.registerReceiver(mContext, mStatusListener, filter);

        // System on and off changes come from the platform, not from the service, so this receiver
        // uses the normal registerReceiver instead of the local broadcast helper.
        final IntentFilter bluetoothfilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mbluetoothStateReceiver, bluetoothfilter);
    }

    @Override
    protected void onResume() {
        LOG.D(TAG, "onResume");
        super.onResume();

        // launch fragment.
        if (mFirstLaunch) {
            // Value 0 selects the splash fragment.
            launchFragment(0);
            mFirstLaunch = false;
        }

        // Reset before posting the delayed start. The runnable starts a scan one second later only
        // if no scan result has set the flag in the meantime. It reads Constants.mBluetoothAdapter
        // again when it runs, not when it is posted, and skips the scan if Bluetooth off or
        // onDestroy has cleared it.
        Constants.mIsScanning = false;

        LOG.D(TAG, "mBluetoothAdapter = " + Constants.mBluetoothAdapter);

        if (Constants.mBluetoothAdapter != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LOG.D(TAG, "1000 mHandler.postDelayed mIsScanning = " + Constants.mIsScanning);
                    if (!Constants.mIsScanning && Constants.mBluetoothAdapter != null) {
                        // startLeScan returns false when the scan cannot start; the result is only
                        // logged.
                        boolean isStartLeScan = Constants.mBluetoothAdapter.startLeScan(mLeScanCallback);
                        LOG.D(TAG, "mHandler.postDelayed isStartLeScan = " + isStartLeScan);
                    }
                }
            }, 1000);
        }

        // Runs on every resume: shows the shared alert unless the service is already bound, and
        // dismisses it when bound.
        checkBluetoothStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.V(TAG, "onPause() - start");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LOG.V(TAG, "onStop() - start");

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on onStart having registered both receivers.
        unregisterReceiver(mbluetoothStateReceiver);

        LocalBroadcastHelper.unregisterReceiver(mContext, mStatusListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.V(TAG, "onDestroy() - start");

        // Static player pictures and names are cleared so they do not carry over past this
        // activity.
        TriumphUtils.mPlayer1Bitmap = null;
        TriumphUtils.mPlayer2Bitmap = null;

        TriumphUtils.mPlayer1Name = null;
        TriumphUtils.mPlayer2Name = null;

        // Both players are stopped and released here and nowhere else; the null checks in the
        // prepared and completion listeners then skip work.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mClickMediaPlayer != null) {
            mClickMediaPlayer.stop();
            mClickMediaPlayer.release();
            mClickMediaPlayer = null;
        }

        // Recorded clips are deleted on each destroy, so recordings last for one activity
        // lifetime; the folder itself is kept.
        File recodeFileFolder = new File(TriumphUtils.SD_CARD_APP_RECORD);
        LOG.D(TAG, "onDestroy recodeFileFolder.exists() = " + recodeFileFolder.exists());
        if (recodeFileFolder.exists() && recodeFileFolder.isDirectory()) {
            String[] children = recodeFileFolder.list();
            LOG.D(TAG, "onDestroy children.length = " + children.length);
            for (int i = 0; i < children.length; i++) {
                new File(recodeFileFolder, children[i]).delete();
            }
        }


        // Cleared so no later completion loads another random track.
        mIsRandomMusicState = false;

        // Scanning is stopped even when no scan result has set the flag yet.
        Constants.mIsScanning = false;
        // Must run before the adapter is cleared below, since stopping the scan needs the adapter.
        if (Constants.mBluetoothAdapter != null) {
            Constants.mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        // Each step checks the service again; the order is disconnect, refresh the device cache,
        // then close, the same order used on a GATT disconnect and when Bluetooth turns off.
        if (Constants.mBluetoothLeService != null) {
            Constants.mBluetoothLeService.disconnect();
        }
        if (Constants.mBluetoothLeService != null) {
            Constants.refreshDeviceCache();
        }
        if (Constants.mBluetoothLeService != null) {
            Constants.mBluetoothLeService.close();
        }

        // With the adapter null, a delayed scan from onResume that is still pending does nothing.
        Constants.mBluetoothAdapter = null;

        LOG.D(TAG, "mIsServiceBind = " + Constants.mIsServiceBind);

        // The flag guards unbindService, which throws IllegalArgumentException for a connection
        // that is not bound; it is cleared before unbinding.
        if (Constants.mIsServiceBind) {
            Constants.mIsServiceBind = false;
            mContext.unbindService(mServiceConnection);
        }

    }

    @Override
    public void onBackPressed() {
        // Pop the backstack rather than finishing the activity.
        // If no backstack items then let super method results in same behaviour.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        LOG.D(TAG, "onBackPressed count = " + count);
        // With an empty back stack the default behaviour runs, which finishes the activity.
        if (count == 0) {
            super.onBackPressed();
        } else {
            LOG.D(TAG, "onBackPressed getSupportFragmentManager().findFragmentByTag(StartGameFragment.TAG) = " + getSupportFragmentManager().findFragmentByTag(StartGameFragment.TAG));
            // While a fragment tagged StartGameFragment.TAG is added, back clears the whole stack
            // at once; otherwise it goes back one entry. Example: three entries with that fragment
            // present pops all three, without it only the top one.
            if (getSupportFragmentManager().findFragmentByTag(StartGameFragment.TAG) != null) {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }


    /**
     * mkdir makes only one level, so the app folder is made first and the record folder inside it
     * second; existing folders are left alone and a failed mkdir is ignored.
     */
    private void createFolder() {
        // app folder on the SD card
        File f = new File(TriumphUtils.SD_CARD_APP);
        if (!f.exists()) {
            f.mkdir();
        }

        // record folder inside the app folder
        File f_record = new File(TriumphUtils.SD_CARD_APP_RECORD);
        if (!f_record.exists()) {
            f_record.mkdir();
        }
    }

    /**
     * Create a MediaPlayer.
     */
    private void createMediaPlayer() {

        try {
            // The main player starts idle with no data source; each sound message resets it and
            // sets one.
            mMediaPlayer = new MediaPlayer();
            // Each successful prepareAsync on this player ends in onPrepared, which starts
            // playback, so preparing a source means playing it.
            mMediaPlayer.setOnPreparedListener(onPreparedListener);
            // Returning false leaves the error unhandled, so the player also calls the completion
            // listener, which resets it and may load the next random track.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    LOG.E(TAG, "ErrorCode : " + what);

                    return false;
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        LOG.D(TAG, "onCompletion");
                        // Stop then reset returns the player to the idle state, which
                        // setDataSource needs before the next random track is loaded.
                        if (mMediaPlayer != null) {
                            mMediaPlayer.stop();
                            mMediaPlayer.reset();

                            // Example: after message 2 plays the game-start track, this sees true
                            // and loads a random track; that track's completion comes back here,
                            // so tracks keep following one another until a message clears the
                            // flag.
                            if (mIsRandomMusicState) {
                                playRandomMusic();
                            }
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

    private void createClickMediaPlayer() {

        try {
            mClickMediaPlayer = new MediaPlayer();
            // A fresh player is reset to the idle state before its data source is set.
            mClickMediaPlayer.reset();

            AssetFileDescriptor afd1 = mContext.getResources().openRawResourceFd(R.raw.click);
            // When no descriptor comes back, the method returns before any listener is set,
            // leaving an unprepared player.
            if (afd1 == null) return;
            try {
                mClickMediaPlayer.setDataSource(afd1.getFileDescriptor(), afd1.getStartOffset(), afd1.getLength());
                afd1.close();
                // Prepared synchronously so the sound is ready as soon as creation ends; a failure
                // is only logged and leaves the player unprepared.
                mClickMediaPlayer.prepare();
            } catch (IOException ioe) {
                Log.d(TAG, "create failed:", ioe);
            } catch (IllegalArgumentException ae) {
                Log.d(TAG, "create failed:", ae);
            } catch (SecurityException se) {
                Log.d(TAG, "create failed:", se);
            }

            mClickMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    LOG.E(TAG, "mClickMediaPlayer ErrorCode : " + what);

                    return false;
                }
            });

            // The completion body does nothing; a later start from message 10 plays the sound
            // again from the beginning.
            mClickMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        LOG.D(TAG, "mClickMediaPlayer onCompletion");

                        if (mClickMediaPlayer != null) {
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

    /**
     * used to find if bluetooth is turned on or not. if not, it asks the user to turn it on.
     */
    private void turnBlueToothOn() {
        // Uses the default adapter directly, apart from the Constants adapter that onCreate sets
        // later.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        LOG.D(TAG, "mBluetoothAdapter.isEnabled() = " + bluetoothAdapter.isEnabled());
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * check Permission
     */
    @TargetApi(23)
    public void checkBTPermissions() {
        LOG.D(TAG, "checkBTPermissions Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checkSelfPermission returns 0 for granted and -1 for denied, so the sum is 0 only
            // when both are granted. Example: fine granted (0) plus coarse denied (-1) gives -1,
            // and both are requested.
            int permissionCheck = this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            LOG.D(TAG, "checkBTPermissions permissionCheck11 = " + permissionCheck);
            permissionCheck += this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            LOG.D(TAG, "checkBTPermissions permissionCheck22 = " + permissionCheck);
            if (permissionCheck != 0) {

                // Sent through the platform call under REQUEST_ENABLE_BT, the same code as the
                // enable-Bluetooth intent; the result still passes through
                // onRequestPermissionsResult.
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ENABLE_BT);
            }
        } else {
            Log.d(TAG, "checkBTPermissions: No need to check permissions. SDK version < LOLLIPOP.");
        }
    }

    private void accessLocationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int accessCoarseLocation = this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            int accessFineLocation = this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            // Collects only the permissions not yet granted. Example: coarse granted and fine
            // denied gives a list holding only ACCESS_FINE_LOCATION.
            List<String> listRequestPermission = new ArrayList<String>();

            LOG.D(TAG, "accessLocationPermission accessCoarseLocation = " + accessCoarseLocation);
            LOG.D(TAG, "accessLocationPermission accessFineLocation = " + accessFineLocation);

            if (accessCoarseLocation != PackageManager.PERMISSION_GRANTED) {
                listRequestPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (accessFineLocation != PackageManager.PERMISSION_GRANTED) {
                listRequestPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            LOG.D(TAG, "accessLocationPermission listRequestPermission = " + listRequestPermission);

            if (!listRequestPermission.isEmpty()) {// 未授予的权限为空，表示都授予了
                // The answer comes back through onRequestPermissionsResult with REQUEST_CODE_LOC.
                requestPermissions(listRequestPermission.toArray(new String[listRequestPermission.size()]), REQUEST_CODE_LOC);
            }
        }
    }

    /**
     * turn on gps
     */
    private void turnGpsOn() {
        // Only checked on Android 6.0 and later; older versions never see the prompt.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is checked; when it is off, a non-cancelable dialog offers the
            // location settings, and "No" just closes it.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String message = mContext.getString(R.string.location_permission);
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                // Nothing waits for the answer; onCreate carries on while the dialog is shown.
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }


    /**
     * launch fragment by value
     *
     * @param value 0 for the splash fragment, 1 for the home fragment
     */
    public void launchFragment(int value) {
        LOG.V(TAG, "[launchFragment] tag = " + value);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null) {
            LOG.W(TAG, "[launchFragment] FragmentManager is null.");
            return;
        }

        LOG.V(TAG, "onHomeButtonPressed() - fm.getBackStackEntryCount() = " + fragmentManager.getBackStackEntryCount());
        // Popping to entry 0 inclusive empties the back stack, so the new fragment fills the
        // content frame with nothing left to go back to.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }


        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (transaction == null) {
            LOG.W(TAG, "[launchFragment] FragmentTransaction is null.");
            return;
        }

        // Any value other than 0 or 1 still empties the back stack but shows no new fragment.
        switch (value) {
            case 0:
                mSplashFragment = new SplashFragment();
                // commitAllowingStateLoss lets the replacement go through even after the activity
                // state was saved, at the cost of it being lost if that state is restored.
                transaction.replace(R.id.content_frame, mSplashFragment, SplashFragment.TAG).commitAllowingStateLoss();
                break;
            case 1:
                mHomeFragment = new HomeFragment();
                transaction.replace(R.id.content_frame, mHomeFragment, HomeFragment.TAG).commitAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            LOG.D(TAG, "onPreparedListener");
            // Skips the start when the listener runs after onDestroy released and cleared the
            // player.
            if (mMediaPlayer != null)
                mMediaPlayer.start();
        }
    };

    private void playMusicByRawId(int rawId) {
        // Reset first, so this works from any state, including mid-playback; playback itself
        // starts later in onPrepared.
        mMediaPlayer.reset();
        AssetFileDescriptor afd1 = mContext.getResources().openRawResourceFd(rawId);
        if (afd1 == null) return;
        try {
            mMediaPlayer.setDataSource(afd1.getFileDescriptor(), afd1.getStartOffset(), afd1.getLength());
            // The player no longer needs the descriptor once setDataSource returns, so it is
            // closed before preparing.
            afd1.close();
            // Failures are only logged; the player then stays idle and no sound plays.
            mMediaPlayer.prepareAsync();
        } catch (IOException ioe) {
            Log.d(TAG, "create failed:", ioe);
        } catch (IllegalArgumentException ae) {
            Log.d(TAG, "create failed:", ae);
        } catch (SecurityException se) {
            Log.d(TAG, "create failed:", se);
        }
    }

    /**
     * Stop then reset leaves the player idle, so a following message can load a new source
     * straight away.
     */
    private void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }
    }

    private void playRandomMusic() {

        // nextInt(15) gives 0 to 14: 0 to 12 pick organ01 to organ13, while 13 and 14 keep the
        // defense track and, when a game fragment is present, play its animation 0. Example: 4
        // selects organ05.
        int randomNumber = new Random().nextInt(15);

        LOG.D(TAG, "randomNumber = " + randomNumber);

        int rawID = R.raw.defense;

        switch (randomNumber) {
            case 0:
                rawID = R.raw.organ01;
                break;
            case 1:
                rawID = R.raw.organ02;
                break;
            case 2:
                rawID = R.raw.organ03;
                break;
            case 3:
                rawID = R.raw.organ04;
                break;
            case 4:
                rawID = R.raw.organ05;
                break;
            case 5:
                rawID = R.raw.organ06;
                break;
            case 6:
                rawID = R.raw.organ07;
                break;
            case 7:
                rawID = R.raw.organ08;
                break;
            case 8:
                rawID = R.raw.organ09;
                break;
            case 9:
                rawID = R.raw.organ10;
                break;
            case 10:
                rawID = R.raw.organ11;
                break;
            case 11:
                rawID = R.raw.organ12;
                break;
            case 12:
                rawID = R.raw.organ13;
                break;
            case 13:
                LOG.D(TAG, "getSupportFragmentManager().findFragmentByTag(GameFragment.TAG) = " + getSupportFragmentManager().findFragmentByTag(GameFragment.TAG));
                if (getSupportFragmentManager().findFragmentByTag(GameFragment.TAG) != null) {
                    ((GameFragment) getSupportFragmentManager().findFragmentByTag(GameFragment.TAG)).playAnimation(0);
                }
                break;
            default:
                if (getSupportFragmentManager().findFragmentByTag(GameFragment.TAG) != null) {
                    ((GameFragment) getSupportFragmentManager().findFragmentByTag(GameFragment.TAG)).playAnimation(0);
                }
                break;
        }

        // No reset here: the completion listener has already stopped and reset the player before
        // calling this method, which setDataSource needs.
        AssetFileDescriptor afd1 = mContext.getResources().openRawResourceFd(rawID);
        if (afd1 == null) return;
        try {
            mMediaPlayer.setDataSource(afd1.getFileDescriptor(), afd1.getStartOffset(), afd1.getLength());
            afd1.close();
            mMediaPlayer.prepareAsync();
        } catch (IOException ioe) {
            Log.d(TAG, "create failed:", ioe);
        } catch (IllegalArgumentException ae) {
            Log.d(TAG, "create failed:", ae);
        } catch (SecurityException se) {
            Log.d(TAG, "create failed:", se);
        }

    }

    /**
     * Message codes: 1 app start, 2 game start with random music, 5 game end, 6 stop, 7 goal, 8
     * pause, 9 resume, 10 click, 11 Bluetooth alert; other codes are ignored. Built without a
     * looper argument, it handles messages on the thread that creates the activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            LOG.D(TAG, "mHandler msg.what = " + msg.what);

            // Only message 7 reads the bundle, for the scoring player.
            Bundle bundle = msg.getData();

            switch (msg.what) {
                case 1:
                    mIsRandomMusicState = false;
                    playMusicByRawId(R.raw.app_start);
                    break;
                case 2:

                    // The flag is set before the track plays, so when the game-start track ends
                    // the random tracks begin.
                    mIsRandomMusicState = true;
                    playMusicByRawId(R.raw.game_start);

                    break;
                // Game end and stop clear the flag so no random track follows them.
                case 5:
                    mIsRandomMusicState = false;
                    playMusicByRawId(R.raw.game_end);
                    break;
                case 6:
                    mIsRandomMusicState = false;
                    stopMediaPlayer();
                    break;
                case 7:

                    File recodeFileFolder = new File(TriumphUtils.SD_CARD_APP_RECORD);
                    LOG.D(TAG, "MSG_PLAY_MUSIC_GOAL recodeFileFolder.exists() = " + recodeFileFolder.exists());

                    // Recordings are tried only when TriumphUtils.mIsStartFromConfig is set and
                    // the record folder exists with at least one file; each other case plays the
                    // raw goal track.
                    if (TriumphUtils.mIsStartFromConfig) {
                        if (recodeFileFolder.exists()) {

                            File[] getPointsFiles = recodeFileFolder.listFiles();
                            if (getPointsFiles.length > 0) {
                                //when has records , then play it .

                                String getPointsPlayer = bundle.getString("getPointsPlayer");
                                LOG.D(TAG, "MSG_PLAY_MUSIC_GOAL player = " + getPointsPlayer);

                                // "01" plays record1.amr and "02" plays record2.amr when that file
                                // exists, else the goal track; any other value starts no sound
                                // here.
                                if (getPointsPlayer.equals("01")) {
                                    File playerOneInFile = new File(TriumphUtils.SD_CARD_APP_RECORD + "/record1.amr");
                                    if (playerOneInFile.exists()) {
                                        try {
                                            mMediaPlayer.reset();
                                            // Only an IOException from setting this path falls
                                            // back to the goal track; a failure during the
                                            // asynchronous prepare reaches the error listener
                                            // instead.
                                            mMediaPlayer.setDataSource(TriumphUtils.SD_CARD_APP_RECORD + "/record1.amr");
                                            mMediaPlayer.prepareAsync();
                                        } catch (IOException e) {
                                            LOG.D(TAG, "e = " + e);

                                            // can't play record, then play default music.
                                            playMusicByRawId(R.raw.goal);
                                        }
                                    } else {
                                        // it has no record(player only) ,then play default music.

                                        playMusicByRawId(R.raw.goal);
                                    }
                                } else if (getPointsPlayer.equals("02")) {
                                    File playerTwoInFile = new File(TriumphUtils.SD_CARD_APP_RECORD + "/record2.amr");
                                    if (playerTwoInFile.exists()) {
                                        try {
                                            mMediaPlayer.reset();
                                            mMediaPlayer.setDataSource(TriumphUtils.SD_CARD_APP_RECORD + "/record2.amr");
                                            mMediaPlayer.prepareAsync();
                                        } catch (IOException e) {
                                            LOG.D(TAG, "e = " + e);
                                            // can't play record, then play default music.

                                            playMusicByRawId(R.raw.goal);
                                        }
                                    } else {
                                        // it has no record(player only) ,then play default music.

                                        playMusicByRawId(R.raw.goal);
                                    }
                                }
                            } else {
                                // it has no files in recode/ , then play default music.

                                playMusicByRawId(R.raw.goal);
                            }
                        } else {
                            // it has no recode/ folder, then play default music.

                            playMusicByRawId(R.raw.goal);
                        }
                    } else {

                        playMusicByRawId(R.raw.goal);
                    }


                    // play animation in board
                    mIsRandomMusicState = true;

                    // The flag is set after the goal sound starts loading, so random tracks resume
                    // when it ends; the game fragment, if present, plays animation 1.
                    LOG.D(TAG, "getSupportFragmentManager().findFragmentByTag(GameFragment.TAG) = " + getSupportFragmentManager().findFragmentByTag(GameFragment.TAG));
                    if (getSupportFragmentManager().findFragmentByTag(GameFragment.TAG) != null) {
                        ((GameFragment) getSupportFragmentManager().findFragmentByTag(GameFragment.TAG)).playAnimation(1);
                    }

                    break;
                case 8:
                    // Messages 8 and 9 pause and resume whatever the main player currently holds.
                    if (mMediaPlayer != null) {
                        mMediaPlayer.pause();
                    }
                    break;
                case 9:
                    if (mMediaPlayer != null) {
                        mMediaPlayer.start();
                    }
                    break;
                case 10:

                    LOG.D(TAG, "mClickMediaPlayer = " + mClickMediaPlayer);

                    // Starts the click player prepared at creation.
                    if (mClickMediaPlayer != null) {
                        mClickMediaPlayer.start();
                    }

                    break;
                case 11:

                    LOG.D(TAG, "MSG_SHOW_CONNECT_DIALOG");
                    if (mAlertMessageDialog != null) {
                        if (mAlertMessageDialog.isShowing()) {
                            // A dialog already showing is left alone; returning here has the same
                            // effect as break.
                            return;
                        } else {
                            mAlertMessageDialog.show();
                        }
                    } else {
                        mAlertMessageDialog = new AlertMessageDialog(mContext, getString(R.string.alert_bluetooth));
                        mAlertMessageDialog.show();

                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Lets code holding this activity send the numbered messages handled above.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Result of the request to enable Bluetooth.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.D(TAG, "onActivityResult resultCode = " + resultCode + " requestCode = " + requestCode);
        // Only logged; nothing asks again when the user refuses.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                LOG.D(TAG, "bluetooth enable");
            } else {
                LOG.D(TAG, "bluetooth disable");
            }
        }
    }


    private void checkBluetoothStatus() {

        // Bound means the service is up, so the alert is dismissed; otherwise it is shown, created
        // on first use.
        if (Constants.mIsServiceBind) {
            if (mAlertMessageDialog != null) {
                mAlertMessageDialog.dismiss();
            }
        } else {
            if (mAlertMessageDialog != null) {
                if (!mAlertMessageDialog.isShowing()) {
                    mAlertMessageDialog.show();
                }
            } else {
                mAlertMessageDialog = new AlertMessageDialog(mContext, getString(R.string.alert_bluetooth));
                mAlertMessageDialog.show();
            }
        }

    }

    /**
     * if App is running in foreground or background.
     *
     * @return true if the first running process is this app
     */
    private boolean applicationInForeground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> services = am.getRunningAppProcesses();
        // Only the first entry of the running-process list is compared, ignoring case, with the
        // package name; true means this app's process is listed first.
        boolean isActivityFound = services.get(0).processName.equalsIgnoreCase(getPackageName());


        LOG.D(TAG, "applicationInForeground getPackageName() = " + (getPackageName()));
        LOG.D(TAG, "applicationInForeground services.get(0).processName = " + (services.get(0).processName));
        LOG.D(TAG, "applicationInForeground isActivityFound = " + isActivityFound);
        return isActivityFound;
    }

    /**
     * BLE scan callback: when the table device is found, stop scanning and bind the Bluetooth service.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            LOG.D(TAG, "onLeScan device = " + device);
            // Any result sets the flag, matching or not, so the delayed start in onResume skips a
            // second scan once devices are being reported.
            Constants.mIsScanning = true;
            // The name check and the bind run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LOG.D(TAG, "device = " + String.valueOf(device));
                    if (device != null) {
                        LOG.D(TAG, "device.getName() = " + device.getName());
                        // Only a device advertising exactly the name "TRIUMPH Sports" is accepted;
                        // others are ignored and scanning goes on.
                        if ((device.getName() != null) && device.getName().equals("TRIUMPH Sports")) {
                            LOG.D(TAG, "device.getAddress() = " + device.getAddress());
                            if (device.getAddress() != null) {
                                // The address is stored before binding so onServiceConnected can
                                // connect to it.
                                Constants.mDeviceAddress = device.getAddress();
                                Constants.mIsScanning = false;
                                if (Constants.mBluetoothAdapter != null) {
                                    Constants.mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                }
                                Intent gattServiceIntent = new Intent(mContext, GameBluetoothService.class);
                                // BIND_AUTO_CREATE creates the service if needed;
                                // onServiceConnected runs once it is bound.
                                mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);


                            }
                        }
                    }
                }
            });
        }
    };
    /**
     * Connection to the Bluetooth service.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LOG.D(TAG, "onServiceConnected");
            // The binder is the service's local binder, so the service object comes from it
            // directly.
            Constants.mBluetoothLeService = ((GameBluetoothService.LocalBinder) iBinder).getService();
            // A failed initialize is only logged; the bind flag is still set and connect is still
            // tried below.
            if (!Constants.mBluetoothLeService.initialize()) {

                LOG.E(TAG, "Unable to initialize Bluetooth");
            }
            LOG.D(TAG, "mDeviceAddress = " + Constants.mDeviceAddress);

            // checkBluetoothStatus and the teardown paths decide on dismissing the alert and
            // unbinding from this flag.
            Constants.mIsServiceBind = true;

            // connect runs only when an address is stored, which the scan callback sets before
            // binding.
            if ((Constants.mDeviceAddress != "") && (Constants.mDeviceAddress != null)) {
                Constants.mBluetoothLeService.connect(Constants.mDeviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            LOG.D(TAG, "onServiceDisconnected");
            // On a lost connection the service reference and bind flag are cleared, so later
            // teardowns skip the service calls and the unbind.
            Constants.mBluetoothLeService = null;
            Constants.mIsServiceBind = false;
        }
    };

    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            LOG.D(TAG, "mStatusListener onReceive action = " + intent.getAction());
            if (intent.getAction().equals(GameBluetoothService.ACTION_GATT_DISCONNECTED)) {

                LOG.D(TAG, "ACTION_GATT_DISCONNECTED");

                LOG.D(TAG, "mStatusListener onReceive action  getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG) = " + getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG));
                LOG.D(TAG, "mStatusListener onReceive action  getSupportFragmentManager().findFragmentByTag(GameFragment.TAG) = " + getSupportFragmentManager().findFragmentByTag(GameFragment.TAG));

                // Disconnect handling goes on only when this app's process is listed first and the
                // game or home fragment is present; otherwise it returns before any teardown.
                if (!applicationInForeground()) return;//application is in background, so not show dialog ....

                // The game fragment is checked first; for the home fragment the back stack is also
                // emptied.
                if (getSupportFragmentManager().findFragmentByTag(GameFragment.TAG) != null) {

                    ((GameFragment) getSupportFragmentManager().findFragmentByTag(GameFragment.TAG)).bluetoothDisconnect();


                } else if (getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG) != null) {


                    ((HomeFragment) getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG)).bluetoothDisconnect();
                    getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                } else {
                    // neither the game nor the home fragment is shown
                    return;

                }

                // The shared alert is shown again, created on first use.
                if (mAlertMessageDialog != null) {
                    if (!mAlertMessageDialog.isShowing()) {
                        mAlertMessageDialog.show();
                    }
                } else {
                    mAlertMessageDialog = new AlertMessageDialog(mContext, getString(R.string.alert_bluetooth));

                    mAlertMessageDialog.show();
                }

                // Same order as onDestroy and the Bluetooth-off case: disconnect, refresh the
                // device cache, then close.
                if (Constants.mBluetoothLeService != null) {
                    Constants.mBluetoothLeService.disconnect();
                }
                if (Constants.mBluetoothLeService != null) {
                    Constants.refreshDeviceCache();
                }

                if (Constants.mBluetoothLeService != null) {
                    Constants.mBluetoothLeService.close();
                }

                // The adapter is dropped and fetched again from the BluetoothManager before
                // scanning restarts.
                Constants.mBluetoothAdapter = null;

                BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                LOG.D(TAG, "bluetoothManager = " + bluetoothManager);
                if (bluetoothManager != null) {
                    Constants.mBluetoothAdapter = bluetoothManager.getAdapter();
                }

                // The flag is cleared before unbinding so later teardowns do not unbind twice.
                if (Constants.mIsServiceBind) {
                    Constants.mIsServiceBind = false;
                    mContext.unbindService(mServiceConnection);
                }

                // Scanning restarts so the device can be found and bound again.
                boolean isStartLeScan = Constants.mBluetoothAdapter.startLeScan(mLeScanCallback);
                LOG.D(TAG, "ACTION_GATT_DISCONNECTED isStartLeScan = " + isStartLeScan);


            }
            // On connect, the game or home fragment is told and the alert is dismissed whether or
            // not it is showing.
            if (intent.getAction().equals(GameBluetoothService.ACTION_GATT_CONNECTED)) {

                LOG.D(TAG, "ACTION_GATT_CONNECTED getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG) = " + getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG));

                if (getSupportFragmentManager().findFragmentByTag(GameFragment.TAG) != null) {

                    ((GameFragment) getSupportFragmentManager().findFragmentByTag(GameFragment.TAG)).bluetoothConnect();
                } else if (getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG) != null) {
                    ((HomeFragment) getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG)).bluetoothConnect();
                }


                LOG.D(TAG, "ACTION_GATT_CONNECTED mAlertMessageDialog = " + mAlertMessageDialog);
                if (mAlertMessageDialog != null) {
                    LOG.D(TAG, "ACTION_GATT_CONNECTED mAlertMessageDialog.isShowing() = " + mAlertMessageDialog.isShowing());
                    mAlertMessageDialog.dismiss();
                }
            }
        }
    };

    /**
     * Registered in onStart for system Bluetooth state changes and removed in onStop.
     */
    private final BroadcastReceiver mbluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LOG.D(TAG, "mbluetoothStateReceiver onReceive action = " + action);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR as the default means a missing extra matches no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Turning off runs the same teardown as onDestroy and also clears the scanning
                    // flag.
                    case BluetoothAdapter.STATE_OFF:
                        LOG.D(TAG, "Bluetooth off");

                        if (Constants.mBluetoothLeService != null) {
                            Constants.mBluetoothLeService.disconnect();
                        }
                        if (Constants.mBluetoothLeService != null) {
                            Constants.refreshDeviceCache();
                        }

                        if (Constants.mBluetoothLeService != null) {
                            Constants.mBluetoothLeService.close();
                        }

                        // With a null adapter, a delayed scan from onResume that is still pending
                        // skips its start.
                        Constants.mBluetoothAdapter = null;

                        LOG.D(TAG, "mIsServiceBind = " + Constants.mIsServiceBind);

                        if (Constants.mIsServiceBind) {
                            Constants.mIsServiceBind = false;
                            mContext.unbindService(mServiceConnection);
                        }

                        Constants.mIsScanning = false;
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LOG.D(TAG, "Turning Bluetooth off...");
                        break;
                    // Turning on fetches the adapter again and starts scanning at once, without
                    // the one-second delay used in onResume.
                    case BluetoothAdapter.STATE_ON:
                        LOG.D(TAG, "Bluetooth on");

                        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                        LOG.D(TAG, "bluetoothManager = " + bluetoothManager);
                        if (bluetoothManager != null) {
                            Constants.mBluetoothAdapter = bluetoothManager.getAdapter();
                        }

                        if (Constants.mBluetoothAdapter != null) {
                            boolean isStartLeScan = Constants.mBluetoothAdapter.startLeScan(mLeScanCallback);
                            LOG.D(TAG, "Bluetooth on isStartLeScan = " + isStartLeScan);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        LOG.D(TAG, "Turning Bluetooth on...");
                        break;
                }
            }
        }
    };
}
