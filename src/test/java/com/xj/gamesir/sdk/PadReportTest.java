/*
 * Sends the broadcasts that the library's SPP, BLE and USB parsers send, and checks the listener
 * events InputInterceptor derives from them. A report's button array yields lines only for buttons
 * whose state changed since the previous report, and an axis line appears only when the stick
 * values differ from the previous ones. Connection broadcasts each become one state event and set
 * or clear the static connected flags in InputInterceptor and MyWindowManager.
 */
package com.xj.gamesir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.model.GamePadIndex;
import com.xj.gamesir.sdk.model.GamesirButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the SPP, BLE and USB parsers broadcast reaches the listener as events. */
@RunWith(RobolectricTestRunner.class)
public class PadReportTest {
    private final Pads game = new Pads();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void changedButtonsAndAxesOfAReportBecomeEvents() {
        InputInterceptor ii = game.interceptor(2);
        ii.onResume();
        ii.registerCompositeButtons(GamePadIndex.GAMEPAD_1, "AB", GamesirButton.BUTTON_A, GamesirButton.BUTTON_B);
        report(new int[]{1}, 0.5f); // A (index 0) down, left stick x
        report(new int[]{1, 1}, 0.5f); // B (index 1) down too, no axis change
        report(new int[]{0, 0}, 0.5f);
        // B completes AB, so the composite down precedes B's line. When both are released in one
        // report, the composite up comes first, then A, then B.
        assertEquals("[button 64 down pad 1, axis 0.5,0.0 0.0,0.0 L2 0.0 R2 0.0 hat 0.0,0.0 pad 1,"
                + " composite AB down pad 1, button 128 down pad 1,"
                + " composite AB up pad 1, button 64 up pad 1, button 128 up pad 1]", game.take());
        int[] keys = new int[240];
        keys[10] = keys[21] = 1; // d-pad up, touch-frame button 1
        report(keys, 0);
        // Only the entries that went from 0 to 1 appear. Left x dropping from 0.5 to 0 brings one
        // axis line of zeros.
        assertEquals("[button 1 down pad 1, button 188 down pad 1, axis 0.0,0.0 0.0,0.0 L2 0.0 R2 0.0 hat 0.0,0.0 pad 1]", game.take());
        ii.onDestroy();
    }

    @Test
    public void connectionBroadcastsBecomeStateEventsAndSetTheFlags() {
        InputInterceptor ii = game.interceptor(2);
        ii.onResume();
        ctx.sendBroadcast(new Intent("ACTION_BLE_CONNECTED").putExtra("BLE_DEVICE_NAME", "Gamesir-G3s"));
        ctx.sendBroadcast(new Intent("ACTION_USB_GCM_CONNECT_SUCCESS").putExtra("DEVICE_NAME", "GameSir-X2 Type-C"));
        ctx.sendBroadcast(new Intent("ACTION_BLE_DISCONNECTED").putExtra("BLE_DEVICE_NAME", "Gamesir-G3s"));
        // Each connection broadcast gives one state line, in the order sent.
        assertEquals("[state 11, state 5, state 12]", game.take());
        // The BLE disconnect cleared both BLE flags, while the GCM connect set all three
        // USB-related flags.
        assertFalse(InputInterceptor.gamesirBLEConnected || MyWindowManager.isBLEConnnected);
        assertTrue(InputInterceptor.gamesirUSBGCMConnected && MyWindowManager.isUSBGCMConnnected && InputInterceptor.gamesirGCMConnected);
        ctx.sendBroadcast(new Intent("ACTION_USB_GCM_DISCONNECTED"));
        ctx.sendBroadcast(new Intent("ACTION_USB_GCM_CONNECT_FAILURE"));
        // The disconnect and the connect failure each give a state, and afterwards the GCM flags
        // are false again.
        assertEquals("[state 6, state 3]", game.take());
        assertFalse(InputInterceptor.gamesirGCMConnected || MyWindowManager.isUSBGCMConnnected);
        ii.onDestroy();
    }

    /** A report as the parsers broadcast it: source 100 (BLE and USB), the button array, sticks. */
    private void report(int[] keys, float leftX) {
        // Idling right after sending makes the receiver handle each report before the next one, so
        // changes are measured against the previous report in order.
        ctx.sendBroadcast(new Intent("KEY_CODE_FROM_SERVICE_SDK").putExtra("KEY_INDEX", 100)
                .putExtra("KEY_CODE", keys).putExtra("KEY_3D", new float[]{leftX, 0, 0, 0, 0, 0, 0, 0}));
        Pads.idle();
    }
}
