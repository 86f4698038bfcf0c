/*
 * Plays a Gamesir BLE pad and the Android Bluetooth stack against the library's BluetoothInstance
 * and InputInterceptor. padInRange grants permissions, enables the adapter and names the pad. A
 * test then connects through BluetoothInstance, and padAccepts takes the GATT the library opened,
 * wraps its callback in SystemCallbacks, offers the pad's service with three characteristics and
 * reports the connection. Frames are then fed straight into the library's callback, and results
 * are read from game.take() and from broadcasts. Vibrate and LED commands are checked as the last
 * value written to the info characteristic. padAccepts alone sets library, info, encoded and
 * touch, so it must run before any frame or written() check.
 */
package com.xj.gamesir.sdk;

import static com.xj.gamesir.sdk.bluetooth.ble.SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_DEVICEINFO_UUID_STR;
import static com.xj.gamesir.sdk.bluetooth.ble.SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR;
import static com.xj.gamesir.sdk.bluetooth.ble.SampleGattAttributes.GAMESIR_BLE_G5_CHARACTERISTICS_HANDLE_UUID_STR;
import static com.xj.gamesir.sdk.bluetooth.ble.SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirService;
import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.model.TouchMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import testing.Wait;

/**
 * BLE: scan, connect, the GATT chain, report frames, vibrate, LED and
 * disconnect. The test plays the pad (its GATT service and its frames, coded as Gamesir decodes
 * them) and the system (asynchronous connection callbacks).
 */
@RunWith(RobolectricTestRunner.class)
public class BleConnectionTest {
    /**
     * The same six bytes form the key that frame() codes with, and they also appear in the status
     * frame, where the library matches them against its pad.
     */
    private static final String MAC = "C4:12:34:56:78:9A";
    private final Pads game = new Pads();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<FoundDevice> found = new ArrayList<>();
    private InputInterceptor ii;
    private BluetoothDevice pad;
    /**
     * The library's own callback, kept so frames can be handed to it directly while connection
     * changes go through SystemCallbacks.
     */
    private BluetoothGattCallback library;
    /**
     * written() compares against this characteristic's current value.
     */
    private BluetoothGattCharacteristic info;
    private BluetoothGattCharacteristic encoded;
    private BluetoothGattCharacteristic touch;

    @Before
    public void padInRange() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ii = game.interceptor(2);
        ii.onResume();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        pad = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // The name is what the scan sees: the first test expects a device with this name to pass
        // the filter while one called "Heart Rate" is dropped.
        shadowOf(pad).setName("Gamesir-G3s");
    }

    @Test
    public void aScannedPadConnectsAndItsFramesBecomeEvents() throws Exception {
        BluetoothInstance.getInstance().scanLeDevice(app, true); // a scan started and stopped again
        BluetoothInstance.getInstance().scanLeDevice(app, false);
        List<Intent> sent = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("KEY_CODE_FROM_SERVICE_SDK"), Context.RECEIVER_NOT_EXPORTED);
        // Each result replaces found, so found always holds the latest list.
        BluetoothInstance.getInstance().scanGamePad(app, result -> {
            found.clear();
            found.addAll(result);
        });
        // Expects exactly one registered LE scan callback, so the scan started and stopped above
        // must not leave one behind.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        shadowOf(other).setName("Heart Rate");
        // The other device has the stronger signal (-30 against -40) and is still dropped, so the
        // filter is not by signal.
        scan.onLeScan(other, -30, new byte[0]);
        scan.onLeScan(pad, -40, new byte[0]);
        assertEquals(1, found.size());
        BluetoothInstance.getInstance().connectToBle(app, found.get(0));
        padAccepts();
        // State 11 is reported once connected; the second test shows 12 for a disconnect.
        assertEquals("[state 11]", game.take());

        // game.take() returns the events gathered since the previous take, so each check sees only
        // what its own frame caused.
        library.onCharacteristicChanged(null, value(encoded, frame(0, 0x25, 0, 0xC0, 0x80, 0x80, 0x80, 0, 0xFF, 0x01, 0, 0, 0, 0, 0, 0, 0)));
        assertEquals("[button 64 down pad 1, axis 0.5,0.0 0.0,0.0 L2 0.0 R2 1.0 hat 0.0,0.0 pad 1]", game.take());
        // touch frame 0xA1/0xC5: A held, button 1, a touch at (384, 320); in TOUCH mode it presses the G5
        // button B whose circle it is in and aims the right stick: offset (80, 0) of r 100, times 50%
        ii.init();
        ii.SetTouchMode(TouchMode.TOUCH.ordinal());
        ii.addG5Btn(G5TouchBtnsManager.G5BtnID.BUTTON_B.ordinal(), 304, 320, 100, 50, 10);
        library.onCharacteristicChanged(null, value(touch, frame(0x3C, 0xA1, 0xC5, 0x80, 0x20, 0x04, 0x01, 0, 0, 0, 0x01, 0x80, 0, 0x01, 0x60, 0x14, 0, 0, 0, 0, 0)));
        assertEquals("[button 188 down pad 1, button 128 down pad 1, axis 0.0,0.0 0.4,0.0 L2 0.0 R2 0.0 hat 0.0,0.0 pad 1]", game.take());
        // the touch ends: B is released
        library.onCharacteristicChanged(null, value(touch, frame(0x3C, 0xA1, 0xC5, 0x80, 0x20, 0x04, 0x01, 0, 0, 0, 0x01, 0, 0, 0x01, 0x60, 0x14, 0, 0, 0, 0, 0)));
        assertEquals("[button 128 up pad 1, axis 0.0,0.0 0.5,0.25 L2 0.0 R2 0.0 hat 0.0,0.0 pad 1]", game.take());
        ii.clearAllG5Btn();
        // keyboard frame 0xA5: W pressed (a d-pad up), the pad keys released
        library.onCharacteristicChanged(null, value(encoded, frame(0, 0xA5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 26, 0, 0, 0, 0, 0)));
        // The up events for 64 and 188 come from the buttons held by the earlier frames, which
        // this keyboard frame releases.
        assertEquals("[button 64 up pad 1, button 1 down pad 1, button 188 up pad 1, axis 0.0,0.0 0.5,0.25 L2 0.0 R2 0.0 hat 0.0,-1.0 pad 1]", game.take());
        // W still held, the mouse moves by (128, 400): low bytes 0x80 and 0x90
        library.onCharacteristicChanged(null, value(encoded, frame(0, 0xA5, 0, 0, 0, 0, 0x80, 0x01, 0x90, 0, 0, 26, 0, 0, 0, 0, 0)));
        // Mouse movement produces no pad event; it only goes out as the KEY_TOUCH broadcast
        // checked next.
        assertEquals("[]", game.take());
        assertEquals("[0, 128, 400]", Arrays.toString(sent.get(sent.size() - 1).getIntArrayExtra("KEY_TOUCH")));
        // a status frame with the pad's own address: its version and battery (80) text goes out
        library.onCharacteristicChanged(null, value(info, new byte[]{(byte) 0xC9, (byte) 0xC4, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 5, 2, 1, 1, 3, 1, (byte) 0xE9, 7, 12, 18, 21, 30, 80}));
        assertEquals("[]", game.take());
        assertTrue(String.valueOf(sent.get(sent.size() - 1).getStringExtra("KEY_CODE_FROM_SERVICE_STATE_DATA")).endsWith(":80"));

        // a new scan lists the connected pad first, with its BLE status bit
        shadowOf(app.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, pad);
        // found is read right after this call, so the list is expected to be delivered before the
        // call returns.
        BluetoothInstance.getInstance().scanGamePad(app, result -> {
            found.clear();
            found.addAll(result);
        });
        assertEquals(2, found.get(0).getConnectStatus());

        ii.Vibrate(0, 0, 0); // stops the motors, and later vibrations still work
        ii.Vibrate(200, 100, 10);
        // Awaited, since the vibration write is expected to arrive later; Arrays.equals in
        // written() also fails on any extra byte.
        assertTrue(Wait.until(() -> written(4, 200, 40, 100, 40)));
        ii.ControlLED(1, true);
        // Not awaited: the LED write is expected to be done by the time ControlLED returns.
        assertTrue(written(0x0A, 0x01));
    }

    @Test
    public void disconnectReportsItAndDestroyClosesTheConnection() throws Exception {
        // Connects directly, without a scan, using a FoundDevice with status 0.
        BluetoothInstance.getInstance().connectToBle(app, new FoundDevice(pad, -40, 0));
        Pads.idle();
        BluetoothGatt failed = shadowOf(pad).getBluetoothGatts().get(0); // the link fails: status 133
        // Status 133 is delivered straight to the library's callback, because no SystemCallbacks
        // wrap is in place yet. The library must report state 12 and close that GATT.
        shadowOf(failed).getGattCallback().onConnectionStateChange(failed, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("[state 12]", game.take());
        assertTrue(shadowOf(failed).isClosed());
        BluetoothInstance.getInstance().connectToBle(app, new FoundDevice(pad, -40, 0));
        // padAccepts takes the newest GATT, so the one closed above is left alone.
        BluetoothGatt gatt = padAccepts();
        BluetoothInstance.getInstance().disConnectBLE(app);
        assertEquals("[state 11, state 12]", game.take());
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(InputInterceptor.gamesirBLEConnected || MyWindowManager.isBLEConnnected);
        assertEquals("", BluetoothBLeService.getGamesirName());

        BluetoothInstance.getInstance().connectToBle(app, new FoundDevice(pad, -40, 0));
        gatt = padAccepts();
        assertTrue(InputInterceptor.gamesirGCMConnected);
        // A USB pad is reported as well, so onDestroy must also clear the USB flag.
        app.sendBroadcast(new Intent("ACTION_USB_GCM_CONNECT_SUCCESS")); // a USB pad as well
        Pads.idle();
        // onDestroy is expected to close the GATT, clear the connection flags and stop
        // GamesirService.
        ii.onDestroy();
        Pads.idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(InputInterceptor.gamesirGCMConnected || MyWindowManager.isBLEConnnected || MyWindowManager.isUSBGCMConnnected);
        assertEquals(GamesirService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** The pad's side: its GATT service, then it accepts the connection the library asked for. */
    private BluetoothGatt padAccepts() {
        Pads.idle(); // the library binds its BLE service, which connects
        List<BluetoothGatt> gatts = shadowOf(pad).getBluetoothGatts();
        // The last GATT is the one from the latest connect; earlier ones from failed or closed
        // attempts stay in the list.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        library = shadowOf(gatt).getGattCallback();
        // Connection changes from the stack are then posted, as on a device, while library keeps
        // the unwrapped callback for frame delivery.
        shadowOf(gatt).setGattCallback(new SystemCallbacks(library));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GAMESIR_BLE_SERVICE_UUID_STR), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info = characteristic(service, GAMESIR_BLE_CHARACTERISTICS_DEVICEINFO_UUID_STR, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        info.setValue(new byte[]{1});
        encoded = characteristic(service, GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        touch = characteristic(service, GAMESIR_BLE_G5_CHARACTERISTICS_HANDLE_UUID_STR, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadowOf(gatt).addDiscoverableService(service);
        // The connection callback goes through SystemCallbacks and is posted; the Pads.idle() that
        // follows lets it and what it starts run.
        shadowOf(gatt).notifyConnection(MAC);
        Pads.idle();
        return gatt;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which a client
        // writes to turn on notifications, so each characteristic offers one.
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(c);
        return c;
    }

    /**
     * Sets the value and returns the same characteristic, so a frame can be built and delivered in
     * one expression.
     */
    private static BluetoothGattCharacteristic value(BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        return c;
    }

    /** A frame coded as the pad codes it (see Gamesir): byte 0 plain, byte i ^ address[(i - 1) % 6] ^ salt. */
    private static byte[] frame(int salt, int... values) {
        int[] mac = {0xC4, 0x12, 0x34, 0x56, 0x78, 0x9A};
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Worked example: frame(0x3C, 0xA1, ...) gives out[1] = 0xA1 ^ 0xC4 ^ 0x3C = 0x59.
            // Index 7 wraps back to mac[0]. XOR with the same address and salt restores the value.
            out[i] = (byte) (i == 0 ? values[0] : values[i] ^ mac[(i - 1) % 6] ^ salt);
        }
        return out;
    }

    private boolean written(int... bytes) {
        byte[] expected = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            expected[i] = (byte) bytes[i];
        }
        return Arrays.equals(expected, info.getValue());
    }

    /** The system calls back on its own thread, never inside the library's call: connection changes arrive posted. */
    private static class SystemCallbacks extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        SystemCallbacks(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Posted to the main looper, so the library sees a connection change only after its
            // own connect call has returned.
            new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Forwarded on the calling thread, so service discovery and reads and writes reach the
            // library within the stack's call.
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(gatt, d, status);
        }
    }
}
