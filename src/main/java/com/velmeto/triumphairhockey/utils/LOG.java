/*
 * Wraps android.util.Log at four levels, debug, verbose, warning and error, passing tag and
 * message through unchanged; only the error level also takes a Throwable for its stack trace.
 */
package com.velmeto.triumphairhockey.utils;

import android.util.Log;

/**
 * The app's logging, on android.util.Log.
 */
public class LOG {

    public static void D(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void V(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void W(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void E(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void E(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
