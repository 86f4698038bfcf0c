/*
 * Callback contract for classic Bluetooth events. Each method takes the BluetoothDevice concerned,
 * except onSearchStart and onSearchOver, which concern the discovery as a whole.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Classic Bluetooth events that BluetoothBroadcastReceiver hands on: discovery, bonding, HID (ACL)
 * and SPP connection.
 */
public interface OnBluetoothListener {
    void onSearchStart();

    void onSearchOver();

    void onDeviceFound(BluetoothDevice bluetoothDevice);

    void onBondedSuccess(BluetoothDevice bluetoothDevice);

    void onBondedFaild(BluetoothDevice bluetoothDevice);

    void onUnBonded(BluetoothDevice bluetoothDevice);

    void onHidConnected(BluetoothDevice bluetoothDevice);

    void onHidDisConnected(BluetoothDevice bluetoothDevice);

    void onSPPConnected(BluetoothDevice bluetoothDevice);

    void onSPPDisConnected(BluetoothDevice bluetoothDevice);
}
