/*
 * Keeps one shared object that hands a USB HID gamepad to a bound USBDeviceService. A connect call
 * finds or accepts the device, checks that its product name contains "GameSir-X2 Type-C" ignoring
 * case, and stores it. It then either binds the service or, if already bound, calls
 * service.connect right away, and once binding completes the ServiceConnection connects the stored
 * device. Disconnect and detach calls only forward to the service while it is bound.
 */
package com.xj.gamesir.sdk.usb;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

public class USBInstance {
    public final static String TAG = "com.xj.gamesir.sdk.usb.USBInstance";
    private static USBInstance instance = null;
    /**
     * Set before bindService because onServiceConnected reads it to know which device to connect.
     */
    private UsbHidDevice usbHidDevice;
    private Context context;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, and it decides whether a
     * connect binds first or calls straight through.
     */
    private USBDeviceService service;
    public static USBInstance getInstance() {
        if (instance == null) {
            instance = new USBInstance();
        }
        return instance;
    }

    private USBInstance() {
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtil.d(GamesirUtil.LOGTAG,"autoConnectToUSB  --- onServiceConnected");
            LogUtil.o("onServiceConnected");
            // The binder must be a USBDeviceService.LocalBinder, or this cast throws
            // ClassCastException.
            USBInstance.this.service = ((USBDeviceService.LocalBinder) service)
                    .getService();
            LogUtil.o("onServiceConnected  2");
            USBInstance.this.service.connect(usbHidDevice);
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            USBInstance.this.service = null;
        }
    };

    public boolean autoConnectToUSB(Context context){
        LogUtil.d(GamesirUtil.LOGTAG,"BluetoothInstance -->connectToUSB() id = " + Thread.currentThread().getId());
        // The application context is kept so the binding is not tied to the caller's activity
        // lifetime.
        this.context = context.getApplicationContext();
        // Vendor and product id 0 match any device, so this takes the first HID interface that
        // enumerate() finds.
        UsbHidDevice device = UsbHidDevice.factory(context, 0, 0);
        if(device == null||device.getUsbDevice() == null){
            LogUtil.d(GamesirUtil.LOGTAG,"autoConnectToUSB failure device is null");
            return false;
        }else if(device.getUsbDevice().getProductName() == null || !device.getUsbDevice().getProductName().toLowerCase().contains("GameSir-X2 Type-C".toLowerCase())){
            LogUtil.d(GamesirUtil.LOGTAG,"autoConnectToUSB failure get device name is："+device.getUsbDevice().getProductName());
            return false;
        }
        else {
            usbHidDevice = device;
            if (service == null) {
                Intent intent = new Intent(this.context, USBDeviceService.class);
                this.context.bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                service.connect(device);
            }

        }
        // True means a bind or connect was requested, not that the device is connected; the
        // outcome arrives later through the service.
        return true;
    }

    /**
     * Same checks and binding as the overload above, for a device the caller has already found,
     * but without logging why it refuses one.
     */
    public boolean autoConnectToUSB(Context context,UsbHidDevice device){
        LogUtil.d(GamesirUtil.LOGTAG,"BluetoothInstance -->connectToUSB() id = " + Thread.currentThread().getId());
        this.context = context.getApplicationContext();
        if(device == null||device.getUsbDevice() == null){
            return false;
        }else if(device.getUsbDevice().getProductName() == null || !device.getUsbDevice().getProductName().toLowerCase().contains("GameSir-X2 Type-C".toLowerCase())){
            return false;
        }
        else {
            usbHidDevice = device;
            if (service == null) {
                Intent intent = new Intent(this.context, USBDeviceService.class);
                this.context.bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                service.connect(device);
            }

        }
        return true;
    }

    private byte[] hexToBytes(String hexString) {
        byte[] bytes = new byte[6];
        int index = 0;
        for (int i = 0; i < hexString.length(); i += 3) {
            if (index >= 6) break;
            String hex = hexString.substring(i, i + 2);
            bytes[index++] = (byte) Integer.parseInt(hex, 16);
        }
        return bytes;
    }

    /**
     * Both this call and the detach below reach the device only through the bound service; with no
     * binding they do nothing.
     */
    public void disConnectUSB(Context context){
        this.context = context.getApplicationContext();
        LogUtil.d(GamesirUtil.LOGTAG,"----disUSBConnect  ");
        if (service != null) {
            service.disconnect();
        }
    }

    public void onUSBDeviceDetached(Context context){
        LogUtil.d(GamesirUtil.LOGTAG,"----onUSBDeviceDetached  ");
        if (service != null) {
            service.onUSBDeviceDetached();
        }
    }
}
