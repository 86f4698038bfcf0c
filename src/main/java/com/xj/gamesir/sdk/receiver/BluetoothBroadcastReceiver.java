/*
 * Turns Bluetooth and USB system broadcasts into calls on the listener given at construction. Each
 * intent is matched by action in one if/else chain. Discovery and found-device events, bond
 * changes and ACL or SPP link changes go to the listener. USB attach and detach refresh the
 * input-device list and the floating window, and on detach also reach USBInstance. Adapter on/off
 * changes are matched but do nothing, and any exception thrown inside is printed and dropped.
 */
package com.xj.gamesir.sdk.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.bluetooth.OnBluetoothListener;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.usb.USBInstance;

public class BluetoothBroadcastReceiver extends BroadcastReceiver  {
    public OnBluetoothListener onBluetoothListener;

    public BluetoothBroadcastReceiver(OnBluetoothListener onBluetoothListener) {
        this.onBluetoothListener = onBluetoothListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Read for every action, and intents without EXTRA_STATE give -1, so only
            // ACTION_STATE_CHANGED can match the on or off branch. Other adapter states, such as
            // turning on or off, fall through every branch.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)&&state == BluetoothAdapter.STATE_ON){
                //bluetooth device is enabled
            }else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                //Searching for bluetooth devices has started
                if(onBluetoothListener!=null)
                onBluetoothListener.onSearchStart();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //Device is found
                if (device!=null) {
                    if(onBluetoothListener!=null)
                    onBluetoothListener.onDeviceFound(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                //Searching for bluetooth devices is over
                if(onBluetoothListener!=null)
                onBluetoothListener.onSearchOver();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                //Called when the BOND state has changed.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                // A missing extra reads as BOND_NONE, so an intent lacking both extras counts as
                // NONE to NONE and triggers no callback.
                int prebondState =  intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,BluetoothDevice.BOND_NONE);

                LogUtil.d(GamesirUtil.LOGTAG,"BluetoothReceiver Receiver ACTION_BOND " + prebondState +" --> " + bondState);
                // Devices whose name reads null are logged but get no bond callback.
                if(device != null && device.getName() != null) {
                    // Only three transitions reach the listener: BONDING to BONDED is success,
                    // BONDING to NONE is failure, and BONDED to NONE is unbonding. Others, such as
                    // NONE to BONDING, are only logged. These calls need a non-null listener,
                    // otherwise the NullPointerException lands in the catch below.
                    if(bondState==BluetoothDevice.BOND_BONDED && prebondState==BluetoothDevice.BOND_BONDING){
                        //bluetooth Matching works.
                        onBluetoothListener.onBondedSuccess(device);
                    }
                    else if(bondState==BluetoothDevice.BOND_NONE && prebondState==BluetoothDevice.BOND_BONDING) {
                        //Bluetooth pairing fails
                        onBluetoothListener.onBondedFaild(device);
                    }else if(bondState==BluetoothDevice.BOND_NONE && prebondState==BluetoothDevice.BOND_BONDED){
                        //Untied bluetooth
                        onBluetoothListener.onUnBonded(device);
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                //Called when the HID has been successfully connected
                if(InputInterceptor.isAutoConnect) {
                    // ACL connections reach the listener only while InputInterceptor.isAutoConnect
                    // is true, whereas disconnections below are forwarded regardless.
                    if (device != null) {
                        onBluetoothListener.onHidConnected(device);
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                //Called when HID is disconnected
                 if(device != null) {
                     onBluetoothListener.onHidDisConnected(device);
                 }
            } else if ("ACTION_SPP_CONNECTED".equals(action)){
                // Plain string actions, not Android constants: they arrive only if something
                // broadcasts them to this receiver, and they need EXTRA_DEVICE for the listener to
                // be called.
                LogUtil.d(GamesirUtil.LOGTAG,"BluetoothReceiver Receiver ACTION_SPP_CONNECTED");
                //Called when SPP connection is successfully established
                if(device != null) {
                    onBluetoothListener.onSPPConnected(device);
                }
            }else if ("ACTION_SPP_DISCONNECTED".equals(action)){
                LogUtil.d(GamesirUtil.LOGTAG,"BluetoothReceiver Receiver ACTION_SPP_DISCONNECTED");
                if(device != null) {
                    onBluetoothListener.onSPPDisConnected(device);
                }
            }else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)&&state == BluetoothAdapter.STATE_OFF){
                //bluetooth device is OFF
            }else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){
                // The input-device list is refreshed first. Then the floating window gets a
                // connected notice with conn_dev_name and its icon is redrawn.
                InputDeviceUtil.updateInputDeviceList(context);
                MyWindowManager.updateConnLog(MyWindowManager.conn_dev_name+" 已连接");
                MyWindowManager.updateConnIcon();
            }else if( UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
                InputDeviceUtil.updateInputDeviceList(context);
                MyWindowManager.updateConnLog(MyWindowManager.conn_dev_name+" 断开连接");
                MyWindowManager.updateConnIcon();
                // Only detach goes on to USBInstance, which passes it to the bound USB service if
                // one exists.
                USBInstance.getInstance().onUSBDeviceDetached(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
