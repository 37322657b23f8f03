package com.velmeto.triumphairhockey.utils;

import android.graphics.Bitmap;
import android.os.Environment;

/**
 * The app's folders on external storage, and the players as the config screen saved them.
 */
public class TriumphUtils {

    public static final String SD_CARD_APP = Environment.getExternalStorageDirectory().getPath()
            + "/triumphairhockey";

    /**
     * The players' goal cries, record1.amr and record2.amr.
     */
    public static final String SD_CARD_APP_RECORD = SD_CARD_APP + "/record";

    public static Bitmap mPlayer1Bitmap = null;
    public static Bitmap mPlayer2Bitmap = null;

    public static String mPlayer1Name = null;
    public static String mPlayer2Name = null;

    /**
     * True when the game was started from the config screen, whose recordings are then the goal
     * sound.
     */
    public static boolean mIsStartFromConfig = false;
}
