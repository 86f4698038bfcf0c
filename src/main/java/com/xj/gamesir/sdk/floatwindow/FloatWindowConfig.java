package com.xj.gamesir.sdk.floatwindow;

/**
 * Settings of the floating window: whether the connection icon shows and where (an IconLocation
 * value), and whether the statistics server recommends HID connections.
 */
public class FloatWindowConfig {
    public static int ICON_LOCATION = IconLocation.LEFT_TOP.value();
    private static boolean displayConnectIcon = false;
    private static boolean recommendHID = false;

    public static void setDisplayConnectIcon(boolean display) {
        displayConnectIcon = display;
        MyWindowManager.refresh();
    }

    public static boolean isDisplayConnectIcon() {
        return displayConnectIcon;
    }

    public static void setRecommendHID(boolean recommend) {
        recommendHID = recommend;
    }
}
