/*
 * Reads the host app's own package info and returns its version name or version code.
 */
package com.xj.gamesir.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The host app's version, sent with the usage statistics.
 */
public class MyUtil {

    public static String getVerName(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo packageInfo(Context context) {
        // Any failure of the lookup gives null, so the getters return "" or 0 instead of throwing.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
