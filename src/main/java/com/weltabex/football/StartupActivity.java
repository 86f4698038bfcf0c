package com.weltabex.football;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import app.integrity.SdkConfig;
import push.notification.PushNotificationHelper;

/**
 * Launch trampoline that starts MainActivity only when no Unity activity exists, then always
 * finishes itself.
 */
public class StartupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If a Unity activity is already running, this launch just returns to it.
        if (UnityPlayer.currentActivity == null) {
            // The launch's extras (a tapped notification's ids) go on to the game's activity.
            startActivity(new Intent(this, MainActivity.class).putExtras(getIntent()));
        } else if (getIntent().getStringExtra(SdkConfig.NOTI_ACCOUNT_NAME_KEY) != null) {
            // A notification tapped while the game runs is reported here, as SDKManager does at start.
            Intent tap = getIntent();
            PushNotificationHelper.sendConfirmReceived(this, SdkConfig.CLICKED_STATUS, tap.getStringExtra(SdkConfig.NOTI_CLIENT_ID_KEY),
                    tap.getStringExtra(SdkConfig.NOTI_ACCOUNT_ID_KEY), tap.getStringExtra(SdkConfig.NOTI_ACCOUNT_NAME_KEY),
                    tap.getStringExtra(SdkConfig.NOTI_TIME_KEY), tap.getStringExtra(SdkConfig.NOTI_ID_KEY));
        }
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
