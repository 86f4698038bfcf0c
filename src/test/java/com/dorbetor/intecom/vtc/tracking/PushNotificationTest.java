/*
 * Checks how a push delivered through OneSignal.deliverNotification is shown, depending on the
 * process importance the test sets up. With the process cached the push goes to the notification
 * tray, and in the foreground it becomes a dialog on the running game. Each test clears
 * AccountServer.requests before the step it checks, then reads the confirms the server got on
 * CONFIRM: a received confirm when the push arrives and a clicked confirm when the user taps the
 * tray entry or presses OK. The shared push() payload carries the ids that the confirm bodies are
 * compared against.
 */
package com.dorbetor.intecom.vtc.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.vtclogin.R;
import com.onesignal.OneSignal;
import com.unity3d.player.UnityPlayer;
import com.weltabex.football.MainActivity;
import com.weltabex.football.StartupActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import app.integrity.SdkConfig;
import server.AccountServer;

/** A push from the provider: tray notification or in-app dialog, and the confirms the server gets. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends GameRun {

    /**
     * Both kinds of confirm are posted to this one path, and only their type field tells them
     * apart. received(CONFIRM) looks requests up by this exact string, so it is kept letter for
     * letter as written.
     */
    private static final String CONFIRM = "/pushnoti/push-notice/comfirm-notice-reveive";

    /**
     * noticeId "n7", accountId "42" and accountName "player1" are the values the confirm
     * assertions below check against; url stays empty.
     */
    private static JSONObject push() throws Exception {
        return new JSONObject().put("title", "Double gold").put("message", "Tonight only").put("url", "")
                .put("accountName", "player1").put("accountId", "42").put("time", "2026-12-18 20:00")
                .put("noticeId", "n7").put("clientId", "1001");
    }

    /** The system's view of the process: cached (no visible activity) or in the foreground. */
    private static void processImportance(int importance) {
        // Robolectric's ActivityManager shadow answers with the process list set here. A single
        // entry carrying this process's pid lets a lookup by Process.myPid() find the importance
        // given by the test.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = importance;
        Context app = RuntimeEnvironment.getApplication();
        // A later call replaces this list, so one test can switch the app between cached and
        // foreground.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void pushWhileClosedIsTrayNotificationAndTapReportsClicked() throws Exception {
        AccountServer.start();
        AccountServer.requests.clear();
        // No current Unity activity and a cached process make the app count as closed, so the push
        // has to go to the tray.
        UnityPlayer.currentActivity = null;
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Context app = RuntimeEnvironment.getApplication();
        // what a device's package manager answers for the app's icon
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
        // No looper idling follows this call, so the tray entry and the received confirm are
        // expected to exist by the time it returns.
        OneSignal.deliverNotification(push());

        ShadowNotificationManager tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // get(0) needs at least one posted notification; an empty tray fails here with an
        // IndexOutOfBoundsException rather than an assertion message.
        Notification notification = tray.getAllNotifications().get(0);
        assertEquals("Double gold", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tonight only", notification.extras.getString(Notification.EXTRA_TEXT));
        // From API 26 on, a notification posted to a channel that was never registered is not
        // shown, so its channel must be the one the tray holds.
        assertEquals(notification.getChannelId(), tray.getNotificationChannels().get(0).getId());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        JSONObject received = received(CONFIRM).json();
        assertEquals(SdkConfig.RECEIVED_STATUS, received.getString("type"));
        assertEquals("n7", received.getString("noticeId"));

        // the user taps it: the launcher opens the game with the notice's ids, the game starts the SDK
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The launcher gets the tapped intent and is expected to start MainActivity rather than
        // handle the notice itself.
        StartupActivity launcher = Robolectric.buildActivity(StartupActivity.class, tap).setup().get();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        startGame(game);
        // The clicked confirm carries the account id and name from the payload, plus the device
        // token the SDK keeps in SdkConfig.
        JSONObject clicked = received(CONFIRM).json();
        assertEquals(SdkConfig.CLICKED_STATUS, clicked.getString("type"));
        assertEquals("42", clicked.getString("accountId"));
        assertEquals("player1", clicked.getString("accountName"));
        assertEquals(SdkConfig.DEVICE_TOKEN, clicked.getString("deviceToken"));

        // tapped again while the game runs: the launcher returns to it and reports the tap
        AccountServer.requests.clear();
        // setup() alone is used here and no new game start is driven, so the clicked confirm has
        // to come from the launcher's own handling of the repeated tap.
        Robolectric.buildActivity(StartupActivity.class, tap).setup();
        assertEquals(SdkConfig.CLICKED_STATUS, received(CONFIRM).json().getString("type"));
    }

    @Test
    public void pushInForegroundIsDialogWhoseOkReportsClicked() throws Exception {
        // The game is started first so that a foreground activity exists for the dialog.
        startGame(null);
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        AccountServer.requests.clear();
        OneSignal.deliverNotification(push());
        // Runs the work queued on the main thread; the dialog assertions below depend on it having
        // run.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Double gold", ((TextView) dialog.findViewById(R.id.tv_Title)).getText().toString());
        assertEquals("Tonight only", ((TextView) dialog.findViewById(R.id.tv_Msg)).getText().toString());
        assertEquals(SdkConfig.RECEIVED_STATUS, received(CONFIRM).json().getString("type"));
        // In the foreground the push must not also appear in the tray.
        assertEquals(0, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        AccountServer.requests.clear();
        // Requests were cleared just before, so the only confirm found next is the one caused by
        // this click.
        dialog.findViewById(R.id.btnOK).performClick();
        assertFalse(dialog.isShowing());
        JSONObject clicked = received(CONFIRM).json();
        assertEquals(SdkConfig.CLICKED_STATUS, clicked.getString("type"));
        assertEquals("42", clicked.getString("accountId"));
    }

    @Test
    public void pushWithoutNotificationSettingAndWithAdaptiveIconIsTrayNotification() throws Exception {
        // The game is running in this test, yet the cached importance still leads to a tray
        // notification. The choice therefore follows the process importance, and a missing
        // notification setting or an adaptive icon must not stop the post.
        Context app = RuntimeEnvironment.getApplication();
        // a manifest without sdk_notification, and an adaptive launcher icon
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .remove(SdkConfig.NOTIFICATION_KEY);
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), app.getDrawable(app.getApplicationInfo().icon)));
        startGame(null);
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        AccountServer.requests.clear();
        OneSignal.deliverNotification(push());

        ShadowNotificationManager tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("Double gold", tray.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SdkConfig.RECEIVED_STATUS, received(CONFIRM).json().getString("type"));
    }
}
