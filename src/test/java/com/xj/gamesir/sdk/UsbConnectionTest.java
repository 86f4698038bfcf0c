/*
 * Robolectric tests that drive the USB pad path from plug-in to teardown. A fake X2 device is
 * registered with the shadow UsbManager and the library's USB singleton is asked to connect, while
 * the shadowed connection below plays the pad: commands written to the OUT endpoint queue replies
 * that reads from the IN endpoint take in order. The tests then push coded reports into the same
 * queue and check the state, button and axis events that Pads records. The queue and the closed
 * flag are static, so the After hook clears them between tests.
 */
package com.xj.gamesir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.xj.gamesir.sdk.usb.USBInstance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import testing.Wait;

/**
 * USB, the GameSir-X2 Type-C: permission, open, handshake, reports, detach. The
 * pad's side answers on the interrupt endpoints: {9, mode} to the mode command, the 32-byte key to
 * the 0x41 command, then reports 0x44 + body coded with that key (see Gamesir).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbConnectionTest.PadConnection.class)
public class UsbConnectionTest {
    /**
     * Static so the shadow, which Robolectric creates on its own, can read it. The first test
     * fills it with byte i = i*37+5 before connecting; for example, byte 1 is 42.
     */
    static final byte[] KEY = new byte[32];
    private final Pads game = new Pads();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The pad at the other end of the connection's interrupt endpoints. */
    @Implements(UsbDeviceConnection.class)
    public static class PadConnection extends ShadowUsbDeviceConnection {
        /**
         * Static because Robolectric makes the shadow instance itself. The pad's answers to OUT
         * writes are appended here and IN reads take them first in, first out, so tests can also
         * inject reports directly.
         */
        static final BlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
        /**
         * Set by close(), checked by destroyClosesAConnectedUsbPad and reset in unplug().
         */
        static boolean closed;

        @Implementation
        protected void close() {
            closed = true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // A 2-byte write starting with 9 is echoed as {9, mode}. A write starting with 0x41
            // gets a 35-byte reply: 0x41, 1, then the 32 key bytes. Any other write is accepted
            // without a reply, and returning length reports every write as fully sent.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (length == 2 && buffer[0] == 9) {
                    toHost.add(new byte[]{9, buffer[1]});
                } else if (length > 0 && buffer[0] == 0x41) {
                    byte[] answer = new byte[35];
                    answer[0] = 0x41;
                    answer[1] = 1;
                    System.arraycopy(KEY, 0, answer, 2, 32);
                    toHost.add(answer);
                }
                return length;
            }
            try {
                // The poll waits at least 10 ms, so a read with timeout 0 still gives a queued
                // reply a moment instead of failing at once. An empty queue returns -1, as a
                // failed transfer.
                byte[] data = toHost.poll(Math.max(timeout, 10), TimeUnit.MILLISECONDS);
                if (data == null) {
                    return -1;
                }
                // The reply is cut to the caller's buffer: a 35-byte key reply read into a 64-byte
                // buffer copies and returns 35.
                System.arraycopy(data, 0, buffer, 0, Math.min(length, data.length));
                return Math.min(length, data.length);
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    @After
    public void unplug() {
        PadConnection.toHost.clear();
        PadConnection.closed = false;
    }

    @Test
    public void theX2ConnectsAfterPermissionShakesHandsAndReports() throws Exception {
        for (int i = 0; i < 32; i++) {
            KEY[i] = (byte) (i * 37 + 5);
        }
        InputInterceptor ii = game.interceptor(2);
        ii.onResume();
        UsbManager usb = app.getSystemService(UsbManager.class);
        UsbDevice x2 = x2();
        shadowOf(usb).addOrUpdateUsbDevice(x2, false);

        assertTrue(USBInstance.getInstance().autoConnectToUSB(app));
        Pads.idle(); // the USB service is bound and asks for permission, which the user denies
        permission(x2, false);
        assertEquals("[state 3]", game.take());

        // The second argument grants permission through the shadow, so the second autoConnectToUSB
        // needs no broadcast.
        shadowOf(usb).addOrUpdateUsbDevice(x2, true);
        assertTrue(USBInstance.getInstance().autoConnectToUSB(app));
        assertTrue(Wait.until(() -> game.events.contains("state 5")));
        assertTrue(InputInterceptor.gamesirUSBGCMConnected && InputInterceptor.gamesirGCMConnected);
        // report 0x44: body 0x25 (joystick): left stick x 0xC0, L2 0x66 (0.4), B pressed
        PadConnection.toHost.add(report(0x25, 0, 0xC0, 0x80, 0x80, 0x80, 0x66, 0, 0x02, 0, 0));
        // Three events: the state 5 that is still queued, plus the button and axis events from
        // this report.
        assertTrue(Wait.until(() -> game.events.size() == 3));
        assertEquals("[state 5, button 128 down pad 1, axis 0.5,0.0 0.0,0.0 L2 0.4 R2 0.0 hat 0.0,0.0 pad 1]", game.take());
        // body 0xA1 0xC5 (touch): 10-bit sticks, left 512,512, right 512,768, B released
        PadConnection.toHost.add(report(0xA1, 0xC5, 0x80, 0x20, 0x08, 0x03, 0));
        assertTrue(Wait.until(() -> game.events.size() == 2));
        assertEquals("[button 128 up pad 1, axis 0.0,0.0 0.0,0.5 L2 0.0 R2 0.0 hat 0.0,0.0 pad 1]", game.take());

        shadowOf(usb).removeUsbDevice(x2); // unplugged
        // The detach broadcast carries the device, so the library can tell which pad left.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, x2));
        assertTrue(Wait.until(() -> game.events.contains("state 6")));
        assertFalse(InputInterceptor.gamesirGCMConnected);
        ii.onDestroy();
    }

    @Test
    public void destroyClosesAConnectedUsbPad() throws Exception {
        InputInterceptor ii = game.interceptor(2);
        ii.onResume();
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(x2(), true);
        assertTrue(USBInstance.getInstance().autoConnectToUSB(app));
        assertTrue(Wait.until(() -> InputInterceptor.gamesirUSBGCMConnected));
        ii.onDestroy();
        assertTrue(PadConnection.closed);
        assertFalse(InputInterceptor.gamesirUSBGCMConnected);
    }

    /** Report 0x44: the body's first byte plain, the rest coded with KEY. */
    private static byte[] report(int... body) {
        // 29 bytes: 0x44, then 28 body bytes. Body byte 0 stays plain, and body byte i is XORed
        // with KEY[i-1]; bytes past the given body are 0 before XOR. For example, 0xC0 at body
        // index 2 with KEY[1] = 42 becomes 0xEA.
        byte[] report = new byte[29];
        report[0] = 0x44;
        for (int i = 0; i < 28; i++) {
            int value = i < body.length ? body[i] : 0;
            report[i + 1] = (byte) (i == 0 ? value : value ^ KEY[(i - 1) % 32]);
        }
        return report;
    }

    private void permission(UsbDevice device, boolean granted) {
        // Broadcasts the permission answer under the action string used here, then idles so the
        // receiver runs before the caller asserts.
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        Pads.idle();
    }

    /** A GameSir-X2 Type-C: one HID interface with an interrupt IN and OUT endpoint. */
    private static UsbDevice x2() {
        UsbInterface hid = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        // By the USB standard, address 0x81 has the IN bit set and 0x01 is OUT; the shadow's
        // bulkTransfer tells them apart through getDirection.
        hid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 100);
        config.setInterfaces(new Parcelable[]{hid});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x3537, 0x1001, 0, 0, 0, "GameSir", "GameSir-X2 Type-C", "1.0",
                new UsbConfiguration[]{config}, "X2", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "X2";
                    }
                });
    }
}
