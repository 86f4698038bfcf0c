/*
 * Wraps one HID interface of a USB device whose product name contains "GameSir-X2 Type-C" and
 * moves raw bytes over its interrupt endpoints. enumerate() scans the attached devices and the
 * factory overloads pick one result. open() or connect() then asks for USB permission if needed,
 * and openDevice() opens and claims the interface. Connection changes are posted to a
 * USBStateCallback on the main thread. write() and read() use the connection made by openDevice(),
 * so it must have succeeded first.
 */
package com.xj.gamesir.sdk.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UsbHidDevice implements Serializable {
    /**
     * Action of the private broadcast that carries the permission answer back to
     * permissionReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private UsbDevice usbDevice;
    private UsbManager usbManager;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private boolean connected;
    private boolean ready;
    private UsbDeviceConnection connection;
    private USBStateCallback callback;
    private Handler handler;

    /**
     * Static debug text shared by all instances: enumerate() clears it, then it and the
     * constructor append each device, interface and chosen endpoint.
     */
    public static String msg = "";
    public UsbManager getmUsbManager() {
        return usbManager;
    }

    public UsbInterface getmUsbInterface(){
        return usbInterface;
    }
    public boolean isConnected() {
        return connected;
    }

    /**
     * Keeps the first IN and the first OUT interrupt endpoint of the interface. Either may stay
     * null if the interface has none, and with no OUT endpoint write() returns -1.
     */
    public UsbHidDevice(UsbDevice usbDevice, UsbInterface usbInterface, UsbManager usbManager) {
        this.usbDevice = usbDevice;
        this.usbInterface = usbInterface;
        this.usbManager = usbManager;

        Log.i("UsbHid","mUsbInterface.getEndpointCount():"+this.usbInterface.getEndpointCount());

        for (int idx = 0; idx < this.usbInterface.getEndpointCount(); ++idx) {
            UsbEndpoint endpoint = this.usbInterface.getEndpoint(idx);
            int dir = endpoint.getDirection();
            int type = endpoint.getType();
            Log.i("UsbHid",idx+" dir:"+(dir == UsbConstants.USB_DIR_IN ? "USB_DIR_IN" : (dir == UsbConstants.USB_DIR_OUT ? "USB_DIR_OUT" : dir))+" type:"+type);
            if (inEndpoint == null && dir == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                inEndpoint = endpoint;
                msg = msg + "  endpoint:"+idx+" In\r\n";
            }
            if (outEndpoint == null && dir == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                outEndpoint = endpoint;
                msg = msg + "  endpoint:"+idx+" Out\n";
            }
        }
    }

    /**
     * Vendor or product id 0 acts as a wildcard, and devices whose product name lacks the GameSir
     * string are skipped. Every HID-class interface with at least two endpoints becomes its own
     * entry, so one device can yield several and the result may be empty. Throws when the USB
     * service is unavailable.
     */
    public static UsbHidDevice[] enumerate(Context context, int vid, int pid) throws Exception {
        msg = "";
        UsbManager usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            throw new Exception("no usb service");
        }

        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        List<UsbHidDevice> devices = new ArrayList<>();

        for (UsbDevice usbDevice : deviceList.values()) {
            LogUtil.o("enumerate device name:"+usbDevice.getProductName());
            if ((vid == 0 || usbDevice.getVendorId() == vid) &&
                    (pid == 0 || usbDevice.getProductId() == pid)) {
                if(usbDevice.getProductName() == null || !usbDevice.getProductName().toLowerCase().contains("GameSir-X2 Type-C".toLowerCase()))
                    continue;
                String sn = usbDevice.getSerialNumber();
                msg = msg + "vidpid:"+usbDevice.getVendorId()+"/"+usbDevice.getProductId()+"/ interfaceCount:"+usbDevice.getInterfaceCount()+"/sn:"+sn+"\r\n";

                for (int idx = 0; idx < usbDevice.getInterfaceCount(); ++idx) {
                    UsbInterface usbInterface = usbDevice.getInterface(idx);
                    Log.e("UsbHid","usbInterface.getInterfaceClass():"+usbInterface.getInterfaceClass());
                    msg = msg + "usbInterface.getInterfaceClass():"+usbInterface.getInterfaceClass() + " getEndpointCount:"+usbInterface.getEndpointCount() +"\r\n";
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID && usbInterface.getEndpointCount() >= 2) {
                        devices.add(new UsbHidDevice(usbDevice, usbInterface, usbManager));
                    }
                }
            }
        }
        return devices.toArray(new UsbHidDevice[devices.size()]);
    }

    /**
     * Returns the first enumerated entry in the device map's iteration order, or null when there
     * is none or enumeration throws.
     */
    public static UsbHidDevice factory(Context context, int vid, int pid) {
        UsbHidDevice[] devices = null;

        try {
            devices = enumerate(context, vid, pid);
            if (devices.length == 0) {
                return null;
            }
            return devices[0];
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static UsbHidDevice factory(Context context, int vid, int pid, String serialNumber) {
        UsbHidDevice[] devices;

        try {
            devices = enumerate(context, vid, pid);
            for (UsbHidDevice device : devices) {
                // A device whose serial number reads null makes this throw, and the catch turns
                // that into a null result, ending the search.
                if (device.getSerialNumber().equals(serialNumber)) {
                    return device;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Device ids come from UsbDevice.getDeviceId(), and the first interface of the matching device
     * wins.
     */
    public static UsbHidDevice factory(Context context, int vid, int pid, int deviceId) {
        UsbHidDevice[] devices;

        try {
            devices = enumerate(context, vid, pid);
            for (UsbHidDevice device : devices) {
                if (device.getDeviceId() == deviceId) {
                    return device;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public String getSerialNumber() {
        return usbDevice.getSerialNumber();
    }

    public int getDeviceId() {
        return usbDevice.getDeviceId();
    }

    /**
     * The handler is made before anything else because every state notice, including a failure
     * from openDevice(), is posted through it onto the main looper. Without permission the request
     * goes out, and permissionReceiver finishes the job when the answer arrives.
     */
    public void open(Context context, USBStateCallback callback) {
        this.callback = callback;
        handler = new Handler(context.getMainLooper());
        //usb连接需要做权限认证
        if (!usbManager.hasPermission(usbDevice)) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // Registered here and unregistered by the receiver itself on its first answer, so each
            // request registers it once.
            context.registerReceiver(permissionReceiver, filter);
            usbManager.requestPermission(usbDevice, pendingIntent);
        } else {
            openDevice();
        }
    }

    /**
     * Runs the same steps as open().
     */
    public void connect(Context context, USBStateCallback callback) {
        this.callback = callback;
        handler = new Handler(context.getMainLooper());
        //usb连接需要做权限认证
        if (!usbManager.hasPermission(usbDevice)) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            context.registerReceiver(permissionReceiver, filter);
            usbManager.requestPermission(usbDevice, pendingIntent);
        } else {
            openDevice();
        }
    }

    private void openDevice() {
        connection = usbManager.openDevice(usbDevice);
        // A device that cannot be opened gives a null connection, reported as a connect failure.
        if (connection == null) {
            notifyConnectionState(XJUSBProfile.STATE_CONNECT_FAILURE);
            return;
        }

        // force=true lets Android detach a kernel driver holding the interface. If claiming still
        // fails, the connection is closed before reporting failure.
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            notifyConnectionState(XJUSBProfile.STATE_CONNECT_FAILURE);
            return;
        }

        connection.setInterface(usbInterface);

        // Success is posted directly rather than via notifyConnectionState(), which posts only
        // while connected is true or for a failure.
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onConnectionStateChange(UsbHidDevice.this, XJUSBProfile.STATE_CONNECTED_SUCCESS);
                }
            }
        });
    }

    /**
     * Fires on a change from connected, and on a connect failure (no permission, open or claim
     * failing) before any successful open. The callback is dropped after the first notice.
     */
    private void notifyConnectionState(final int newState) {
        if (connected || newState == XJUSBProfile.STATE_CONNECT_FAILURE) {
            connected = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onConnectionStateChange(UsbHidDevice.this, newState);
                    }
                    callback = null;
                }
            });
        }
    }

    /**
     * connected turns false on the first call, so a repeated disconnect closes the connection
     * again but posts no second notice. A device never opened does nothing.
     */
    public void disconnect() {
        if (connection != null) {
            connection.close();
            notifyConnectionState(XJUSBProfile.STATE_DISCONNECTED);
        }
    }

    int write(byte[] data) {
        return this.write(data, 0, data.length);
    }

    int write(byte[] data, int length) {
        return this.write(data, 0, length);
    }

    /**
     * Sends length bytes from start. The transfer waits at most 2000 ms and returns the byte
     * count or a negative value.
     */
    int write(byte[] data, int start, int length) {
        // Only a non-zero start copies: write(buf, 4, 8) sends a new 8-byte array from buf[4] to
        // buf[11], while start 0 sends the first length bytes of data itself.
        if (start != 0) {
            data = Arrays.copyOfRange(data, start, start + length);
        }

        if (outEndpoint == null) {
            return -1;
        }

        return connection.bulkTransfer(outEndpoint, data, length, 2000);
    }

    /**
     * Blocks up to timeout ms. A transfer of 0 to length bytes returns exactly the bytes received,
     * e.g. 5 of 64 gives a 5-byte array. A negative result returns the whole zero-filled buffer of
     * length bytes.
     */
    byte[] read(int length, int timeout) {
        byte[] data = new byte[length];
        int size = connection.bulkTransfer(inEndpoint, data, length, timeout);
        if (size > -1 && size <= length) {
            return Arrays.copyOfRange(data, 0, size);
        }

        return data;
    }

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                context.unregisterReceiver(this);
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Only a granted answer that carries a device opens it; a denial or a missing
                    // device reports STATE_CONNECT_FAILURE.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            openDevice();
                        } else {
                            notifyConnectionState(XJUSBProfile.STATE_CONNECT_FAILURE);
                        }
                    } else {
                        notifyConnectionState(XJUSBProfile.STATE_CONNECT_FAILURE);
                    }
                }
            }
        }
    };
}
