package table;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the air-hockey table, a Bluetooth LE device, played on Robolectric's Bluetooth
 * shadows for the start and the tests; no part of the app. It advertises a name, offers one
 * notifying characteristic, accepts the app's connection, notifies goals and can drop the
 * connection.
 */
public class AirHockeyTable {
    public static final String NAME = "TRIUMPH Sports";

    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID GOAL = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice mDevice;
    private final BluetoothGattCharacteristic mGoal;
    private BluetoothGatt mGatt = null;

    public AirHockeyTable(String address, String name) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        mGoal = new BluetoothGattCharacteristic(GOAL, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        mGoal.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
    }

    /**
     * Switches the phone's Bluetooth on or off as the system does, with the state broadcast.
     */
    public static void switchBluetooth(Context context, boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /**
     * Answers every running LE scan with this device.
     */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(mDevice, -60, new byte[0]);
        }
    }

    /**
     * Accepts the connection that the app opened last: the table's service can be discovered, and
     * the app is told that it is connected.
     */
    public void acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(mDevice).getBluetoothGatts();
        mGatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(mGoal);
        shadowOf(mGatt).addDiscoverableService(service);
        shadowOf(mGatt).allowCharacteristicNotification(mGoal);
        shadowOf(mGatt).notifyConnection(mDevice.getAddress());
    }

    /**
     * A goal for player 1 or 2, notified only when the app has written the enable value to the
     * characteristic's configuration descriptor.
     */
    public void score(int player) {
        if (!Arrays.equals(shadowOf(mGatt).getLatestWrittenBytes(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        byte[] value = {(byte) player};
        mGoal.setValue(value);
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mGoal, value);
    }

    /**
     * The table drops the connection.
     */
    public void drop() {
        shadowOf(mGatt).notifyDisconnection(mDevice.getAddress());
    }

    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }
}
