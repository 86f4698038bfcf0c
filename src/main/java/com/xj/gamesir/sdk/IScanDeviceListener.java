package com.xj.gamesir.sdk;

import java.util.ArrayList;

/**
 * Receives the growing list of supported pads during BluetoothInstance.scanGamePad, connected
 * ones first.
 */
public interface IScanDeviceListener {
    void scanCallback(ArrayList<FoundDevice> result);
}
