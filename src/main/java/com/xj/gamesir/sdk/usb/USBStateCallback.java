/*
 * Receives USB connection changes; newState carries an XJUSBProfile STATE_ code.
 */
package com.xj.gamesir.sdk.usb;

public interface USBStateCallback {
    void onConnectionStateChange(UsbHidDevice device, int newState);
}
