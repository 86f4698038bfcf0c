package com.xj.gamesir.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.xj.gamesir.sdk.usb.UsbHidDevice;

/**
 * A pad found by a scan or taken from the bonded/connected lists: a BluetoothDevice or a
 * UsbHidDevice, its RSSI (0 when it did not come from a live scan) and its connection status bits
 * (1 HID, 2 BLE, 8 USB). It travels in Intents ("SPP_DEVICE"); a UsbHidDevice wraps an open USB
 * connection, so it travels as its UsbDevice, which the receiver reopens.
 */
public class FoundDevice implements Parcelable {
    private String deviceName;
    private Object device;
    private int deviceRssi;
    private int connectStatus;

    public FoundDevice(String deviceName, Object device, int deviceRssi) {
        this.deviceName = deviceName;
        this.device = device;
        this.deviceRssi = deviceRssi;
    }

    public FoundDevice(Object device, int deviceRssi, int connectStatus) {
        this(nameOf(device), device, deviceRssi);
        this.connectStatus = connectStatus;
    }

    private static String nameOf(Object device) {
        if (device instanceof BluetoothDevice) {
            return ((BluetoothDevice) device).getName();
        }
        if (device instanceof UsbHidDevice && ((UsbHidDevice) device).getUsbDevice() != null) {
            return ((UsbHidDevice) device).getUsbDevice().getProductName();
        }
        return null;
    }

    public Object getDevice() {
        return device;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The Bluetooth address, or the USB device path. */
    public String getDeviceMac() {
        if (device instanceof BluetoothDevice) {
            return ((BluetoothDevice) device).getAddress();
        }
        if (device instanceof UsbHidDevice && ((UsbHidDevice) device).getUsbDevice() != null) {
            return ((UsbHidDevice) device).getUsbDevice().getDeviceName();
        }
        return null;
    }

    public int getDeviceRssi() {
        return deviceRssi;
    }

    public void setDeviceRssi(int deviceRssi) {
        this.deviceRssi = deviceRssi;
    }

    public int getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(int connectStatus) {
        this.connectStatus = connectStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeInt(deviceRssi);
        dest.writeInt(connectStatus);
        Object parcelable = device instanceof UsbHidDevice ? ((UsbHidDevice) device).getUsbDevice() : device;
        dest.writeParcelable(parcelable instanceof Parcelable ? (Parcelable) parcelable : null, flags);
    }

    public static final Creator<FoundDevice> CREATOR = new Creator<FoundDevice>() {
        @Override
        public FoundDevice createFromParcel(Parcel in) {
            String name = in.readString();
            int rssi = in.readInt();
            int status = in.readInt();
            FoundDevice found = new FoundDevice(name, in.readParcelable(FoundDevice.class.getClassLoader()), rssi);
            found.setConnectStatus(status);
            return found;
        }

        @Override
        public FoundDevice[] newArray(int size) {
            return new FoundDevice[size];
        }
    };
}
