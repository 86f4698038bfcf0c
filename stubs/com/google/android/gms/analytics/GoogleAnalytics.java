// Stand-in for Google Analytics v4's com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics is not
// served): only the members the app calls. It hands out Trackers that share this install's client id.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    final String clientId;

    private GoogleAnalytics(String clientId) {
        this.clientId = clientId;
    }

    /** The client id is made once per install and kept in the app's preferences, as Analytics does. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            SharedPreferences prefs = context.getSharedPreferences("google_analytics", Context.MODE_PRIVATE);
            String cid = prefs.getString("cid", null);
            if (cid == null) {
                cid = UUID.randomUUID().toString();
                prefs.edit().putString("cid", cid).apply();
            }
            instance = new GoogleAnalytics(cid);
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, clientId);
    }
}
