package com.xj.gamesir.sdk;

import android.view.KeyEvent;

/**
 * One button going down or up: the KeyEvent action, the GamesirButton value (or, with the custom
 * key map on, the mapped type), the pad index 1..4 and the system KeyEvent when there was one.
 */
public class ButtonEvent {
    private int action;
    private int keyCode;
    private int gamepadIndex;
    private KeyEvent keyEvent;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getGamepadIndex() {
        return gamepadIndex;
    }

    public void setGamepadIndex(int gamepadIndex) {
        this.gamepadIndex = gamepadIndex;
    }

    public KeyEvent getKeyEvent() {
        return keyEvent;
    }

    public void setKeyEvent(KeyEvent keyEvent) {
        this.keyEvent = keyEvent;
    }
}
