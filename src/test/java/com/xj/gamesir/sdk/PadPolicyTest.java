/*
 * Runs InputInterceptor against a local StatsServer whose answer fields (forbidden, connect,
 * limitReconnect) the tests set, and checks what the library then stores in gamesir_config and how
 * that changes pad recognition and the support mode. The first interceptor on fresh preferences
 * sends an sdkinit request. The tests force a later request by writing gamesir_lastTime as 0. The
 * server's static answer fields are put back after each test.
 */
package com.xj.gamesir.sdk;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.KeyEvent.KEYCODE_BUTTON_A;
import static com.xj.gamesir.sdk.Pads.device;
import static com.xj.gamesir.sdk.Pads.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.InputDevice;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import server.StatsServer;
import testing.Wait;

/** Pad recognition and the statistics server's policy, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PadPolicyTest {
    private final Pads game = new Pads();
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the library uses; the tests read its stored answer and rewrite its
     * request time.
     */
    private final SharedPreferences prefs = ctx.getSharedPreferences("gamesir_config", 0);

    @Before
    public void startServer() throws Exception {
        StatsServer.start();
        // Requests left over from an earlier test must not count in this test's size checks.
        StatsServer.requests.clear();
        Pads.reset();
    }

    @After
    public void defaults() {
        // The answer fields are static and shared between tests, so each is restored to its
        // default.
        StatsServer.forbidden = 2;
        StatsServer.connect = "[\"ble\"]";
        StatsServer.limitReconnect = 0;
    }

    @Test
    public void theStatusAnswerSetsTheModeAndThePadListTheNextKeysSee() throws Exception {
        StatsServer.connect = "[\"ble\",\"hid\"]";
        InputInterceptor ii = new InputInterceptor(ctx, game); // first run: asks "sdkinit"
        // The request runs in the background, so the test waits for the stored limit instead of
        // asserting at once.
        assertTrue(Wait.until(() -> prefs.contains("GAMESIR_CHECK_LIMIT"))); // the answer's last field is stored
        assertEquals("sdkinit", StatsServer.requests.get(0).get("event"));
        // param4 carries the calling app's package name.
        assertEquals(ctx.getPackageName(), StatsServer.requests.get(0).get("param4"));

        tap(ii, device(11, "Test Pad", 1, 1)); // named in the server's list
        tap(ii, device(12, "Pad 12", 0x1234, 0x5678)); // its vid/pid are
        tap(ii, device(13, "USB Keyboard", 1, 1)); // neither: swallowed in mode 2
        // Pads are numbered in order of first input: the Test Pad is 1, Pad 12 is 2, and the
        // keyboard gets no number.
        assertEquals("[button 64 down pad 1, button 64 up pad 1, button 64 down pad 2, button 64 up pad 2]", game.take());

        StatsServer.forbidden = 0; // an hour later the answer allows all devices
        StatsServer.limitReconnect = 1; // and asks for no further requests
        // A request time of 0 counts as old, so the next interceptor asks again.
        prefs.edit().putLong("gamesir_lastTime", 0).commit();
        ii = new InputInterceptor(ctx, game);
        assertTrue(Wait.until(() -> prefs.getInt("GAMESIR_CHECK_LIMIT", 0) == 1));
        // forbidden 0 became support mode 0. Below, the keyboard gets through as pad 3, because
        // nothing was reset and pads 1 and 2 are still taken.
        assertEquals(0, InputInterceptor.packageNameSupprotMode);
        tap(ii, device(13, "USB Keyboard", 1, 1));
        assertEquals("[button 64 down pad 3, button 64 up pad 3]", game.take());

        prefs.edit().putLong("gamesir_lastTime", 0).commit();
        // limitReconnect 1 was stored, so even with an old request time the count stays at two;
        // the sleep gives any request time to arrive before counting.
        new InputInterceptor(ctx, game);
        Thread.sleep(300);
        assertEquals(2, StatsServer.requests.size());
    }

    @Test
    public void padReportsFollowTheModeTheAnswerOfTheSameStartSets() throws Exception {
        StatsServer.forbidden = 1; // pads are not used
        InputInterceptor ii = new InputInterceptor(ctx, game); // first run: asks "sdkinit"
        ii.onResume();
        // The answer of this same start sets mode 1, and the wait ensures the report below is
        // handled under it.
        assertTrue(Wait.until(() -> InputInterceptor.packageNameSupprotMode == 1));
        // A parser-style report with the first button held; in mode 1 it produces no event.
        ctx.sendBroadcast(new Intent("KEY_CODE_FROM_SERVICE_SDK").putExtra("KEY_INDEX", 100).putExtra("KEY_CODE", new int[]{1}));
        Pads.idle();
        assertEquals("[]", game.take());
        ii.onDestroy();
    }

    @Test
    public void usageIsReportedUnlessDisabled() throws Exception {
        // Marks initialisation as done with a fresh request time, so the one request the server
        // sees is the usage report counted below.
        prefs.edit().putBoolean("gamesir_isFirst", false).putLong("gamesir_lastTime", System.currentTimeMillis()).commit();
        InputInterceptor.report_usage(ctx, "Gamesir-G3s", "phone", InputInterceptor.BLE_CONNECT_MODEL); // reset() disabled it
        InputInterceptor.setReportEnabled(true);
        InputInterceptor.report_usage(ctx, "Gamesir-G4", "phone", InputInterceptor.HID_CONNECT_MODEL);
        assertTrue(Wait.until(() -> StatsServer.requests.size() == 1));
        Map<String, String> report = StatsServer.requests.get(0);
        // Only the enabled call reached the server, with the pad name in param1 and hid_model for
        // HID_CONNECT_MODEL in param2.
        assertEquals("sdkGpadActive Gamesir-G4 hid_model", report.get("event") + " " + report.get("param1") + " " + report.get("param2"));
        // Waits a little longer to show that the disabled first call does not send anything late.
        Thread.sleep(200);
        assertEquals(1, StatsServer.requests.size());
        InputInterceptor.setReportEnabled(false);
    }

    private static void tap(InputInterceptor ii, InputDevice device) {
        ii.dispatchKeyEvent(key(device, ACTION_DOWN, KEYCODE_BUTTON_A));
        // Only the release's return value is checked.
        assertTrue(ii.dispatchKeyEvent(key(device, ACTION_UP, KEYCODE_BUTTON_A)));
    }
}
