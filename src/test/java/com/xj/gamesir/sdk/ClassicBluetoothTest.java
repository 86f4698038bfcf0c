/*
 * Drives the library's classic Bluetooth path under Robolectric. The test sends the broadcasts the
 * system would send for discovery, bonding and ACL changes, and supplies the HID host profile
 * through HidHost. It then writes raw reports into the RFCOMM socket's input stream as the pad
 * would. Each step is checked through the state, button and axis lines that Pads records, so the
 * order of the broadcasts fixes the asserted state sequence. A second test checks the pad codes
 * the library derives from MIGU-style input device names.
 */
package com.xj.gamesir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.hardware.input.InputManager;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import testing.Wait;

/**
 * Classic Bluetooth: discovery, pairing, HID and SPP. The test plays the system's
 * side (its Bluetooth broadcasts, starting the SPP service) and the pad's (the socket's reports).
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicBluetoothTest {
    /**
     * Records every listener event. take() drains the list between steps, so each assertion sees
     * only the events since the previous one.
     */
    private final Pads game = new Pads();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The system's HID host profile: connect() is what the library calls through reflection. */
    public static class HidHost implements BluetoothProfile {
        /**
         * Devices that connect() was called with; the first test expects exactly the bonded pad to
         * land here once.
         */
        final List<BluetoothDevice> connecting = new ArrayList<>();
        /**
         * Returned by getConnectedDevices. The first test pre-fills it with a keyboard, so the
         * library sees a connected HID device that is not the pad.
         */
        final List<BluetoothDevice> connected = new ArrayList<>();

        public boolean connect(BluetoothDevice device) {
            return connecting.add(device);
        }

        public List<BluetoothDevice> getConnectedDevices() {
            return connected;
        }

        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            return Collections.emptyList();
        }

        public int getConnectionState(BluetoothDevice device) {
            return STATE_DISCONNECTED;
        }

        public void onServiceConnected(android.os.IBinder service) {
        }

        public void onServiceDisconnected() {
        }

        public BluetoothAdapter getAdapter() {
            return BluetoothAdapter.getDefaultAdapter();
        }
    }

    @Test
    public void aFoundPadIsPairedAndConnectedOverHidThenSpp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Mode 2 is written as the cached answer, so no status request is made. onResume is called
        // before any broadcast is sent, and onDestroy ends the test.
        InputInterceptor ii = game.interceptor(2);
        ii.onResume();
        HidHost hidHost = new HidHost();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getProfileProxy for HID_HOST now hands the library this HidHost, so its reflective
        // connect() call is recorded in hidHost.connecting.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_HOST, hidHost);
        BluetoothDevice pad = adapter.getRemoteDevice("C4:00:00:00:00:01");
        shadowOf(pad).setName("Gamesir-G3s");
        hidHost.connected.add(adapter.getRemoteDevice("11:22:33:44:55:66")); // a keyboard, its name not cached

        BluetoothInstance.getInstance().autoConnectToHID(app); // nothing bonded: discovery
        system(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        system(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
        shadowOf(pad).setBondState(BluetoothDevice.BOND_BONDED); // the user accepted the pairing
        // The change from BONDING to BONDED is the point at which the next assertion expects the
        // pad's single HID connect to have happened.
        system(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, pad)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertEquals(Collections.singletonList(pad), hidHost.connecting);
        system(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
        system(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
        system(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The five states follow the order of the calls above; reordering the broadcasts changes
        // this string.
        assertEquals("[state 1, state 4, state 7, state 8, state 15]", game.take());

        // The pad is bonded now, so autoConnectToSPP starts the service instead of discovering.
        // Clearing started services first lets getNextStartedService return exactly the service it
        // starts.
        shadowOf(adapter).setBondedDevices(Collections.singleton(pad));
        shadowOf(app).clearStartedServices();
        BluetoothInstance.getInstance().autoConnectToSPP(app); // bonded: the SPP service connects it
        Intent start = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services by itself, so the test builds GamesirService
        // from the captured intent and delivers onCreate and onStartCommand with flags 0 and start
        // id 1.
        ServiceController<GamesirService> spp = Robolectric.buildService(GamesirService.class, start).create().startCommand(0, 1);
        // The connection completes asynchronously, so the test polls for state 9 instead of
        // asserting at once.
        assertTrue(Wait.until(() -> game.events.contains("state 9")));
        // Bytes written here are read by the library as reports from the pad, as the assertions
        // that follow confirm.
        OutputStream padSide = shadowOf(pad.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        // 12-byte report 0xC4: sticks, triggers, buttons (A = byte 8 bit 0), hat (3 = right)
        padSide.write(new byte[]{0, (byte) 0xC4, (byte) 0xFF, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0, (byte) 0xFF, 1, 0, 3, 0});
        padSide.flush();
        // Four lines are expected because state 9 is still in the list (take() was not called
        // after the wait), plus A's code 64, the hat's button 8 and one axis line.
        assertTrue(Wait.until(() -> game.events.size() == 4));
        // In the report, 0xFF in byte 2 gives left x 1.0, each 0x80 in bytes 3 to 5 gives 0.0,
        // byte 6 gives L2 0.0 and 0xFF in byte 7 gives R2 1.0.
        assertEquals("[state 9, button 64 down pad 1, button 8 down pad 1, axis 1.0,0.0 0.0,0.0 L2 0.0 R2 1.0 hat 1.0,0.0 pad 1]", game.take());
        // Only byte 6 changes, from 0 to 102, and 102/255 is 0.4. So the report yields a single
        // axis line and no button lines, because no button changed.
        padSide.write(new byte[]{0, (byte) 0xC4, (byte) 0xFF, (byte) 0x80, (byte) 0x80, (byte) 0x80, 102, (byte) 0xFF, 1, 0, 3, 0}); // L2 at 40%
        padSide.flush();
        assertTrue(Wait.until(() -> game.events.size() == 1));
        assertEquals("[axis 1.0,0.0 0.0,0.0 L2 0.4 R2 1.0 hat 1.0,0.0 pad 1]", game.take());

        spp.destroy(); // closes the socket
        // Closing the socket is reported asynchronously as state 10, hence the wait.
        assertTrue(Wait.until(() -> game.events.contains("state 10")));
        ii.onDestroy();
    }

    @Test
    public void padCodesOfMiguNames() {
        // Clears the cached singletons so getGamepadImei runs on a fresh BluetoothInstance.
        Pads.reset();
        InputManager input = app.getSystemService(InputManager.class);
        shadowOf(input).addInputDevice(Pads.device(21, "MIGU-M1_A1B2", 0, 0));
        // The suffix after the underscore in the name, A1B2, ends the expected code.
        assertEquals("11101302A1B2", BluetoothInstance.getInstance().getGamepadImei());
        shadowOf(input).addInputDevice(Pads.device(22, "MGV2100_77", 0, 0));
        // The second device gives a different code, again ending in its name's suffix, 77.
        assertEquals("1110170477", BluetoothInstance.getInstance().getGamepadImei());
    }

    /**
     * Runs the main looper right after sending, so the library's receivers have handled the
     * broadcast before the next step.
     */
    private void system(Intent intent) {
        app.sendBroadcast(intent);
        Pads.idle();
    }
}
