/*
 * Holds one GATT connection to the table and turns its events into local broadcasts. A client
 * binds, takes the instance from LocalBinder, calls initialize() to get the adapter and then
 * connect() with the address. Connection changes broadcast ACTION_GATT_CONNECTED or
 * ACTION_GATT_DISCONNECTED, a connection starts service discovery, discovery switches
 * notifications on, and every notification goes out as ACTION_GET_POINTS with the hex of its
 * value. mBluetoothGatt is the shared state: set by connect(), used by disconnect(), cleared by
 * close() and read by getBluetoothGatt().
 */
package com.velmeto.triumphairhockey.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.velmeto.triumphairhockey.utils.LOG;
import com.velmeto.triumphairhockey.utils.LocalBroadcastHelper;

import java.util.UUID;

/**
 * Bound local service that holds the GATT connection to the table. Connection changes and goals
 * are sent as local broadcasts.
 */
public class GameBluetoothService extends Service {
    private static final String TAG = "GameBluetoothService";

    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GET_POINTS = "com.velmeto.triumphairhockey.broadcast.get.points";

    /**
     * The Client Characteristic Configuration descriptor, written to switch notifications on.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The binder hands out the service object itself, so the client calls its methods directly
     * within the same process.
     */
    private final IBinder mBinder = new LocalBinder();

    private BluetoothAdapter mBluetoothAdapter = null;

    private BluetoothGatt mBluetoothGatt = null;

    public class LocalBinder extends Binder {
        public GameBluetoothService getService() {
            return GameBluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * @return false when the device has no Bluetooth adapter
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a BluetoothManager the adapter stays null, and connect() then refuses every
        // address.
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        LOG.D(TAG, "initialize mBluetoothAdapter = " + mBluetoothAdapter);
        return mBluetoothAdapter != null;
    }

    /**
     * Opens a GATT connection to the device with this address. The result arrives as
     * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(String address) {
        LOG.D(TAG, "connect address = " + address);
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // autoConnect is false, so this is a direct connection attempt; the outcome comes later
        // through mGattCallback, not from this return value.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        // Only asks for disconnection and keeps mBluetoothGatt, so the STATE_DISCONNECTED callback
        // can still arrive and broadcast ACTION_GATT_DISCONNECTED.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the GATT connection; connect() opens a new one.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public BluetoothGatt getBluetoothGatt() {
        // Null before connect() and after close(); Constants.refreshDeviceCache reads it.
        return mBluetoothGatt;
    }

    private void broadcastUpdate(Intent intent) {
        LOG.D(TAG, "broadcastUpdate action = " + intent.getAction());
        LocalBroadcastHelper.sendBroadcast(this, intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LOG.D(TAG, "onConnectionStateChange status = " + status + " newState = " + newState);
            // Any other state, such as connecting or disconnecting, is only logged, and status is
            // not checked.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts only after the connected broadcast; its result arrives in
                // onServicesDiscovered, which switches the notifications on.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        /**
         * Switches on the notifications of every notifying characteristic: the table's goals.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LOG.D(TAG, "onServicesDiscovered status = " + status);
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // Tests the notify bit of the property mask, so characteristics that only
                    // indicate or read are left alone.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        // This enables delivery on the phone's side; the table itself sends
                        // notifications only after the descriptor write below, so a characteristic
                        // without that descriptor gets only this local step.
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        }

        /**
         * Each notification is a goal. Its value, two hex digits a byte, names the scorer: "01"
         * or "02".
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            StringBuilder player = new StringBuilder();
            // Example: a value of bytes 0x0A and 0xFF becomes "0AFF"; %02X pads each byte to two
            // upper-case digits and prints a negative byte as its unsigned value.
            for (byte b : characteristic.getValue()) {
                player.append(String.format("%02X", b));
            }
            Intent intent = new Intent(ACTION_GET_POINTS);
            intent.putExtra("getPointsPlayer", player.toString());
            broadcastUpdate(intent);
        }
    };
}
