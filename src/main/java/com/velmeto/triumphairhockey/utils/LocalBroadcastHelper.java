/*
 * Routes registration and sending through LocalBroadcastManager.getInstance, one manager per
 * process, so the service's broadcasts reach only receivers registered inside this app. A receiver
 * registered here must be unregistered here too.
 */
package com.velmeto.triumphairhockey.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Broadcasts inside the app, between the Bluetooth service and the screens.
 */
public class LocalBroadcastHelper {

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static void sendBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
