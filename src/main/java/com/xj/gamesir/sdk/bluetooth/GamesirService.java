package com.xj.gamesir.sdk.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.xj.gamesir.sdk.FoundDevice;

/**
 * Started service that holds the SPP link: BluetoothInstance.startServiceConnectToSPP starts it
 * with the pad in the "SPP_DEVICE" extra, disConnectSPP stops it, and stopping closes the socket.
 */
public class GamesirService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FoundDevice device = intent != null ? (FoundDevice) intent.getParcelableExtra("SPP_DEVICE") : null;
        LogUtil.d(GamesirUtil.LOGTAG, "GamesirService start " + (device != null ? device.getDeviceName() : "no device"));
        if (device != null) {
            BluetoothInstance.getInstance().connectToSpp(this, device);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtil.d(GamesirUtil.LOGTAG, "dis--> 2 --> GamesirService onDestroy");
        GamesirBTConnector connector = BluetoothInstance.getInstance().getBTConnector();
        if (connector != null) {
            connector.closeConnectionWithHost();
            BluetoothInstance.getInstance().setBTConnector(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
