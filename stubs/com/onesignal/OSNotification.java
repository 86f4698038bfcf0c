// Stand-in for the OneSignal push SDK's com.onesignal.OSNotification (no registry serves it): an arriving
// notification; only the member the app calls.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {

    private final JSONObject additionalData;

    OSNotification(JSONObject additionalData) {
        this.additionalData = additionalData;
    }

    /** The data the sender attached to the notification. */
    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
