package com.xj.gamesir.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.usb.USBInstance;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test side of the controller library: the game's listener, which records one line per event, and
 * simulated input devices (a pad is an InputDevice; its events carry it).
 */
public class Pads implements IGameSirEventListener {
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public void onGamesirButtonEvent(ButtonEvent e) {
        events.add("button " + e.getKeyCode() + act(e.getAction()) + " pad " + e.getGamepadIndex());
    }

    public void onGamesirAxisEvent(AxisEvent e) {
        events.add("axis " + e.getLeft3DX() + "," + e.getLeft3DY() + " " + e.getRight3DZ() + "," + e.getRight3DRZ()
                + " L2 " + e.getL2() + " R2 " + e.getR2() + " hat " + e.getHatX() + "," + e.getHatY() + " pad " + e.getGamepadIndex());
    }

    public void onGamesirCompositeButtonEvent(CompositeButtonEvent e) {
        events.add("composite " + e.getCompositeName() + act(e.getAction()) + " pad " + e.getGamepadIndex());
    }

    public void onGamesirStateEvent(StateEvent e) {
        events.add("state " + e.getState());
    }

    private static String act(int action) {
        return action == KeyEvent.ACTION_DOWN ? " down" : " up";
    }

    /** Runs what was posted to the main thread (broadcasts, service connections). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The events so far (after running the main looper), then forgets them. */
    public String take() {
        idle();
        synchronized (events) {
            String s = events.toString();
            events.clear();
            return s;
        }
    }

    /**
     * A new game process as far as the library's static state goes, and an interceptor whose
     * support mode is the cached answer of an earlier status request (no request is made).
     */
    public InputInterceptor interceptor(int mode) {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("gamesir_config", 0).edit().putBoolean("gamesir_isFirst", false)
                .putLong("gamesir_lastTime", System.currentTimeMillis()).putInt("gamesir_forbidden", mode).commit();
        reset();
        return new InputInterceptor(ctx, this);
    }

    public static void reset() {
        try { // the library caches its singletons and the adapter for the process; a test is a new one
            setStatic(BluetoothInstance.class, "instance", null);
            setStatic(BluetoothInstance.class, "bluetoothAdapter", BluetoothAdapter.getDefaultAdapter());
            setStatic(USBInstance.class, "instance", null);
            setStatic(InputInterceptor.class, "buttonStates", new int[4]); // keys an earlier test left held
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        System.setProperty("robolectric.bindRealServices", "true"); // bindService runs the library's services
        for (int i = 0; i <= 200; i++) {
            GamesirIndex.removeGamapadIndex(i);
        }
        InputInterceptor.allComButtonMap.clear();
        InputInterceptor.setReportEnabled(false);
        InputInterceptor.gamesirBLEConnected = InputInterceptor.gamesirUSBGCMConnected = InputInterceptor.gamesirGCMConnected = false;
        MyWindowManager.isBLEConnnected = MyWindowManager.isUSBGCMConnnected = false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static InputDevice device(int id, String name, int vid, int pid) {
        return new InputDevice.Builder().setId(id).setName(name).setVendorId(vid).setProductId(pid)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
    }

    public static KeyEvent key(InputDevice device, int action, int code) {
        return from(device, new KeyEvent(0, 0, action, code, 0, 0, device.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    /** A joystick MotionEvent of the device with the given (axis, value) pairs. */
    public static MotionEvent motion(InputDevice device, float... axisValues) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (int i = 0; i < axisValues.length; i += 2) {
            coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        }
        return from(device, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, device.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    private static <T extends InputEvent> T from(InputDevice device, T event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(device);
        return event;
    }
}
