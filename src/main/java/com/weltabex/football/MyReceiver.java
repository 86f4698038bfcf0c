/*
 * Turns Wi-Fi state broadcasts into JSON messages for the game. It sends them through the
 * overridable unity3dSendMessage hook, which in this class only logs. MainActivity's subclass
 * overrides the hook to forward the message to Unity.
 */
package com.weltabex.football;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class MyReceiver extends BroadcastReceiver {
    MyReceiver() {
    }

    /**
     * Subclasses override this to deliver the message.
     */
    protected void unity3dSendMessage(String callbackMsg) {
        Log.d("Unity", "[+] broadcast was not implemented.." + callbackMsg);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // data is the platform's state constant, such as WIFI_STATE_ENABLED (3); a missing
            // extra gives WIFI_STATE_UNKNOWN (4).
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            try {
                JSONObject callbackMsg = new JSONObject();
                callbackMsg.put("callbackType", "OnWifiStateChangedCallback");
                callbackMsg.put("code", 1);
                callbackMsg.put("data", wifiState);
                unity3dSendMessage(callbackMsg.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
