package com.dorbetor.intecom.vtc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorbetor.intecom.vtc.common.Common;
import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;

import app.integrity.SdkConfig;

/**
 * Started by SDKManager.initStartSDK when a GCM id is configured. It keeps the device's push
 * token (preference "DeviceToken" and SdkConfig.DEVICE_TOKEN) and broadcasts
 * "intecom.vtc.sdk.devicetoken", which starts SDKManager's install and open-app tracking.
 */
public class RegistrationService extends Service {
    private static final String ACTION_DEVICE_TOKEN = "intecom.vtc.sdk.devicetoken";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = obtainPushToken();
        if (token != null && !token.isEmpty()) {
            Common.getPreferenceUtil(this).putString("DeviceToken", token);
            SdkConfig.DEVICE_TOKEN = token;
            sendBroadcast(new Intent(ACTION_DEVICE_TOKEN).setPackage(getPackageName()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * The id the push provider (OneSignal) knows this device by; the token kept from an earlier
     * run while the provider has none.
     */
    private String obtainPushToken() {
        OSDeviceState device = OneSignal.getDeviceState();
        if (device != null && device.getUserId() != null) {
            return device.getUserId();
        }
        return Common.getPreferenceUtil(this).getString("DeviceToken");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
