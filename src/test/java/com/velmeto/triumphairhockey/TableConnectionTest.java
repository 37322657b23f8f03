/*
 * Robolectric tests of the Bluetooth link between the app and the table object. They cover the LE
 * scan, the table's advert, accepting and dropping the connection, and the system Bluetooth
 * switch. Scanning is read from the LE callbacks registered on the shadow adapter. Binding is read
 * from Constants.mIsServiceBind and the shadow application's unbound service connections. The
 * tests also check the connect popup and the Bluetooth icon.
 */
package com.velmeto.triumphairhockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.velmeto.triumphairhockey.fragment.ConfigFragment;
import com.velmeto.triumphairhockey.fragment.HomeFragment;
import com.velmeto.triumphairhockey.utils.Constants;

import org.junit.Test;

import table.AirHockeyTable;

public class TableConnectionTest extends AppTestBase {

    /**
     * True while at least one LE scan callback is registered on the default adapter.
     */
    private boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void onlyTheTableIsTakenAndConnectingItClosesThePopupAndTurnsTheIconBlue() {
        launchToHome();
        assertTrue(scanning());
        // A device whose name only extends the table's name is passed over: the scan keeps running
        // and no service is bound.
        new AirHockeyTable("66:77:88:99:AA:BB", "TRIUMPH Sports 2").advertise();
        idle();
        assertFalse(Constants.mIsServiceBind);
        assertTrue(scanning());

        // The matching advert stops the scan and binds the service. The popup stays up until the
        // table accepts the connection.
        table.advertise();
        idle();
        assertFalse(scanning());
        assertTrue(Constants.mIsServiceBind);
        assertTrue(popup().isShowing());

        table.acceptConnection();
        idle();
        assertTrue(table.isConnected());
        assertFalse(popup().isShowing());
        assertEquals(R.mipmap.img_bluetooth_blue, imageOf(R.id.img_bluetooth_connect_state));
    }

    @Test
    public void losingTheTablePausesTheGameShowsThePopupAndScansAgain() {
        launchToHome();
        connect();
        startGame(R.id.img_3min_overlay);
        idleFor(10);
        assertEquals(R.mipmap.img_pause, backgroundOf(R.id.img_play));

        // Dropping mid-game freezes the clock, shows the play icon, unbinds the service exactly
        // once and starts a new scan.
        table.drop();
        idle();
        String paused = clock();
        idleFor(5);
        assertEquals(paused, clock());
        assertEquals(R.mipmap.img_play, backgroundOf(R.id.img_play));
        assertEquals(R.mipmap.img_bluetooth_red, imageOf(R.id.img_bluetooth_connect_state));
        assertTrue(popup().isShowing());
        assertFalse(Constants.mIsServiceBind);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(scanning());
    }

    @Test
    public void losingTheTableAwayFromTheGameEmptiesTheBackStack() {
        launchToHome();
        connect();
        click(R.id.img_config_overlay);
        assertTrue(screen() instanceof ConfigFragment);

        // Dropping while on the config screen pops the whole back stack back to home.
        table.drop();
        idle();
        assertTrue(screen() instanceof HomeFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(R.mipmap.img_bluetooth_red, imageOf(R.id.img_bluetooth_connect_state));
        assertTrue(popup().isShowing());
    }

    @Test
    public void bluetoothOffLetsTheTableGoAndOnScansAgain() {
        launch();
        // With Bluetooth off, 3 s gets past the splash to home, but no scan is started.
        AirHockeyTable.switchBluetooth(activity, false);
        idleFor(3);
        assertTrue(screen() instanceof HomeFragment);
        assertFalse(scanning());
        AirHockeyTable.switchBluetooth(activity, true);
        idle();
        connect();

        // Switching off while connected disconnects the table and unbinds the service once.
        // Switching on again restarts the scan.
        AirHockeyTable.switchBluetooth(activity, false);
        idle();
        assertFalse(table.isConnected());
        assertFalse(Constants.mIsServiceBind);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        AirHockeyTable.switchBluetooth(activity, true);
        idle();
        assertTrue(scanning());
    }
}
