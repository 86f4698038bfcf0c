package com.dorbetor.intecom.vtc.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers shared by the SDK screens: logging, the app's preferences, the manifest config
 * values and the screen size.
 */
public class Common {
    private static final String TAG = "VTC_SDK";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 9001;

    public static void showLog(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static PreferenceUtil getPreferenceUtil(Context context) {
        return new PreferenceUtil(context);
    }

    /**
     * Value of the manifest's application meta-data named key, as text (int and boolean values
     * too), or null when the manifest does not name it.
     */
    public static String getConfigValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || !metaData.containsKey(key)) {
                return null;
            }
            Object value = metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            showLog("getConfigValue: " + e);
            return null;
        }
    }

    /**
     * Screen width and height in pixels. In landscape the form container is narrowed to the
     * screen's height, so the form keeps a portrait width in the middle of the screen.
     */
    public static Map<String, Integer> getOrientation(Activity activity, LinearLayout container) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (container != null && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ViewGroup.LayoutParams params = container.getLayoutParams();
            if (params != null) {
                params.width = Math.min(width, height);
                container.setLayoutParams(params);
            }
        }
        Map<String, Integer> size = new HashMap<>();
        size.put("width", width);
        size.put("height", height);
        return size;
    }

    /**
     * True when Google Play services can be used; otherwise shows Google's dialog to fix it when
     * the user can, and answers false.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        if (availability.isUserResolvableError(resultCode)) {
            availability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        } else {
            showLog("This device does not support Google Play services: " + resultCode);
        }
        return false;
    }

    public static String initGetScreenResolution(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * Asks for the notification permission, which Android 13 and later grant at run time only.
     */
    public static void checkPerms(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
        }
    }
}
