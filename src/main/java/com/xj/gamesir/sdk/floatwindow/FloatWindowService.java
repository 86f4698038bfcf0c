package com.xj.gamesir.sdk.floatwindow;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by InputInterceptor.onResume; owns the floating windows (connection window, connection
 * icon, custom key-map view), which MyWindowManager draws through this service while it runs. The
 * game opens and closes them through InputInterceptor.
 */
public class FloatWindowService extends Service {
    private final IBinder binder = new MyBinder();

    public class MyBinder extends Binder {
        public FloatWindowService getService() {
            return FloatWindowService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyWindowManager.attach(this);
    }

    @Override
    public void onDestroy() {
        MyWindowManager.detach();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void openDialog() {
        MyWindowManager.openDialog();
    }

    public void closeDialog() {
        MyWindowManager.closeDialog();
    }

    public void openCustKeyMapView() {
        MyWindowManager.openKeyMapView();
    }

    public void closeCustKeyMapView() {
        MyWindowManager.closeKeyMapView();
    }
}
