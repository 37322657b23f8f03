package com.velmeto.triumphairhockey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.velmeto.triumphairhockey.utils.Constants;
import com.velmeto.triumphairhockey.utils.TriumphUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import table.AirHockeyTable;

/**
 * The host's part for the tests (the start's, the sounds played noted, and the same empty external
 * storage each time), the table's stand-in, and MainActivity launched as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected AirHockeyTable table;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Every sound a MediaPlayer was given, in order; see sound().
     */
    protected final List<DataSource> sounds = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the app's static state outlives a test in Robolectric's class loader
        Constants.mBluetoothAdapter = null;
        Constants.mIsScanning = false;
        Constants.mIsServiceBind = false;
        Constants.mDeviceAddress = null;
        Constants.mBluetoothLeService = null;
        TriumphUtils.mPlayer1Bitmap = null;
        TriumphUtils.mPlayer2Bitmap = null;
        TriumphUtils.mPlayer1Name = null;
        TriumphUtils.mPlayer2Name = null;
        TriumphUtils.mIsStartFromConfig = false;
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);

        // the same, empty external storage for every test, as TriumphUtils took it
        File storage = new File(TriumphUtils.SD_CARD_APP).getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        delete(storage);
        storage.mkdirs();

        StartApp.hostPart(app);
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            sounds.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });

        table = new AirHockeyTable("00:11:22:33:44:55", AirHockeyTable.NAME);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    protected void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Launches the app and lets the splash hand over to the home screen.
     */
    protected void launchToHome() {
        launch();
        idleFor(3);
    }

    protected void connect() {
        table.advertise();
        idle();
        table.acceptConnection();
        idle();
    }

    /**
     * From home, through the start-game screen, a game of that many minutes.
     */
    protected void startGame(int minutesOverlayId) {
        click(R.id.img_start_overlay);
        click(minutesOverlayId);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper run for that long. The game's one-second ticks drift by milliseconds:
     * a whole-second wait from half a second after a tick falls safely between two ticks.
     */
    protected static void idleFor(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(seconds * 1000)));
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected int imageOf(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    protected int backgroundOf(int id) {
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    /**
     * The clock or a score as the digit images show it, such as "0300".
     */
    protected String digits(int... ids) {
        List<Integer> images = Arrays.asList(R.mipmap.img_0, R.mipmap.img_1, R.mipmap.img_2, R.mipmap.img_3,
                R.mipmap.img_4, R.mipmap.img_5, R.mipmap.img_6, R.mipmap.img_7, R.mipmap.img_8, R.mipmap.img_9);
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            shown.append(images.indexOf(imageOf(id)));
        }
        return shown.toString();
    }

    protected String clock() {
        return digits(R.id.img_time_0, R.id.img_time_1, R.id.img_time_2, R.id.img_time_3);
    }

    /**
     * A raw sound as a MediaPlayer is given it.
     */
    protected DataSource sound(int rawId) throws Exception {
        try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(rawId)) {
            return DataSource.toDataSource("offset " + afd.getStartOffset());
        }
    }

    protected DataSource lastSound() {
        return sounds.get(sounds.size() - 1);
    }

    protected static Dialog popup() {
        return ShadowDialog.getLatestDialog();
    }
}
