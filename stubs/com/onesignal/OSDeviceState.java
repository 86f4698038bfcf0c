// Stand-in for the OneSignal push SDK's com.onesignal.OSDeviceState (no registry serves it): the device's
// subscription as OneSignal.getDeviceState() reports it; only the member the app calls.
package com.onesignal;

public class OSDeviceState {

    private final String userId;

    OSDeviceState(String userId) {
        this.userId = userId;
    }

    /** The id the push service knows this device by (null until subscribed). */
    public String getUserId() {
        return userId;
    }
}
