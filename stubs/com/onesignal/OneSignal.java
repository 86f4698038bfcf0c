// Stand-in for the OneSignal push SDK's com.onesignal.OneSignal (no registry serves it): only the members the app calls.
// It keeps the application context and the app id it is given; no push service is reached: the device's subscription
// id is made here once per install, and deliverNotification plays the push service handing a notification to the app.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {

    static Context appContext;
    static String appId;

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        System.out.println("OneSignal initWithContext " + appContext.getPackageName());
    }

    public static void setAppId(String id) {
        appId = id;
        System.out.println("OneSignal setAppId " + id);
    }

    /** The app's handler for each notification that arrives: the class that the manifest meta-data
     * com.onesignal.NotificationServiceExtension names. */
    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event);
    }

    /** The device's state, null before initWithContext; its user (subscription) id exists once an app id is set. */
    public static OSDeviceState getDeviceState() {
        if (appContext == null) {
            return null;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
        String userId = prefs.getString("userId", null);
        if (userId == null && appId != null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("userId", userId).apply();
        }
        return new OSDeviceState(userId);
    }

    /** Plays the push service: a notification with this additional data arrives and goes to the app's extension. */
    public static void deliverNotification(JSONObject additionalData) {
        System.out.println("OneSignal notification " + additionalData);
        try {
            Bundle metaData = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            String extension = metaData == null ? null : metaData.getString("com.onesignal.NotificationServiceExtension");
            if (extension != null) {
                ((OSRemoteNotificationReceivedHandler) Class.forName(extension).getDeclaredConstructor().newInstance())
                        .remoteNotificationReceived(appContext, new OSNotificationReceivedEvent(new OSNotification(additionalData)));
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
