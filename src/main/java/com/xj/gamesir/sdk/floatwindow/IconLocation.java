package com.xj.gamesir.sdk.floatwindow;

/**
 * Where the floating connection icon sits; value() is what FloatWindowConfig.ICON_LOCATION holds.
 */
public enum IconLocation {
    LEFT_TOP(0),
    RIGHT_TOP(1),
    LEFT_BOTTOM(2),
    RIGHT_BOTTOM(3);

    private final int value;

    IconLocation(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
