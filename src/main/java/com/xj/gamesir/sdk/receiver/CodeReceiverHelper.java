package com.xj.gamesir.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.xj.gamesir.sdk.AxisEvent;
import com.xj.gamesir.sdk.ButtonEvent;
import com.xj.gamesir.sdk.CompositeButtonEvent;
import com.xj.gamesir.sdk.G5TouchBtnsManager;
import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.StateEvent;
import com.xj.gamesir.sdk.floatwindow.CustomKeyMapView;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.model.GamesirButton;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Receives what the SPP, BLE and USB services broadcast (InputInterceptor registers it in onResume
 * for KEY_CODE_FROM_SERVICE_SDK and the BLE/USB connection actions) and passes pad input to the
 * game's listener, through the custom key map while that is on.
 */
public class CodeReceiverHelper extends BroadcastReceiver {
    private static G5TouchBtnsManager g5TouchBtnsManager;

    private final IGameSirEventListener eventListener;
    /** Pad index -> registration key -> [name, button values...], as InputInterceptor registers them. */
    private Map<Integer, Map<Integer, List<String>>> allCompositeButton;

    /**
     * KEY_CODE index -> button, the layout the SPP, BLE and USB parsers fill: 0-9 and 14-18 the
     * report's button bits (A B X Y L1 R1 L2 R2 SELECT START, THUMBL THUMBR, home, C Z), 10-13 the
     * d-pad, 21-36 the extra buttons of touch frames (BUTTON_1..16); null has no button value.
     */
    private static final GamesirButton[] BUTTONS = new GamesirButton[37];

    static {
        String[] names = {"A", "B", "X", "Y", "L1", "R1", "L2", "R2", "SELECT", "START",
                "UP", "DOWN", "LEFT", "RIGHT", "THUMBL", "THUMBR", null, "C", "Z"};
        for (int i = 0; i < BUTTONS.length; i++) {
            String name = i < names.length ? names[i] : i >= 21 ? String.valueOf(i - 20) : null;
            BUTTONS[i] = name == null ? null : GamesirButton.valueOf("BUTTON_" + name);
        }
    }

    /** Last KEY_CODE and KEY_3D seen per source (KEY_INDEX), and the held composite bits per pad. */
    private final SparseArray<int[]> lastKeys = new SparseArray<int[]>();
    private final SparseArray<float[]> lastAxes = new SparseArray<float[]>();
    private final SparseIntArray heldMasks = new SparseIntArray();

    public CodeReceiverHelper(IGameSirEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setAllCompositeButton(Map<Integer, Map<Integer, List<String>>> allCompositeButton) {
        this.allCompositeButton = allCompositeButton;
    }

    public static void setG5TouchBtnsManager(G5TouchBtnsManager manager) {
        g5TouchBtnsManager = manager;
    }

    /**
     * A pad report (KEY_CODE_FROM_SERVICE_SDK) becomes a ButtonEvent per changed button, the
     * composite events registered for its pad and an AxisEvent when an axis changed (none while
     * the current support mode is 1). BLE and USB connection changes set the connection flags, update the
     * window and go to the listener as StateEvents: 11/12 BLE connected/disconnected, 5/6 USB
     * connected/disconnected, 3 USB connect failure.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("KEY_CODE_FROM_SERVICE_SDK".equals(action)) {
            if (InputInterceptor.packageNameSupprotMode != 1) {
                onReport(intent.getIntExtra("KEY_INDEX", 0), intent.getIntArrayExtra("KEY_CODE"),
                        intent.getFloatArrayExtra("KEY_3D"), intent.getIntArrayExtra("KEY_TOUCH"));
            }
        } else if ("ACTION_BLE_CONNECTED".equals(action) || "ACTION_BLE_DISCONNECTED".equals(action)) {
            boolean on = "ACTION_BLE_CONNECTED".equals(action);
            InputInterceptor.gamesirBLEConnected = MyWindowManager.isBLEConnnected = on;
            MyWindowManager.updateBleStatus(on ? "断开" : "连接");
            connectionChanged(intent.getStringExtra("BLE_DEVICE_NAME"), on, on ? 11 : 12);
            if (on) {
                InputInterceptor.report_usage(context, intent.getStringExtra("BLE_DEVICE_NAME"), Build.MODEL, InputInterceptor.BLE_CONNECT_MODEL);
            }
        } else if (action != null && action.startsWith("ACTION_USB_GCM_")) {
            boolean on = "ACTION_USB_GCM_CONNECT_SUCCESS".equals(action);
            InputInterceptor.gamesirUSBGCMConnected = MyWindowManager.isUSBGCMConnnected = on;
            connectionChanged(intent.getStringExtra("DEVICE_NAME"), on, on ? 5 : action.endsWith("FAILURE") ? 3 : 6);
        } else if ("ACTION_BLE_SCAN_START".equals(action) || "ACTION_BLE_SCAN_STOP".equals(action)) {
            MyWindowManager.updateConnLog(action.endsWith("START") ? "搜索设备开始..." : "搜索设备结束...");
        }
    }

    private void connectionChanged(String name, boolean on, int state) {
        InputInterceptor.gamesirGCMConnected = InputInterceptor.gamesirBLEConnected || InputInterceptor.gamesirUSBGCMConnected;
        if (name != null) {
            MyWindowManager.conn_dev_name = name;
        }
        MyWindowManager.updateConnLog(name + (on ? " GCM模式连接成功" : state == 3 ? " GCM模式连接失败" : " GCM模式断开连接"));
        MyWindowManager.updateConnIcon();
        StateEvent event = new StateEvent();
        event.setState(state);
        eventListener.onGamesirStateEvent(event);
    }

    private void onReport(int source, int[] keys, float[] axes, int[] touch) {
        int pad = GamesirIndex.getGamapadIndex(source);
        if (keys != null) {
            int[] last = lastKeys.get(source, new int[0]);
            for (int i = 0; i < BUTTONS.length && i < keys.length; i++) {
                if (BUTTONS[i] != null && (keys[i] != 0) != (i < last.length && last[i] != 0)) {
                    sendButton(BUTTONS[i], keys[i] != 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, pad);
                }
            }
            lastKeys.put(source, keys.clone());
        }
        if (axes != null && axes.length >= 8) {
            axes = axes.clone();
            if (touch != null) {
                touchInterceptor(touch, axes, pad, eventListener);
            }
            if (!Arrays.equals(axes, lastAxes.get(source))) {
                lastAxes.put(source, axes);
                AxisEvent event = new AxisEvent();
                event.setEventTime(SystemClock.uptimeMillis());
                event.setGamepadIndex(pad);
                event.setLeft3DX(axes[0]);
                event.setLeft3DY(axes[1]);
                event.setRight3DZ(axes[2]);
                event.setRight3DRZ(axes[3]);
                event.setL2(axes[4]);
                event.setR2(axes[5]);
                event.setHatX(axes[6]);
                event.setHatY(axes[7]);
                if (InputInterceptor.enableKeyCustMap) {
                    axisEventInterceptor(event, eventListener);
                } else {
                    eventListener.onGamesirAxisEvent(event);
                }
            }
        }
    }

    /**
     * As InputInterceptor does for key events: a registered composite of exactly the held buttons
     * goes out before the button, named on down and again on up (looked up before the release).
     */
    private void sendButton(GamesirButton button, int action, int pad) {
        int bit = Integer.bitCount(button.value()) == 1 ? button.value() : 0;
        int mask = heldMasks.get(pad) | (action == KeyEvent.ACTION_DOWN ? bit : 0);
        String composite = allCompositeButton != null && bit != 0 ? InputInterceptor.findComposite(pad, mask) : null;
        heldMasks.put(pad, action == KeyEvent.ACTION_DOWN ? mask : mask & ~bit);
        if (composite != null) {
            CompositeButtonEvent event = new CompositeButtonEvent();
            event.setCompositeName(composite);
            event.setEventTime(SystemClock.uptimeMillis());
            event.setAction(action);
            event.setGamepadIndex(pad);
            eventListener.onGamesirCompositeButtonEvent(event);
        }
        ButtonEvent event = new ButtonEvent();
        event.setAction(action);
        event.setKeyCode(button.value());
        event.setGamepadIndex(pad);
        if (InputInterceptor.enableKeyCustMap) {
            keyEventInterceptor(event, true, eventListener);
        } else {
            eventListener.onGamesirButtonEvent(event);
        }
    }

    /**
     * With the custom key map on: a key mapped to a type reaches the listener with the type as its
     * key code; an unmapped key reaches it unchanged when sendUnmapped is set, else it is dropped.
     */
    public static void keyEventInterceptor(ButtonEvent event, boolean sendUnmapped, IGameSirEventListener listener) {
        int type = CustomKeyMapView.findType(event.getKeyCode());
        if (type >= 0) {
            event.setKeyCode(type);
            listener.onGamesirButtonEvent(event);
        } else if (sendUnmapped) {
            listener.onGamesirButtonEvent(event);
        }
    }

    /**
     * A report's touch (KEY_TOUCH) before its sticks (KEY_3D) are read: after init() and in TOUCH
     * mode, a touch on a G5 button becomes that button's event and shapes sticks[2], sticks[3].
     * Returns whether the touch was a button's.
     */
    private static boolean touchInterceptor(int[] touch, float[] sticks, int gamepadIndex, IGameSirEventListener listener) {
        return g5TouchBtnsManager != null && g5TouchBtnsManager.onTouch(touch, sticks, gamepadIndex, listener);
    }

    /** Stick, trigger and hat values pass the custom key map unchanged. */
    public static void axisEventInterceptor(AxisEvent event, IGameSirEventListener listener) {
        listener.onGamesirAxisEvent(event);
    }
}
