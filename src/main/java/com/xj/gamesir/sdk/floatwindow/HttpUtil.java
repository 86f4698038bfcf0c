package com.xj.gamesir.sdk.floatwindow;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The statistics requests ("sdkinit", usage report). The statistics address is a setting: the
 * host app's manifest meta-data gamesir_stats_url, when present, replaces the address named in the
 * code.
 */
public class HttpUtil {
    public static final String STATS_URL_KEY = "gamesir_stats_url";

    /** The configured statistics address, else defaultUrl. */
    public static String statsUrl(Context context, String defaultUrl) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String url = ai.metaData != null ? ai.metaData.getString(STATS_URL_KEY) : null;
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        } catch (Exception e) {
            LogUtil.d(GamesirUtil.LOGTAG, "statsUrl " + e);
        }
        return defaultUrl;
    }

    /**
     * Posts the form body as given and returns the answer's text, or null when the request fails
     * or the answer is not 2xx. Timeouts are in seconds.
     */
    public static String Post(String url, String postData, int connectTimeout, int readTimeout) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout * 1000);
            conn.setReadTimeout(readTimeout * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] body = postData.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            if (conn.getResponseCode() / 100 != 2) {
                LogUtil.d(GamesirUtil.LOGTAG, "Post " + url + " -> " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return buffer.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.d(GamesirUtil.LOGTAG, "Post " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
