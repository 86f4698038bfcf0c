/*
 * Turns a push payload into either a tray notification or an in-app dialog, then reports each
 * delivery, and each dialog click, to a confirm endpoint. The stored context must be set through
 * newInitializer before a foreground push arrives; without it, a foreground push shows nothing and
 * sends no confirm. handlePush reads the payload, checks the notification config and whether the
 * process is in the foreground, and then calls postNotification or showPopupDialog followed by
 * sendConfirmReceived. State shared across calls lives in two static fields: the stored context
 * and the latest payload. The dialog is built on the main thread through runOnMainThread.
 */
package push.notification;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.Device;
import com.dorbetor.intecom.vtc.vtclogin.R;

import app.integrity.SdkConfig;
import network.RequestSender;
import callbacks.ActionCallback;
import model.types.ActionType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows received push messages as a system notification or an in-app dialog and
 * reports their receipt back to the push server.
 */
public class PushNotificationHelper {

    /**
     * Channel id for every notification posted here. On API 26 and above the channel is registered
     * before each post, named after the app.
     */
    private static final String CHANNEL_ID = "sdk_push";
    /**
     * Set only by the ContextInitializer constructor, so the context from the most recent
     * initializer is the one the dialog and the foreground confirm use.
     */
    private static Context appContext;
    /**
     * Holds the latest payload passed to handlePush. A newer push overwrites it, which is why
     * showPopupDialog takes its own copy before posting work to the main thread.
     */
    private static JSONObject pendingPayload = null;

    /**
     * Its only effect is storing the context in appContext. The returned object holds no state of
     * its own.
     */
    public static ContextInitializer newInitializer(Context context) {
        return new ContextInitializer(context);
    }

    /**
     * Background state is judged by the process's importance; in the foreground the message is
     * shown as an in-app dialog instead of a tray notification.
     */
    public static void handlePush(Context context, JSONObject data) {
        // check if push is received while app in background, display notification on notification tray instead of in-app
        // The process's importance tells it (getRunningTasks lists only the app's own tasks from
        // API 21, foreground or not, and none when the push starts the process).
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        // Fills state with this process's importance. Any value other than IMPORTANCE_FOREGROUND,
        // such as a visible but not foreground process, counts as background.
        ActivityManager.getMyMemoryState(state);
        boolean isInBackground = state.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;


        if (data != null) {
            // Stored so the dialog shown for this push can report its click with this push's ids.
            pendingPayload = data;
            // optString returns an empty string for a missing key, so none of these values is
            // null. An empty url later selects the text-only notification style.
            String message = data.optString("message");
            String title = data.optString("title");
            String url = data.optString("url");
            String titleBigPicture = data.optString("titleBigPicture");
            String accountName = data.optString("accountName");
            String accountId = data.optString("accountId");
            String time = data.optString("time");
            String noticeId = data.optString("noticeId");
            String clientId = data.optString("clientId");
            // A missing config value is taken as "all".
            if (Common.getConfigValue(context, SdkConfig.NOTIFICATION_KEY) == null
                    || Common.getConfigValue(context, SdkConfig.NOTIFICATION_KEY).equals("all")) {
                // In the background, a tray notification is posted and a received confirm goes out
                // with the caller's context. In the foreground, a dialog is queued and the confirm
                // is sent only when appContext is set.
                if (isInBackground) {
                    postNotification(context, title, message, url, titleBigPicture, clientId, accountId, accountName, time, noticeId);
                    sendConfirmReceived(context, SdkConfig.RECEIVED_STATUS, clientId, accountId, accountName, time, noticeId);
                } else {
                    showPopupDialog(title, message, url, titleBigPicture);
                    if (appContext != null) {
                        sendConfirmReceived(appContext, SdkConfig.RECEIVED_STATUS, clientId, accountId, accountName, time, noticeId);
                    }
                }
            } else if (Common.getConfigValue(context, SdkConfig.NOTIFICATION_KEY).equals("one")) {
                // With "one", the tray notification is posted whether the app is in the foreground
                // or not. A value other than all, one or none matches no branch, so, as with none,
                // nothing is shown or confirmed.
                postNotification(context, title, message, url, titleBigPicture, clientId, accountId, accountName, time, noticeId);
                sendConfirmReceived(context, SdkConfig.RECEIVED_STATUS, clientId, accountId, accountName, time, noticeId);
            } else if (Common.getConfigValue(context, SdkConfig.NOTIFICATION_KEY).equals("none")) {
                // do nothing
            }
        }

    }

    /**
     * Builds and posts one notification. When url is not empty, downloadBitmap fetches it
     * synchronously inside this call, so the caller's thread waits on the network. One random
     * value in 0..999 serves as both the notification id and the PendingIntent request code.
     */
    private static void postNotification(Context context, String title, String message, String url, String
            titleBigPicture, String clientId, String accountId, String accountName, String time, String noticeId) {
        Notification notification;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock is held only for an instant. Acquiring it with ACQUIRE_CAUSES_WAKEUP turns
        // the screen on, and releasing it right away leaves the screen to its normal timeout.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wl.acquire();

        //Here you release the WakeLock
        wl.release();

        NotificationCompat.Builder builder = null;
        Bitmap bigPicture = null;
        try {
            // Drawn into a bitmap, as the icon need not be a BitmapDrawable (an adaptive icon is not).
            Drawable iconDrawable = context.getPackageManager().getApplicationIcon(context.getPackageName());
            // createBitmap needs a positive width and height, so the icon drawable must report an
            // intrinsic size.
            Bitmap appIcon = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            iconDrawable.setBounds(0, 0, appIcon.getWidth(), appIcon.getHeight());
            iconDrawable.draw(new Canvas(appIcon));
            // The small icon is the app's icon resource id from ApplicationInfo. The large icon is
            // the bitmap drawn above.
            int icon = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager
                    .GET_META_DATA).icon;
            // From API 26 a notification shows only in a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            }
            // Auto-cancel removes the notification once it is tapped. DEFAULT_ALL applies the
            // default sound, vibration and lights.
            builder = new NotificationCompat.Builder(context
                    .getApplicationContext(), CHANNEL_ID)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setSmallIcon(icon)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setLargeIcon(appIcon)
                    .setContentText(message);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // With an empty url, the expanded view shows the full message text. Otherwise the image is
        // fetched and shown under titleBigPicture; if the fetch fails, downloadBitmap returns
        // null.
        if (url.equals("")) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            bigTextStyle.setBigContentTitle(title);
            builder.setStyle(bigTextStyle);
        } else {
            bigPicture = downloadBitmap(url);
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setBigContentTitle(titleBigPicture);
            bigPictureStyle.bigPicture(bigPicture);
            builder.setStyle(bigPictureStyle);
        }
        // Maximum priority is honoured only below API 26. From API 26 the channel's
        // IMPORTANCE_HIGH takes its place.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        // Tapping the notification opens the app's launcher activity with the push ids attached as
        // extras for that activity to read.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.putExtra(SdkConfig.NOTI_ACCOUNT_ID_KEY, accountId);
        launchIntent.putExtra(SdkConfig.NOTI_ACCOUNT_NAME_KEY, accountName);
        launchIntent.putExtra(SdkConfig.NOTI_TIME_KEY, time);
        launchIntent.putExtra(SdkConfig.NOTI_ID_KEY, noticeId);
        launchIntent.putExtra(SdkConfig.NOTI_CLIENT_ID_KEY, clientId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context.getApplicationContext());
        // The same random value is used as request code and notification id, so separate pushes
        // usually get separate entries. If two pushes both draw, say, 42, they share an id and the
        // later one replaces the earlier.
        Random rand = new Random();
        int randomNum = rand.nextInt(1000);
        stackBuilder.addNextIntentWithParentStack(launchIntent);
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), randomNum, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent immutablePendingIntent;
        // On API 31 and above, the content intent is requested with FLAG_IMMUTABLE alone. Below
        // that, FLAG_UPDATE_CURRENT is also set, which replaces the extras of an existing
        // PendingIntent with the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            immutablePendingIntent = PendingIntent.getActivity(
                    context.getApplicationContext(),
                    randomNum,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );
            builder.setContentIntent(immutablePendingIntent);
        } else {
            builder.setContentIntent(pendingIntent);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = builder.build();
        notificationManager.notify(randomNum, notification);
    }

    /**
     * Fetches url on the calling thread and decodes the response body into a bitmap. Returns null
     * on any IOException, such as a malformed URL, a failed connection or an error status, and
     * also when the bytes are not a decodable image. The stream is closed by try-with-resources
     * before finally disconnects the connection.
     */
    public static Bitmap downloadBitmap(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.connect();
            try (InputStream is = conn.getInputStream()) {
                return BitmapFactory.decodeStream(is);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    // Keeps the context used for the in-app dialog and the confirmation request.
    public static class ContextInitializer {
        /**
         * Private, so instances come only from newInitializer, and each construction replaces
         * appContext.
         */
        private ContextInitializer(Context context) {
            appContext = context;
        }


    }

    /**
     * Called from handlePush only for a foreground push. It posts the dialog work to the main
     * thread and returns at once. The outer catch covers only the posting; errors while building
     * or showing the dialog are caught inside the Runnable.
     */
    private static void showPopupDialog(final String title, final String message, final String imageUrl,
                                        final String titleBigPicture) {
        // this push's payload, kept for its dialog's OK button
        final JSONObject payload = pendingPayload;
        try {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Without a stored context, nothing is shown.
                        if (appContext != null) {
                            final Dialog dialog = new Dialog(appContext);
                            // requestWindowFeature must come before setContentView, which fixes
                            // the window's features. setLayout gives the dialog full width and a
                            // height fitted to its content.
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.sdk_dl_notification02);
                            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            // set transformationMethod is null
                            Button button = dialog.findViewById(R.id.btnOK);
                            // A null transformation method stops the button from transforming its
                            // label, for example into all caps.
                            button.setTransformationMethod(null);

                            TextView titleView = dialog.findViewById(R.id.tv_Title);
                            TextView messageView = dialog.findViewById(R.id.tv_Msg);

                            ImageView imgBigPicture = dialog.findViewById(R.id.img_BigPicture);

                            titleView.setText(title);
                            messageView.setText(message);

                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Reads the payload of the push this dialog was built from.
                                    if (payload != null) {
                                        String accountName = payload.optString("accountName");
                                        String accountId = payload.optString("accountId");
                                        String time = payload.optString("time");
                                        String noticeId = payload.optString("noticeId");
                                        String clientId = payload.optString("clientId");
                                        // Sent with CLICKED_STATUS, in addition to the
                                        // RECEIVED_STATUS confirm sent when the dialog was queued.
                                        // The dialog closes even when payload is null.
                                        sendConfirmReceived(appContext, SdkConfig.CLICKED_STATUS, clientId, accountId, accountName, time, noticeId);
                                    }
                                    dialog.dismiss();
                                }
                            });

                            // The image is loaded only for a non-empty url. Glide loads it
                            // asynchronously, so it may appear after the dialog is shown. The
                            // bitmap is wrapped in a RoundedBitmapDrawable, and no corner radius
                            // or circular flag is set on it here.
                            if (imageUrl != null && !imageUrl.equals("")) {
                                Glide.with(appContext)
                                        .load(imageUrl)
                                        .asBitmap()
                                        .centerCrop()
                                        .error(null)
                                        .into(new BitmapImageViewTarget(imgBigPicture) {
                                            @Override
                                            protected void setResource(Bitmap resource) {
                                                RoundedBitmapDrawable circularBitmapDrawable =
                                                        RoundedBitmapDrawableFactory.create(appContext.getResources(), resource);
                                                imgBigPicture.setImageDrawable(circularBitmapDrawable);
                                            }
                                        });
                            }
                            // An overlay window type lets the dialog appear from a non-activity
                            // context (from API 26 apps may use only TYPE_APPLICATION_OVERLAY);
                            // without the overlay permission show() throws and the catch below
                            // logs it. An activity's dialog needs no system window.
                            if (!(appContext instanceof Activity)) {
                                // The overlay type is applied only to a non-activity context. From
                                // API 26 TYPE_APPLICATION_OVERLAY is used, and below that
                                // TYPE_SYSTEM_ERROR.
                                dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
                            }
                            // Not cancelable: a back press or an outside touch does not close the
                            // dialog, so only the OK button dismisses it.
                            dialog.setCancelable(false);

                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts rather than runs, so even when called on the main thread the runnable runs later,
     * after the current message finishes.
     */
    static void runOnMainThread(Runnable runnable) {
        Handler mainLooperHandler = new Handler(Looper.getMainLooper());
        mainLooperHandler.post(runnable);
    }


    /**
     * Builds the confirm body from the push ids, device facts and SDK constants, with status sent
     * as "type", and sends it. A JSONException is logged, and the request still goes out with the
     * keys added before the failure.
     */
    public static void sendConfirmReceived(Context context, String status, String clientId, String accountId, String accountName,
                                           String time, String noticeId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("clientId", clientId);
            jsonObject.put("modelName", Device.modelName);
            jsonObject.put("manufacture", Device.manufacturer);
            // operatingSystem is the platform constant and the OS version joined by a space.
            // operatingSystemVersion carries the version alone.
            jsonObject.put("operatingSystem", SdkConfig.PLATFORM_ANDROID + " " + Device.osVersion);
            jsonObject.put("operatingSystemVersion", Device.osVersion);
            jsonObject.put("deviceType", SdkConfig.DEVICE_TYPE);
            // The device token is read from stored preferences under DeviceToken, so it is
            // whatever value was saved there before this call.
            jsonObject.put("deviceToken", Common.getPreferenceUtil(context).getString("DeviceToken"));
            jsonObject.put("adsId", SdkConfig.ADS_ID);
            jsonObject.put("gameVersion", SdkConfig.GAME_VERSION);
            jsonObject.put("sdkVersion", SdkConfig.SDK_VERSION);
            jsonObject.put("accountId", accountId);
            jsonObject.put("accountName", accountName);
            jsonObject.put("time", time);
            jsonObject.put("noticeId", noticeId);
            jsonObject.put("type", status);
            Common.showLog("initConfirmReceived: " + jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both callbacks are empty, so success and failure look the same to the caller and nothing
        // retries.
        RequestSender requestSender = new RequestSender(context, new ActionCallback() {

            @Override
            public void onPostExecuteSuccess(ActionType actionType, String info, String response) {

            }

            @Override
            public void onPostExecuteError(ActionType actionType, String errorCode, String message, String info, String
                    response) {

            }
        });
        // The config value sdk_notify_url, when set, is the confirm address.
        String confirmUrl = Common.getConfigValue(context, "sdk_notify_url");
        // If sdk_notify_url is absent, the request falls back to a built-in default address.
        requestSender.sendRequest(ActionType.TYPE_ACTION_CONFFIRM_RECEIVED_NOTI, jsonObject, confirmUrl != null ? confirmUrl : "https://notify.example/pushnoti/push-notice/comfirm-notice-reveive", true, false);
    }
}
