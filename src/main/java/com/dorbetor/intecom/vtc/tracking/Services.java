package com.dorbetor.intecom.vtc.tracking;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.integrity.SdkConfig;

/**
 * Started by SDKManager.initStartSDK and left running with the game, so that it hears when the
 * user removes the game's task: that is the close-app event.
 */
public class Services extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        SDKManager.AnalyticsStopAppEvent(null, this, SdkConfig.INSTALL_URL);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
