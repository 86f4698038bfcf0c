package com.xj.gamesir.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xj.gamesir.sdk.AxisEvent;
import com.xj.gamesir.sdk.ButtonEvent;
import com.xj.gamesir.sdk.G5TouchBtnsManager;
import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.floatwindow.CustomKeyMapView;

import java.util.List;
import java.util.Map;

/**
 * Receives what the SPP, BLE and USB services broadcast (InputInterceptor registers it in onResume
 * for KEY_CODE_FROM_SERVICE_SDK and the BLE/USB connection actions) and passes pad input to the
 * game's listener, through the custom key map while that is on.
 */
public class CodeReceiverHelper extends BroadcastReceiver {
    private static G5TouchBtnsManager g5TouchBtnsManager;

    private final int supportMode;
    private final IGameSirEventListener eventListener;
    /** Pad index -> registration key -> [name, button values...], as InputInterceptor registers them. */
    private Map<Integer, Map<Integer, List<String>>> allCompositeButton;

    public CodeReceiverHelper(int supportMode, IGameSirEventListener eventListener) {
        this.supportMode = supportMode;
        this.eventListener = eventListener;
    }

    public void setAllCompositeButton(Map<Integer, Map<Integer, List<String>>> allCompositeButton) {
        this.allCompositeButton = allCompositeButton;
    }

    public static void setG5TouchBtnsManager(G5TouchBtnsManager manager) {
        g5TouchBtnsManager = manager;
    }

    /**
     * Pad reports and BLE/USB connection broadcasts; turning them into events belongs to the
     * report path, which is not written yet, so they are ignored for now.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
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
    public static boolean touchInterceptor(int[] touch, float[] sticks, int gamepadIndex, IGameSirEventListener listener) {
        return g5TouchBtnsManager != null && g5TouchBtnsManager.onTouch(touch, sticks, gamepadIndex, listener);
    }

    /** Stick, trigger and hat values pass the custom key map unchanged. */
    public static void axisEventInterceptor(AxisEvent event, IGameSirEventListener listener) {
        listener.onGamesirAxisEvent(event);
    }
}
