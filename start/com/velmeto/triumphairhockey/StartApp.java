/*
 * A Robolectric run that launches MainActivity with the launcher intent, reaches the home screen
 * connected to the table object, and saves PNG screenshots. The order matters. hostPart and
 * Bluetooth-on come before the activity is built. The three-second wait gets past the splash, so
 * that advertise finds the scan the home screen started. acceptConnection then picks the
 * connection that scan opened.
 */
package com.velmeto.triumphairhockey;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.velmeto.triumphairhockey.service.GameBluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import table.AirHockeyTable;

/**
 * The start: does the host's part, launches MainActivity as the launcher does, runs through the
 * splash to the home screen connected to the table's stand-in, and writes a screenshot of each
 * screen to target/screens/. No test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The host's part, as a phone has it: media playback, the binding of the app's service, and
     * the app's running process.
     */
    public static void hostPart(Application app) {
        // Every data source reports a 500 ms duration and no preparation delay, so sounds finish
        // within idled looper time.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Binding GameBluetoothService's component hands back the binder from a service built by
        // Robolectric.setupService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GameBluetoothService.class),
                Robolectric.setupService(GameBluetoothService.class).onBind(null));
        // Registers one running process named after the package, so queries of running app
        // processes find the app.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        hostPart(app);
        AirHockeyTable table = new AirHockeyTable("00:11:22:33:44:55", AirHockeyTable.NAME);
        AirHockeyTable.switchBluetooth(app, true);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume before the looper is idled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity, "1-splash");

        // The three seconds get past the splash. The advert then answers the scan that is running
        // at that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        table.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        table.acceptConnection();
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity, "2-home-connected");
        System.out.println("StartApp: table connected = " + table.isConnected() + ", screen = "
                + activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    private static void screenshot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw render
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens relative to the working directory if it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: wrote " + file);
    }
}
