package com.xj.gamesir.sdk;

/**
 * A connection change. States sent so far: 1 discovery started, 15 discovery finished, 4 bonded
 * (with the found device), 7/8 HID connected/disconnected, 9/10 SPP connected/disconnected,
 * 11/12 BLE connected/disconnected, 5/6 USB (X2) connected/disconnected, 3 USB connect failure,
 * 13 no BLE on this phone, 14 Bluetooth off.
 */
public class StateEvent {
    private int state;
    private FoundDevice foundDevice;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public FoundDevice getFoundDevice() {
        return foundDevice;
    }

    public void setFoundDevice(FoundDevice foundDevice) {
        this.foundDevice = foundDevice;
    }
}
