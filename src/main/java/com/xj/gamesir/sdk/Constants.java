package com.xj.gamesir.sdk;

/**
 * Command bytes written to a BLE pad, in the form of the commands the services build themselves (a
 * command byte, then its argument: 4 motor, 9 mode): 0x0A is the LED command.
 */
public class Constants {
    /** LED on (ControlLED(1, true)). */
    public static final byte[] CMD_LED_ON = new byte[]{0x0A, 0x01};
    /** LED off (ControlLED(1, false)). */
    public static final byte[] CMD_LED_OFF = new byte[]{0x0A, 0x00};
    /** Mode command (9) selecting mode 1, written to the second service's first characteristic. */
    public static final byte[] ADB_XIAOJIMODE_DATA = new byte[]{0x09, 0x01};
}
