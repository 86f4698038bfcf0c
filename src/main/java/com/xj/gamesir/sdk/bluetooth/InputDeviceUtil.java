package com.xj.gamesir.sdk.bluetooth;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The supported pads the system currently lists as input devices (USB or HID). Refreshed on USB
 * attach and detach, before the floating window reads conn_dev_name and the connection icon.
 */
public class InputDeviceUtil {
    public static List<String> gamepadNames = new ArrayList<String>();

    public static void updateInputDeviceList(Context context) {
        List<String> names = new ArrayList<String>();
        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        int[] ids = inputManager != null ? inputManager.getInputDeviceIds() : InputDevice.getDeviceIds();
        for (int id : ids) {
            InputDevice dev = InputDevice.getDevice(id);
            if (dev != null && !dev.isVirtual() && GamesirUtil.isDeviceSupport(dev.getName())) {
                names.add(dev.getName());
            }
        }
        gamepadNames = names;
        if (!names.isEmpty()) {
            MyWindowManager.conn_dev_name = names.get(0);
        }
        LogUtil.d(GamesirUtil.LOGTAG, "input gamepads: " + names);
    }
}
