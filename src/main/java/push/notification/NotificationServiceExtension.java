package push.notification;

import android.content.Context;

import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

/**
 * OneSignal's notification service extension, named in the manifest: each push that arrives goes to
 * PushNotificationHelper, which posts the SDK's own notification or dialog, so OneSignal shows none.
 */
public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {
    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event) {
        PushNotificationHelper.handlePush(context, event.getNotification().getAdditionalData());
        event.complete(null);
    }
}
