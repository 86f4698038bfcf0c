/*
 * Hosts the Unity game and bridges it to SDKManager sign-in, shop and tracking calls, to
 * permissions, screen and Wi-Fi changes, and to local notifications. Unity calls the public
 * methods, most of which post their SDK call to the UI thread. Results return through
 * onActivityResult or the callbacks registered in setCallback. Each reply reaches Unity as a JSON
 * string {callbackType, code, data} through unity3dSendMessage. The static mActivity set in
 * onCreate is handed to the SDK, so the SDK methods rely on onCreate having run. Local
 * notifications share a counter in shared preferences that schedulePush raises and clearAllPush
 * resets.
 */
package com.weltabex.football;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

    public static final String TAG = "Unity";
    /**
     * Matched in onActivityResult to pick out the sign-in result.
     */
    private static final int requestCodeLogin = 666;
    /**
     * Passed to openShop; in onActivityResult a shop result code of 1 leads to a new sign-in.
     */
    private static final int requestCodePayment = 669;
    /** Immersive full screen: navigation and status bars hidden, the layout drawn behind them. */
    private static final int FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /**
     * Static so the anonymous Runnables and SDK calls can reach the activity; it holds whichever
     * instance ran onCreate most recently.
     */
    private static Activity mActivity = null;
    /** Wi-Fi receiver registered on the application context in onCreate, unregistered in onDestroy. */
    private MyReceiver wifiStateReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, because setCallback and every later SDK call pass this reference.
        mActivity = this;
        try {
            Log.v(TAG, "+++ activity created +++");
            getWindow().getDecorView().setSystemUiVisibility(FULLSCREEN_FLAGS);
            final View decorView = getWindow().getDecorView();
            // Keeps the immersive flags on after the system changes the bars' visibility.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Reapplies the flags only when the full-screen flag has been cleared.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(FULLSCREEN_FLAGS);
                    }
                }
            });
            // From Android 9, short-edges mode lets the game draw into the display cutout along
            // the short screen edges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Window window = getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attributes);
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            // The base receiver's hook only logs. This subclass routes Wi-Fi messages to Unity on
            // the UI thread instead.
            wifiStateReceiver = new MyReceiver() {
                @Override
                protected void unity3dSendMessage(final String str) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.unity3dSendMessage(str);
                        }
                    });
                }
            };
            // Context.RECEIVER_EXPORTED exists only from Android 13, so older versions use the
            // two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getApplicationContext().registerReceiver(wifiStateReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                getApplicationContext().registerReceiver(wifiStateReceiver, filter);
            }
            setCallback();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        getKeyHash(this);
    }

    /**
     * Gson fills these fields by name from the JSON in vtcPay; only productId is read afterwards.
     */
    class PayInfo {
        String extra;
        String notifyUrl;
        String orderId;
        String productId;
        String productName;
        String productPrice;
        String roleId;
        String roleName;
        String serverId;
        String serverName;

        PayInfo() {
        }

        public String getProductId() {
            return this.productId;
        }

        public String getProductName() {
            return this.productName;
        }

        public String getProductPrice() {
            return this.productPrice;
        }

        public String getRoleId() {
            return this.roleId;
        }

        public String getRoleName() {
            return this.roleName;
        }

        public String getServerId() {
            return this.serverId;
        }

        public String getServerName() {
            return this.serverName;
        }

        public String getExtra() {
            return this.extra;
        }

        public String getOrderId() {
            return this.orderId;
        }

        public String getNotifyUrl() {
            return this.notifyUrl;
        }
    }

    /**
     * Runs on the caller's thread, unlike the other SDK wrappers. An env of 1 switches the SDK
     * environment; any other value leaves its default. Unity then gets OnFinishInit with code 0
     * and no data.
     */
    public void vtcInitSDK(int env) {
        try {
            if (env == 1) {
                SDKManager.setEnviroment(0);
            }
            SDKManager.setAllowChangeAccount(0);
            SDKManager.initStartSDK(mActivity);
            sendMsg2Unity("OnFinishInit", 0, null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The sign-in outcome arrives in onActivityResult under requestCodeLogin.
     */
    public void vtcLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKManager.SignIn(MainActivity.mActivity, MainActivity.requestCodeLogin);
            }
        });
    }

    public void vtcLogout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKManager.Signout();
            }
        });
    }

    public void vtcUpdateGameInfo(final String areaID, final String extentionData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKManager.updateGameInfo(areaID, extentionData);
            }
        });
    }

    /**
     * The JSON is parsed on the UI thread and only its productId reaches the shop. A successful
     * purchase is reported through the DidPurchaseSuccessfully callback, not onActivityResult.
     */
    public void vtcPay(final String jsonStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PayInfo payinfo = new Gson().fromJson(jsonStr, PayInfo.class);
                SDKManager.openShop(MainActivity.mActivity, payinfo.getProductId(), MainActivity.requestCodePayment);
            }
        });
    }

    public void vtcClosePay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKManager.closeShop();
            }
        });
    }

    public void vtcLevelAchieved() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKManager.LevelAchieved(MainActivity.mActivity);
            }
        });
    }

    public void CompleteTutorial() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKManager.CompleteTutorial(MainActivity.mActivity);
            }
        });
    }

    /**
     * org.json drops a key whose value is null. For example, sendMsg2Unity("OnFinishInit", 0,
     * null) sends {"callbackType":"OnFinishInit","code":0} with no data field.
     */
    private void sendMsg2Unity(String callbackType, int code, JSONObject res) {
        try {
            JSONObject json = new JSONObject();
            json.put("callbackType", callbackType);
            json.put("code", code);
            json.put("data", res);
            unity3dSendMessage(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the purchase-success and sign-out listeners; both answer Unity with code 0.
     */
    private void setCallback() {
        Log.d(TAG, "设置sdk回调");
        SDKManager.setDidPurchaseSuccessfully(new SDKManager.DidPurchaseSuccessfully() {
            @Override
            public void onDidPurchaseSuccessfully() {
                try {
                    JSONObject res = new JSONObject();
                    // The callback carries no arguments, so productId is always sent as an empty
                    // string.
                    res.put("productId", "");
                    MainActivity.this.sendMsg2Unity("OnVtcPayDone", 0, res);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        SDKManager.setOnSignOutCallBack(new SDKManager.onSignOutCallBack() {
            @Override
            public void onSignout() {
                MainActivity.this.sendMsg2Unity("onLogoutDone", 0, null);
            }
        });
    }

    /**
     * Logs a Base64 SHA-1 digest of each signing certificate under the tag "KeyHash:";
     * Base64.DEFAULT adds a trailing newline. Any exception is ignored, so it never stops
     * onCreate.
     */
    public static void getKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
        }
    }

    /**
     * The single route to Unity: calls OnSdkMsgCallback on the "[GameManager]" object with the
     * JSON text.
     */
    private void unity3dSendMessage(String callbackMsg) {
        try {
            UnityPlayer.UnitySendMessage("[GameManager]", "OnSdkMsgCallback", callbackMsg);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each storage permission goes through its own check, so only the ones not yet granted are
     * requested.
     */
    private void initPermission() {
        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        checkAndRequestPermission(permissions[0]);
        checkAndRequestPermission(permissions[1]);
    }

    public void checkAndRequestPermission(String permission) {
        // Request code 1 is used for every permission request.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {permission};
            requestPermissions(permissions, 1);
        }
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for Unity to
     * compare.
     */
    public int checkPermission(String permission) {
        return checkSelfPermission(permission);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        super.onRequestPermissionsResult(requestCode, permissions, result);
        // Each entry pairs a permission with its result. For example, one granted storage
        // permission gives [{"permission":"android.permission.READ_EXTERNAL_STORAGE","result":0}].
        // The request code is logged but not forwarded.
        JSONArray arr = new JSONArray();
        for (int i = 0; i < permissions.length; i++) {
            Log.d(TAG, "requestCode: " + requestCode + " onRequestPermissionsResult: " + permissions[i] + " result: " + result[i]);
            try {
                JSONObject json = new JSONObject();
                json.put("permission", permissions[i]);
                json.put("result", result[i]);
                arr.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            JSONObject callbackMsg = new JSONObject();
            callbackMsg.put("callbackType", "OnRequestPermissionsResult");
            callbackMsg.put("code", 1);
            callbackMsg.put("data", arr);
            unity3dSendMessage(callbackMsg.toString());
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login result mapping: cancelled sends code 1, success sends code 0 with the user fields,
        // and any other value sends code 2.
        if (requestCode == requestCodeLogin) {
            if (resultCode == RESULT_CANCELED) {
                sendMsg2Unity("OnLoginDone", 1, null);
            } else if (resultCode == RESULT_OK) {
                Log.d(TAG, "登录成功");
                try {
                    JSONObject res = new JSONObject();
                    // The user fields are read from SDKManager.userModel, which the SDK fills once
                    // sign-in succeeds.
                    res.put("token", SDKManager.userModel.getAccessToken());
                    res.put("accountId", SDKManager.userModel.getAccountId());
                    res.put("accountName", SDKManager.userModel.getAccountName());
                    res.put("billingAccessToken", SDKManager.userModel.getBillingAccessToken());
                    res.put("expiration", SDKManager.userModel.getExpiration());
                    res.put("email", SDKManager.userModel.getEmail());
                    res.put("mobile", SDKManager.userModel.getMobile());
                    res.put("userStatus", SDKManager.userModel.getUserStatus());
                    res.put("avatarUrl", SDKManager.userModel.getAvatarUrl());
                    res.put("gameVersion", SDKManager.userModel.getGameVersion());
                    res.put("vcoinBalance", SDKManager.userModel.getVcoinBalance());
                    res.put("language", SDKManager.userModel.getLanguage());
                    sendMsg2Unity("OnLoginDone", 0, res);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                sendMsg2Unity("OnLoginDone", 2, null);
            }
        } else if (requestCode == requestCodePayment && resultCode == 1) {
            SDKManager.SignIn(mActivity, requestCodeLogin);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the flags each time the window regains focus, for example when returning from
        // another window.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(FULLSCREEN_FLAGS);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "newConfig.screenHeightDp:" + newConfig.screenHeightDp + ", newConfig.screenWidthDp" + newConfig.screenWidthDp);
        // Requests a relayout before reading the new size.
        RefreshUI();
        try {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            // Width and height are in pixels of the default display. If a put fails below, the
            // partly filled message is still sent.
            wm.getDefaultDisplay().getMetrics(metrics);
            JSONObject callbackMsg = new JSONObject();
            JSONObject data = new JSONObject();
            try {
                data.put("width", metrics.widthPixels);
                data.put("height", metrics.heightPixels);
                callbackMsg.put("callbackType", "OnScreenResolutionChanged");
                callbackMsg.put("code", 1);
                callbackMsg.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            unity3dSendMessage(callbackMsg.toString());
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            Log.i(TAG, "application onDestroy");
        }
        // The receiver sits on the application context, which outlives this activity, so it must
        // be removed here before super.onDestroy.
        if (wifiStateReceiver != null) {
            getApplicationContext().unregisterReceiver(wifiStateReceiver);
        }
        super.onDestroy();
    }

    /**
     * Cancels every notification scheduled by PushMessage / PushMessageRepeat and removes the shown
     * ones.
     */
    public void clearAllPush() {
        SharedPreferences prefs = getSharedPreferences(LocalPushReceiver.PREFS, Context.MODE_PRIVATE);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Walks request codes count-1 down to 0. PendingIntent matching ignores extras, so a bare
        // intent to LocalPushReceiver with the same code finds each alarm.
        for (int i = prefs.getInt("count", 0) - 1; i >= 0; i--) {
            PendingIntent pending = PendingIntent.getBroadcast(this, i, new Intent(this, LocalPushReceiver.class), PendingIntent.FLAG_IMMUTABLE);
            alarms.cancel(pending);
            pending.cancel();
        }
        // Resetting the counter makes the next schedulePush start again at code 0.
        prefs.edit().putInt("count", 0).apply();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Same as the five-argument form with an empty extra.
     */
    public void PushMessage(final String pushTitle, final String pushMessage, String class_name, final long timeAfterSec) {
        PushMessage(pushTitle, pushMessage, class_name, timeAfterSec, "");
    }

    public void PushMessage(final String pushTitle, final String pushMessage, String class_name, final long timeAfterSec, final String extra) {
        Log.d(TAG, "PushMessage");
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        // Converts seconds to milliseconds; for example, 3600 gives a trigger time of now +
        // 3,600,000 ms.
        cal.setTimeInMillis(now + (timeAfterSec * 1000));
        nativePushSample(pushTitle, pushMessage, class_name, cal, extra);
        String date = DateFormat.getDateTimeInstance().format(cal.getTime());
        Log.d(TAG, String.format("native msg will show at: %s(%d 秒后)", date, Long.valueOf(timeAfterSec)));
    }

    public void nativePushSample(String pushTitle, String pushMessage, String class_name, Calendar calendar, String extra) {
        // An interval of 0 makes this a one-time alarm.
        schedulePush(pushTitle, pushMessage, class_name, extra, calendar.getTimeInMillis(), 0);
    }

    /**
     * Schedules the message every intervalDays days at hour:00, from the next such hour.
     */
    public void PushMessageRepeat(String pushTitle, String pushMessage, String class_name, int intervalDays, int hour, String extra) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // If today's slot has passed or is right now, it moves to tomorrow. At 15:30 with hour 9
        // the first alarm is tomorrow 09:00; at 08:00 it is today 09:00.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The int is widened to long before multiplying. For example, 2 days give 172,800,000 ms,
        // and 0 days give a one-time alarm.
        schedulePush(pushTitle, pushMessage, class_name, extra, cal.getTimeInMillis(), intervalDays * AlarmManager.INTERVAL_DAY);
    }

    /**
     * An alarm that has LocalPushReceiver post the notification at the time (and every interval
     * ms after it when interval is positive). Each one gets the next request code from 0, so
     * clearAllPush can cancel them all.
     */
    private void schedulePush(String title, String message, String className, String extra, long at, long interval) {
        SharedPreferences prefs = getSharedPreferences(LocalPushReceiver.PREFS, Context.MODE_PRIVATE);
        // The code is read and the counter advanced before the alarm is built, so the next call
        // gets code + 1. The code also travels as the "id" extra.
        int code = prefs.getInt("count", 0);
        prefs.edit().putInt("count", code + 1).apply();
        Intent intent = new Intent(this, LocalPushReceiver.class).putExtra("id", code).putExtra("title", title)
                .putExtra("message", message).putExtra("className", className).putExtra("extra", extra);
        // FLAG_UPDATE_CURRENT swaps in these extras if a PendingIntent with this code already
        // exists, as after the counter has been reset.
        PendingIntent pending = PendingIntent.getBroadcast(this, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts wall-clock time and wakes the device when the alarm fires.
        if (interval > 0) {
            alarms.setRepeating(AlarmManager.RTC_WAKEUP, at, interval, pending);
        } else {
            alarms.set(AlarmManager.RTC_WAKEUP, at, pending);
        }
    }

    /**
     * Returns this process's total PSS in kilobytes, or 0 if the lookup throws.
     */
    public int GetMemoryInUse() {
        int memory = 0;
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            int[] pids = {android.os.Process.myPid()};
            memory = activityManager.getProcessMemoryInfo(pids)[0].getTotalPss();
        } catch (Exception ex) {
            Log.v(TAG, ex.getLocalizedMessage());
        }
        return memory;
    }

    public void RefreshUI() {
        getWindow().getDecorView().requestLayout();
    }
}
