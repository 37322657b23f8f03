package com.velmeto.triumphairhockey.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.velmeto.triumphairhockey.service.GameBluetoothService;

/**
 * State of the table connection, shared by MainActivity and the game screen.
 */
public class Constants {
    private static final String TAG = "Constants";

    public static BluetoothAdapter mBluetoothAdapter = null;

    /**
     * True while an LE scan is taken to be running.
     */
    public static boolean mIsScanning = false;

    /**
     * True while MainActivity holds a binding to GameBluetoothService.
     */
    public static boolean mIsServiceBind = false;

    /**
     * Address of the table, found by the scan.
     */
    public static String mDeviceAddress = null;

    public static GameBluetoothService mBluetoothLeService = null;

    /**
     * Clears the Bluetooth stack's cache of the table's GATT services, through the hidden
     * BluetoothGatt.refresh(), so that the next connection discovers them afresh.
     *
     * @return true when the cache was cleared
     */
    public static boolean refreshDeviceCache() {
        try {
            BluetoothGatt gatt = mBluetoothLeService.getBluetoothGatt();
            if (gatt != null) {
                return (Boolean) gatt.getClass().getMethod("refresh").invoke(gatt);
            }
        } catch (Exception e) {
            LOG.E(TAG, "refreshDeviceCache failed", e);
        }
        return false;
    }
}
