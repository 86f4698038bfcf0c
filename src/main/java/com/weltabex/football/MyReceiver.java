package com.weltabex.football;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports Wi-Fi state changes as JSON. Subclasses override unity3dSendMessage to deliver them.
 */
class MyReceiver extends BroadcastReceiver {
    MyReceiver() {
    }

    /**
     * Default delivery only logs the message.
     */
    protected void unity3dSendMessage(String callbackMsg) {
        Log.d("Unity", "[+] broadcast was not implemented.." + callbackMsg);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intent.getAction())) {
            // If the extra is missing, the value defaults to 4.
            int wifi_state = intent.getIntExtra("wifi_state", 4);
            try {
                JSONObject collbackMsg = new JSONObject();
                collbackMsg.put("callbackType", "OnWifiStateChangedCallback");
                collbackMsg.put("code", 1);
                // "data" holds the raw state integer rather than an object.
                collbackMsg.put("data", wifi_state);
                unity3dSendMessage(collbackMsg.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
