package com.dorbetor.intecom.vtc.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's default SharedPreferences, read and written as text. A key that was never written
 * reads as "".
 */
public class PreferenceUtil {
    private final SharedPreferences preferences;

    PreferenceUtil(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
