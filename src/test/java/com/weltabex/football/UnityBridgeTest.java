/*
 * Exercises MainActivity's bridge methods and reads what they send to the Unity side from
 * UnityPlayer.messages, each message being TO_GAME followed by a JSON body. Before each test a new
 * MainActivity is set up and vtcInitSDK(1) is called, then the test waits for GA_TRACKING_ID to be
 * filled. After each test the static state is cleared so the next launch does not look like a
 * running game. The cases cover wifi broadcasts, rotation, permission requests, memory use through
 * a shadowed ActivityManager, AppsFlyer events and local notifications scheduled with
 * AlarmManager.
 */
package com.weltabex.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;

import com.appsflyer.AppsFlyerLib;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import app.integrity.SdkConfig;
import server.AccountServer;
import testing.Wait;

import java.util.Map;

/** MainActivity's bridge to the game: what the Unity side gets or is answered. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    /**
     * The target and method prefix ends in a space, so each expected message is this prefix
     * followed directly by the JSON.
     */
    private static final String TO_GAME = "[GameManager].OnSdkMsgCallback ";
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startGame() throws InterruptedException {
        AccountServer.start();
        UnityPlayer.messages.clear();
        SdkConfig.GA_TRACKING_ID = "";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.vtcInitSDK(1);
        // The result is not checked, so a timeout here does not fail the test; a case that needs
        // the settings would fail later instead.
        Wait.until(() -> !SdkConfig.GA_TRACKING_ID.isEmpty());
    }

    /** The game is gone with the test: a later launch starts it again and loads its settings again. */
    @After
    public void leaveGame() {
        UnityPlayer.currentActivity = null;
        SdkConfig.GA_TRACKING_ID = "";
    }

    @Test
    public void wifiStateBroadcastReachesGame() {
        // The first broadcast carries WIFI_STATE_ENABLED, which is 3; the second carries no state
        // at all.
        main.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        main.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.contains(TO_GAME + "{\"callbackType\":\"OnWifiStateChangedCallback\",\"code\":1,\"data\":3}"));
        // no state in the broadcast: WIFI_STATE_UNKNOWN
        assertTrue(UnityPlayer.messages.contains(TO_GAME + "{\"callbackType\":\"OnWifiStateChangedCallback\",\"code\":1,\"data\":4}"));
    }

    @Test
    public void rotationReportsDisplaySize() {
        // Landscape qualifiers plus configurationChange re-deliver the configuration to the
        // activity. The expected message is built from the measured metrics, so the test does not
        // depend on screen density.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        DisplayMetrics metrics = new DisplayMetrics();
        main.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        assertTrue(metrics.widthPixels > metrics.heightPixels);
        assertEquals(TO_GAME + "{\"callbackType\":\"OnScreenResolutionChanged\",\"code\":1,\"data\":{\"width\":"
                + metrics.widthPixels + ",\"height\":" + metrics.heightPixels + "}}", last());
    }

    @Test
    public void permissionIsAskedOnceAndAnswerReachesGame() {
        String storage = "android.permission.READ_EXTERNAL_STORAGE";
        // -1 is PackageManager.PERMISSION_DENIED, and 0 below is PERMISSION_GRANTED.
        assertEquals(-1, main.checkPermission(storage));
        main.checkAndRequestPermission(storage);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(storage, asked.requestedPermissions[0]);
        // Feeds a granted answer back as the system would; the game receives it as an array of
        // permission and result pairs.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertEquals(TO_GAME + "{\"callbackType\":\"OnRequestPermissionsResult\",\"code\":1,\"data\":"
                + "[{\"permission\":\"" + storage + "\",\"result\":0}]}", last());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        main.checkAndRequestPermission(storage);
        // Once the permission is granted, a second check must make no new request, so the last
        // recorded request is still the same object.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        assertEquals(0, main.checkPermission(storage));
    }

    /** The system's answer for this process: 1000 + 2000 + 345 KB. */
    @Implements(ActivityManager.class)
    public static class MemoryReport extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // Only a lookup for this process's own pid gets the 1000; for any other pid the sum
            // would be 2345 instead of 3345.
            info.dalvikPss = pids[0] == Process.myPid() ? 1000 : 0;
            info.nativePss = 2000;
            info.otherPss = 345;
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Test
    @Config(shadows = MemoryReport.class)
    public void memoryInUseIsProcessPss() {
        assertEquals(3345, main.GetMemoryInUse());
    }

    @Test
    public void memoryInUseIsZeroWhenSystemGivesNoAnswer() {
        // With the default shadow the bridge is expected to fall back to 0.
        assertEquals(0, main.GetMemoryInUse());
    }

    @Test
    public void levelAndTutorialGoToAppsFlyer() {
        AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
        // The static mock holds only inside the try block. The looper is idled inside it, so
        // queued logEvent calls still reach the mock, and verify afterwards checks the instance
        // mock.
        try (MockedStatic<AppsFlyerLib> library = mockStatic(AppsFlyerLib.class)) {
            library.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
            main.vtcLevelAchieved();
            main.CompleteTutorial();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each event is logged with a one-entry map whose value is 1.
        verify(appsFlyer).logEvent(main, "af_level_achieved", Map.of("af_level_achieved", 1));
        verify(appsFlyer).logEvent(main, "af_tutorial_completion", Map.of("af_tutorial_completion", 1));
    }

    @Test
    public void localNotificationsAreScheduledShownAndCleared() throws Exception {
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The time is taken before scheduling, so the one-shot alarm must land within 5 s of now
        // plus 3600 s.
        long now = System.currentTimeMillis();
        main.PushMessage("Energy full", "Come back and play", MainActivity.class.getName(), 3600, "reward=energy");
        main.PushMessageRepeat("Daily gift", "Your gift is waiting", MainActivity.class.getName(), 2, 20, "");

        // A zero interval marks the one-shot alarm and a positive interval marks the repeating
        // one; get() throws if either is missing.
        ShadowAlarmManager.ScheduledAlarm once = shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.getIntervalMs() == 0).findFirst().get();
        assertTrue(Math.abs(once.getTriggerAtMs() - now - 3600_000) < 5000);
        ShadowAlarmManager.ScheduledAlarm daily = shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.getIntervalMs() > 0).findFirst().get();
        // Given the arguments 2 and 20, the repeat interval must be two days and the first trigger
        // must fall within the next 24 hours.
        assertEquals(2 * AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        assertTrue(daily.getTriggerAtMs() > now && daily.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);

        // the time comes: the system fires the alarm
        once.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager shown = shadowOf(notifications);
        Notification notification = shown.getAllNotifications().get(0);
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(notification.getChannelId(), shown.getNotificationChannels().get(0).getId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The last argument of PushMessage comes back as the "extra" string on the tap intent.
        assertEquals("reward=energy", tap.getStringExtra("extra"));

        // One call must cancel both alarms and remove the notification already shown.
        main.clearAllPush();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, shown.size());
    }

    private static String last() {
        // Throws if the game has been sent no message.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }
}
