package com.xj.gamesir.sdk.bluetooth.ble;

/**
 * Frame coding of the pads' encrypted reports, a reversible XOR with the connection's key:
 * <pre>
 *   out[0] = in[0]                                     (the frame type stays readable)
 *   out[i] = in[i] ^ key[(i - 1) % key.length] ^ salt  for i >= 1
 * </pre>
 * every value cut to 0..255. The key is the six address bytes given to setBTMac for BLE reports and
 * the 32-byte handshake key for the USB (X2) reports; the salt tells the variants apart: joystick
 * 0x00, Yuneec joystick 0x5A, touch 0x3C, G5 touch 0xC3, X2 0x00. XOR is its own inverse, so the same
 * call encodes a frame. Before setBTMac the BLE key is six zero bytes.
 */
public class Gamesir {
    private static byte[] btMac = new byte[6];

    public static void setBTMac(byte[] mac) {
        btMac = mac != null && mac.length > 0 ? mac.clone() : new byte[6];
    }

    /** 16-value joystick report of the encode characteristic. */
    public static int[] decryJoyData(int[] data) {
        return xor(data, btMac, 0x00);
    }

    /** The same report under SDK type 2. */
    public static int[] decryJoyDataYuneec(int[] data) {
        return xor(data, btMac, 0x5A);
    }

    /** 20-value touch/keyboard report of the G5 characteristic, pads not named G5. */
    public static int[] decryJoytouchData(int[] data) {
        return xor(data, btMac, 0x3C);
    }

    /** 20-value touch/keyboard report of a G5 pad. */
    public static int[] decryJoytouchDataG5(int[] data) {
        return xor(data, btMac, 0xC3);
    }

    /** USB report body (after the 68 command byte), keyed by the handshake key. */
    public static int[] decryJoytouchDataX2(int[] data, byte[] key) {
        return xor(data, key, 0x00);
    }

    private static int[] xor(int[] data, byte[] key, int salt) {
        int[] out = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            int k = (i == 0 || key == null || key.length == 0) ? 0 : key[(i - 1) % key.length] ^ salt;
            out[i] = (data[i] ^ k) & 0xFF;
        }
        return out;
    }
}
