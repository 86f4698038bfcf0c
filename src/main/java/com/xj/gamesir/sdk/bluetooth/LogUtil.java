package com.xj.gamesir.sdk.bluetooth;

import android.text.TextUtils;
import android.util.Log;

/**
 * The library's log. It writes only while isDebug is set (InputInterceptor.SetDebug), since the
 * library logs every report and state change. An empty tag becomes GamesirUtil.LOGTAG and a null
 * message "null", because android.util.Log refuses both.
 */
public class LogUtil {
    public static boolean isDebug = false;

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag(tag), String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag(tag), String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tag(tag), String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag(tag), String.valueOf(msg));
        }
    }

    /**
     * Trace output of the connection and report paths, under the library's tag.
     */
    public static void o(String msg) {
        d(GamesirUtil.LOGTAG, msg);
    }

    private static String tag(String tag) {
        return TextUtils.isEmpty(tag) ? GamesirUtil.LOGTAG : tag;
    }
}
