package com.xj.gamesir.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device id sent with the usage statistics: a random id made on first use and kept in the
 * library's preferences, so no hardware id leaves the phone.
 */
public class IdentityUtil {

    public static synchronized String getIdentity(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gamesir_config", Context.MODE_PRIVATE);
        String id = prefs.getString("gamesir_identity", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("gamesir_identity", id).apply();
        }
        return id;
    }
}
