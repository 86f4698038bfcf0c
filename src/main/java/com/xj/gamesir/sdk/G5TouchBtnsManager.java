package com.xj.gamesir.sdk;

import android.view.KeyEvent;

import com.xj.gamesir.sdk.model.GamesirButton;
import com.xj.gamesir.sdk.model.TouchMode;

import java.util.EnumMap;
import java.util.Map;

/**
 * The on-screen buttons a G5 pad's touch area stands for: each has a circle (x, y, r), a
 * right-joystick ratio and a jitter value, and the touch mode decides whether touches are mapped to
 * them. InputInterceptor.addG5Btn(int, ...) takes the G5BtnID ordinal. Circles are in the units of
 * the pad's touch report (x and y of KEY_TOUCH); the ratio is in percent.
 */
public class G5TouchBtnsManager {

    public enum G5BtnID {
        BUTTON_A, BUTTON_B, BUTTON_X, BUTTON_Y, BUTTON_L1, BUTTON_R1, BUTTON_L2, BUTTON_R2,
        BUTTON_THUMBL, BUTTON_THUMBR, BUTTON_SELECT, BUTTON_START
    }

    /** One button's circle and touch shaping values. */
    public static class G5Btn {
        public int x;
        public int y;
        public int r;
        public int rightJoystickRatio;
        public int jit;
    }

    private static G5TouchBtnsManager instance;
    private static TouchMode mode = TouchMode.NORMAL;
    private final Map<G5BtnID, G5Btn> btns = new EnumMap<G5BtnID, G5Btn>(G5BtnID.class);
    /** The button the current touch started on, held until the touch ends. */
    private G5BtnID held;

    public static synchronized G5TouchBtnsManager getInstance() {
        if (instance == null) {
            instance = new G5TouchBtnsManager();
        }
        return instance;
    }

    public static void setMode(TouchMode m) {
        mode = m;
    }

    /** Adds the button if absent; its values start at 0. */
    public synchronized G5Btn addBtn(G5BtnID id) {
        G5Btn btn = btns.get(id);
        if (btn == null) {
            btn = new G5Btn();
            btns.put(id, btn);
        }
        return btn;
    }

    public synchronized void setXYR(G5BtnID id, int x, int y, int r) {
        G5Btn btn = addBtn(id);
        btn.x = x;
        btn.y = y;
        btn.r = r;
    }

    public synchronized void setRightjoystickratio(G5BtnID id, int ratio) {
        addBtn(id).rightJoystickRatio = ratio;
    }

    public synchronized void setJit(G5BtnID id, int jit) {
        addBtn(id).jit = jit;
    }

    public synchronized void removeAll() {
        btns.clear();
        held = null;
    }

    /**
     * In TOUCH mode, a G5 touch (KEY_TOUCH [touching, x, y, pad press]) inside a button's circle
     * presses that button until the touch ends: its ButtonEvent goes to the listener on down and
     * again on up. While held, the touch's offset from the centre becomes the right stick
     * (sticks[2], sticks[3] of KEY_3D): offset / r * ratio%, cut to -1..1, and 0 within jit.
     * Returns whether the touch was a button's.
     */
    public synchronized boolean onTouch(int[] touch, float[] sticks, int gamepadIndex, IGameSirEventListener listener) {
        if (mode != TouchMode.TOUCH || touch == null || touch.length != 4) {
            return false;
        }
        if (touch[0] != 0 && held == null) {
            for (Map.Entry<G5BtnID, G5Btn> entry : btns.entrySet()) {
                long dx = touch[1] - entry.getValue().x;
                long dy = touch[2] - entry.getValue().y;
                if (dx * dx + dy * dy <= (long) entry.getValue().r * entry.getValue().r) {
                    held = entry.getKey();
                    send(KeyEvent.ACTION_DOWN, gamepadIndex, listener);
                    break;
                }
            }
        } else if (touch[0] == 0 && held != null) {
            send(KeyEvent.ACTION_UP, gamepadIndex, listener);
            held = null;
            return true;
        }
        if (held == null) {
            return false;
        }
        G5Btn btn = btns.get(held);
        if (sticks != null && sticks.length > 3) {
            sticks[2] = stick(touch[1] - btn.x, btn);
            sticks[3] = stick(touch[2] - btn.y, btn);
        }
        return true;
    }

    private static float stick(int offset, G5Btn btn) {
        if (Math.abs(offset) <= btn.jit) {
            return 0;
        }
        float value = offset * btn.rightJoystickRatio / (100f * Math.max(btn.r, 1));
        return Math.max(-1, Math.min(1, value));
    }

    private void send(int action, int gamepadIndex, IGameSirEventListener listener) {
        ButtonEvent event = new ButtonEvent();
        event.setAction(action);
        event.setKeyCode(GamesirButton.valueOf(held.name()).value());
        event.setGamepadIndex(gamepadIndex);
        listener.onGamesirButtonEvent(event);
    }
}
