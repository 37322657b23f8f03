/*
 * Drives MainActivity from launch to teardown and checks what the user meets. That covers the
 * splash, its sound and the requests for permissions, Bluetooth and location, the hand-over to
 * home, the back key's way through the screens, and the clean-up when the activity is destroyed.
 * Each test starts from AppTestBase's reset state, so the app's static flags and player fields
 * begin null or false.
 */
package com.velmeto.triumphairhockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Parcelable;

import com.velmeto.triumphairhockey.dialog.AlertMessageDialog;
import com.velmeto.triumphairhockey.fragment.ConfigFragment;
import com.velmeto.triumphairhockey.fragment.HomeFragment;
import com.velmeto.triumphairhockey.fragment.SplashFragment;
import com.velmeto.triumphairhockey.utils.Constants;
import com.velmeto.triumphairhockey.utils.TriumphUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

public class AppLifecycleTest extends AppTestBase {

    @Test
    public void openingTheAppShowsSplashThenHomeAndAsksForWhatItNeeds() throws Exception {
        // Bluetooth and the GPS provider are off before launch, so the start must both ask to
        // enable Bluetooth and show the location message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();

        assertTrue(screen() instanceof SplashFragment);
        assertEquals(sound(R.raw.app_start), lastSound());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH)));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(activity.getString(R.string.location_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(new File(TriumphUtils.SD_CARD_APP_RECORD).isDirectory());
        // popup() is only the latest dialog, which after launch must be an AlertMessageDialog that
        // is still showing.
        assertTrue(popup() instanceof AlertMessageDialog && popup().isShowing());

        // Three seconds, the splash's SPLASH_TIME, are enough for the home screen to take over.
        idleFor(3);
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void permissionRefusedForGoodOffersTheAppSettings() throws Exception {
        launch();
        String[] permissions = {Manifest.permission.CAMERA};
        // A refusal under request code 1 is expected to open easypermissions' app-settings screen;
        // its rationale is private, so it is read by reflection from the dialog in the intent's
        // first extra.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), intent.getComponent().getClassName());
        Parcelable dialog = intent.getParcelableExtra(intent.getExtras().keySet().iterator().next());
        Field rationale = AppSettingsDialog.class.getDeclaredField("mRationale");
        rationale.setAccessible(true);
        assertEquals(activity.getString(R.string.common_permisson_message), rationale.get(dialog));
    }

    @Test
    public void backKeyGoesHomeFromTheGameAndOneStepFromConfigAndClosesAtHome() {
        launchToHome();
        // One back press from the game returns straight home, though the start-game screen was
        // also put on the back stack.
        startGame(R.id.img_3min_overlay);
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof HomeFragment);

        click(R.id.img_config_overlay);
        assertTrue(screen() instanceof ConfigFragment);
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof HomeFragment);

        // With home as the last screen, a back press is expected to finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheAppClearsPlayersAndRecordingsAndLetsTheTableGo() throws Exception {
        launchToHome();
        connect();
        TriumphUtils.mPlayer1Name = "Ann";
        TriumphUtils.mPlayer1Bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        File recording = new File(TriumphUtils.SD_CARD_APP_RECORD, "record1.amr");
        assertTrue(recording.createNewFile());

        // Teardown alone must delete the recording, clear the player fields, drop the table's
        // connection and unbind the service exactly once.
        controller.pause().stop().destroy();

        assertFalse(recording.exists());
        assertNull(TriumphUtils.mPlayer1Name);
        assertNull(TriumphUtils.mPlayer1Bitmap);
        assertFalse(table.isConnected());
        assertFalse(Constants.mIsServiceBind);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
