/*
 * Integer connection states passed as newState to USBStateCallback; UsbHidDevice sends only
 * disconnected, connected-success and connect-failure.
 */
package com.xj.gamesir.sdk.usb;

public class XJUSBProfile {
    /** 连接断开 */
    public static final int STATE_DISCONNECTED = 0;

    /**   正在连接 */
    public static final int STATE_CONNECTING = 1;
    /**   已经连接成功 */
    public static final int STATE_CONNECTED_SUCCESS = 2;

    /** 连接失败*/
    public static final int STATE_CONNECT_FAILURE = 3;
    
      /** 正在断开连接 */
    public static final int STATE_DISCONNECTING = 4;

}
