/*
 * Posts a scheduled local notification on the "game_push" channel. Its title, text and tap target
 * come from the alarm intent's extras, and tag PREFS plus the intent's id identify it.
 */
package com.weltabex.football;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Posts a notification that MainActivity.PushMessage / PushMessageRepeat scheduled; a tap opens
 * the activity named by "className" with the "extra" string.
 */
public class LocalPushReceiver extends BroadcastReceiver {
    /** MainActivity keeps the number of scheduled notifications here. */
    static final String PREFS = "local_push";
    /**
     * On Android 8 and later, every notification posted here is tied to this channel.
     */
    private static final String CHANNEL_ID = "game_push";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels only exist from Android 8; creating one that already exists again does not
        // reset it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A missing id reads as 0, and a later notification with the same id replaces the shown
        // one.
        int id = intent.getIntExtra("id", 0);
        Intent open = new Intent().setClassName(context, intent.getStringExtra("className"))
                .putExtra("extra", intent.getStringExtra("extra")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code id keeps each id's PendingIntent separate; FLAG_UPDATE_CURRENT
        // refreshes the extras for an id that is reused, and Android 12 and later require the
        // mutability flag.
        manager.notify(PREFS, id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
