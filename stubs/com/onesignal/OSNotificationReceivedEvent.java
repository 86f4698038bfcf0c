// Stand-in for the OneSignal push SDK's com.onesignal.OSNotificationReceivedEvent (no registry serves it): one
// notification handed to the app's service extension; only the members the app calls.
package com.onesignal;

public class OSNotificationReceivedEvent {

    private final OSNotification notification;

    OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    /** Ends the event: OneSignal shows the notification given, none for null. */
    public void complete(OSNotification shown) {
        System.out.println("OneSignal complete: " + (shown == null ? "nothing shown" : "shows " + shown.getAdditionalData()));
    }
}
