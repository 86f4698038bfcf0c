// Stand-in for the OneSignal push SDK's com.onesignal.OneSignal (no registry serves it): only the members the app calls.
// It keeps the application context and the app id it is given; no push service is reached.
package com.onesignal;

import android.content.Context;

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
}
