/*
 * An Android bound service that opens a USB HID gamepad, runs a key-exchange handshake with it,
 * and then streams decoded input to the app as broadcasts. connect() checks the product name and
 * calls device.open with connectionCallback. On success the callback runs handshake(), which
 * switches the pad's mode, sends a timestamped random challenge, keeps part of the reply as
 * secretKey, and starts ReadThread. ReadThread polls reports and passes them to handlePacket. That
 * method decrypts reports when needed and hands them to dispatchKeyData, whose parse methods
 * update the shared axes, buttons, touchData and hatchange state in place before each broadcast.
 */
package com.xj.gamesir.sdk.usb;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.xj.gamesir.sdk.BitConverter;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.bluetooth.ble.Gamesir;

import java.util.Arrays;

public class USBDeviceService extends Service {
	private static final boolean DEBUG = false;
	private static final String LOG_TAG = "USBDeviceService";
	private static final boolean VERBOSE = DEBUG;
	private static final boolean ENABLED = true;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int MODE_0 = 0;
	private static final int MODE_1 = 1;
	private static final int MODE_2 = 2;
	private static final int MODE_3 = 3;
	private static final int MODE_4 = 4;
	private static final int MODE_5 = 5;
	private static final int MODE_6 = 6;
	/**
	 * Session key taken from the handshake reply; it stays null until a handshake succeeds, and
	 * while it is null handlePacket drops command-68 packets. It is static, so it is shared by
	 * every instance.
	 */
	private static byte[] secretKey = null;
	/**
	 * Set from the USB product name on a successful connection; getGamesirName maps a null name to
	 * an empty string.
	 */
	private static String productName = "";
	public static String getGamesirName(){
		if (productName != null){
			return productName;
		}else {
			return "";
		}
	}
	// 摇杆、按键与触摸数据
	float[] axes = new float[8];
	/**
	 * Pressed state (0 or 1) at fixed slots. Slots up to 36 come from gamepad reports, and slots
	 * 100–199 hold extra keyboard keys, which parseKeyboardReport clears on every report.
	 */
	int[] buttons = new int[240];
	/**
	 * D-pad as a bit set: 1 up, 2 down, 4 left, 8 right. For example, 9 means up and right
	 * together.
	 */
	public int hatchange;
	/**
	 * Changes length with the report kind: 3 for keyboard/mouse reports (wheel, x, y) and 4 for
	 * touch reports (flag, x, y, flag).
	 */
	int[] touchData = new int[4];
    /**
     * Chooses whether KEY_TOUCH carries touchData or null; the joystick parser clears it and the
     * touch and keyboard parsers set it.
     */
    private boolean hasTouchData = false;

	private UsbHidDevice usbDevice;
	private ReadThread readThread;
    /**
     * Loop flag for ReadThread; readData sets it back to true on every call.
     */
    private boolean isRunning = true;
	private int connectionState = STATE_DISCONNECTED;
    private String lastDataString = "";

	/**
	 * Updates connectionState and usbDevice before calling handshake(), because writeData needs a
	 * non-null usbDevice and the handshake steps stop as soon as the state is no longer connected.
	 */
	private USBStateCallback connectionCallback = new USBStateCallback() {
		@Override
		public void onConnectionStateChange(UsbHidDevice device, int state) {
			if (state == XJUSBProfile.STATE_CONNECTED_SUCCESS) {
				LogUtil.i(LOG_TAG, "USB Connect success!");
				connectionState = STATE_CONNECTED;
                usbDevice = device;
                productName = device.getUsbDevice().getProductName();
                // The handshake blocks this callback, with reads of up to 2000 ms per attempt; the
                // success broadcast is sent only after the key has been stored and reading has
                // started.
                if(handshake()){
                    Intent intent = new Intent("ACTION_USB_GCM_CONNECT_SUCCESS");
                    intent.putExtra("DEVICE_NAME", device.getUsbDevice().getProductName());
                    USBDeviceService.this.sendBroadcast(intent);
                }else{
                    // A failed handshake closes the device link instead of leaving an open device
                    // that sends no input.
                    disconnect();
                }
			} else if (state == XJUSBProfile.STATE_CONNECT_FAILURE) {
				connectionState = STATE_DISCONNECTED;
				Intent intent = new Intent("ACTION_USB_GCM_CONNECT_FAILURE");
				intent.putExtra("DEVICE_NAME", device.getUsbDevice().getProductName());
				USBDeviceService.this.sendBroadcast(intent);
				LogUtil.i(LOG_TAG, "USB Connect Failed!");
			} else {
				connectionState = STATE_DISCONNECTED;
				Intent intent = new Intent("ACTION_USB_GCM_DISCONNECTED");
				intent.putExtra("DEVICE_NAME", device.getUsbDevice().getProductName());
				USBDeviceService.this.sendBroadcast(intent);
				LogUtil.i(LOG_TAG, "USB disConnect");
			}
		}
	};

    /**
     * Steps run in a fixed order: mode change (echo checked), secret switch (write only), then a
     * 28-byte challenge made of the current Unix seconds and 18 random bytes. The key is reply
     * bytes 2–7 followed by bytes 8–33, which gives 32 bytes. It is passed through BitConverter's
     * bytes-to-ints-and-back conversion before being stored.
     */
    private boolean handshake() {
		if (changeGamepadMode(MODE_1,3) == false) return false;
		if(switchSecret(3) == false) return false;
        byte[] data = randomBytes(18);
        byte[] returnBytes = sendCommand(timeToBytes(System.currentTimeMillis() / 1000), data, 3);
		byte[] sub1 = new byte[6];
		byte[] sub2 = new byte[26];
		// The state is checked again because a disconnect callback may arrive during the blocking
		// reads; the reply must hold at least 34 bytes, and 35 are requested.
		if (returnBytes != null && connectionState == STATE_CONNECTED) {
			System.arraycopy(returnBytes, 2, sub1, 0, 6);
			System.arraycopy(returnBytes, 8, sub2, 0, 26);
			byte[] enCodeKey = BitConverter.Concat(sub1, sub2);
			enCodeKey = BitConverter.intsTobytes(BitConverter.bytesToInts(enCodeKey));
			secretKey = enCodeKey;
            startRead();
            return true;
		}
        return false;
    }

	/**
	 * Counts as successful as soon as one write of the two-byte command returns a non-negative
	 * result; no reply is read. The loop stops early once the state leaves connected.
	 */
	private boolean switchSecret(int reTryNum) {
        byte[] data = new byte[]{(byte) 11, (byte) 2};
		int result = -1;
		StringBuilder stringBuilder = new StringBuilder();

		for(int reTry = 0;reTry<reTryNum;reTry++){
			if (connectionState != STATE_CONNECTED) break;
			data = new byte[]{(byte) 11, (byte) 2};

			stringBuilder = new StringBuilder();
			stringBuilder.append("switchSecret--------->");
			stringBuilder.append("\nWrite：");
			for (int i = 0; i < data.length; i++) {
				stringBuilder.append(String.format("", data[i]));
			}
			result = writeData(data);

			LogUtil.o(stringBuilder.toString());
			if(result >= 0){
				return true;
			}
		}

        return false;
    }

	/**
	 * Each attempt writes {9, mode}, then an empty write, then reads 2 bytes with a 50 ms timeout.
	 * It succeeds only when the device echoes exactly {9, mode}; for example, MODE_1 expects {9,
	 * 1}.
	 */
	private boolean changeGamepadMode(int mode,int reTryNum) {
		int result = -1;
		StringBuilder stringBuilder = new StringBuilder();
		for(int reTry = 0;reTry<reTryNum;reTry++) {
			if (connectionState != STATE_CONNECTED) break;
			byte[] data = new byte[]{(byte) 9, (byte) mode};

			stringBuilder = new StringBuilder();
			stringBuilder.append("changeGamepadMode--------->");
			stringBuilder.append("\nWrite：");
			for (int i = 0; i < data.length; i++) {
				stringBuilder.append(String.format("", data[i]));
			}
			result = writeData(data);
			if(result >= 0){
				data = new byte[]{};
				result = writeData(data);
				// When the state is not connected, readData returns a zero-filled array, so the
				// echo check fails and the loop then breaks on its state test.
				data = readData(2, 50);
				stringBuilder.append("\nread：");
				for (byte b : data) {
					stringBuilder.append(String.format("", b));
				}
				LogUtil.o(stringBuilder.toString());
				if (data[0] == 9 && data[1] == mode) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Frame layout: byte 65, six time bytes, the data, and two zero bytes, followed by a checksum
	 * byte. The checksum is the low 8 bits of the sum of all bytes except the last zero, each
	 * summed as a signed Java byte; a sum of 300 gives 44, and a sum of -3 gives 253.
	 */
	private byte[] sendCommand(byte[] time, byte[] data, int reTry) {
		byte[] command = BitConverter.Concat(new byte[]{65}, time, data, new byte[]{0, 0});
		int checkSum = 0;
		int i;
		for (i = 0; i < command.length - 1; i++) {
			checkSum += command[i];
		}
		command = BitConverter.Concat(command, new byte[]{(byte) ((checkSum) & 0xFF)});
		for (int failNum = 0; failNum < reTry; failNum++) {

			writeData(command);
			byte[] reply = readData(35, 2000);
			// Only a reply that starts with 65 and has a non-zero second byte is returned; a zero
			// second byte counts as a failed attempt and the command is sent again.
			if (reply[0] == 65) {
				if (reply[1] == 0) {

				} else {
					return reply;
				}
			}
		}
		return null;
	}

	/**
	 * Drops the leading zero bytes of BitConverter's 8-byte form and keeps up to the next six
	 * bytes, left-aligned. If the first two bytes are zero, bytes 2–7 are copied; if every byte is
	 * zero, the result stays all zeros.
	 */
	private byte[] timeToBytes(long time) {
		byte[] timeBytes = new byte[6];
		byte[] longBytes = BitConverter.GetBytes(time);
		for (int i = 0; i < longBytes.length; i++) {
			if ((longBytes[i] & 0xFF) != 0) {
				System.arraycopy(longBytes, i, timeBytes, 0, Math.min(longBytes.length - i, 6));
				break;
			}
		}
		return timeBytes;
	}

	private byte[] randomBytes(int num) {
        byte[] bytes = new byte[num];
        for (int i = 0; i < num; i++) {
            // Math.random() is below 1, so the truncated value is 0..255 before it is narrowed to
            // a signed byte.
            double r = Math.random() * 256;
            bytes[i] = (byte) (int) r;
        }
        return bytes;
    }

	/**
	 * 通过广播通知Ui相应状态
	 *
	 * @param action Intent
	 */
	private void broadcastAction(String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Reads up to six two-digit hex groups spaced three characters apart, so the separator
	 * character is skipped. For example, "0A:1B" gives {0x0A, 0x1B, 0, 0, 0, 0}; slots with no
	 * group stay zero.
	 */
	private byte[] hexStringToBytes(String hex) {
		byte[] macBytes = new byte[6];
		int length = hex.length();
		int j = 0;
		for (int i = 0; i < length && j < 6; i += 3, j++) {
			String high = hex.substring(i, i + 1);
			String low = hex.substring(i + 1, i + 2);
			int value = Integer.parseInt(high + low, 16);
			macBytes[j] = (byte) value;
		}
		return macBytes;
	}

    /**
     * Only lowers the flag; ReadThread checks it after its current read returns, which can take up
     * to that read's 1000 ms timeout.
     */
    public void stopRead() {
        isRunning = false;
		LogUtil.d(GamesirUtil.LOGTAG, "stopRead() isRunning = " + isRunning);
    }
	// 启动后台读取线程
    private void startRead() {
		isRunning = true;
		if (readThread == null) {
			readThread = new ReadThread();
			readThread.start();
		}
		LogUtil.d(GamesirUtil.LOGTAG, "startRead() isRunning = " + isRunning);
	}

	// 解析接收到的数据包并分发
	private byte[] lastPacket = null;
	private void handlePacket(String dataKey, byte[] packet) {
		// 重复过滤
		if (packet == null || packet.length <= 0) return;
		if (Arrays.equals(packet, lastPacket)) return;
		lastPacket = packet;

		// Command 67 packets are plain input and command 68 packets are encrypted; packets with
		// any other first byte are ignored.
		int commandId = packet[0] & 0xff;
		if (commandId == 67) {
			// The int array is one shorter than the packet, and the copy loop stops one entry
			// early, so the last slot stays 0; every entry is then masked to 0..255.
			int[] keyData = new int[packet.length - 1];
			for (int i = 0; i < packet.length - 2; i++) {
				keyData[i] = packet[i + 1];
			}
			for (int i = 0; i < keyData.length; i++) {
				keyData[i] = keyData[i] & 0xFF;
			}
			dispatchKeyData(keyData);
		} else if (commandId == 68 && secretKey != null) {
			// Copies the body unsigned, decrypts it with the session key through the Gamesir
			// helper, and masks the output back to 0..255 so the parsers can read each entry as a
			// byte value.
			int[] dataToProcess = new int[packet.length - 1];
			for (int j = 0; j < packet.length - 1; j++) {
				dataToProcess[j] = packet[j + 1] & 0xFF;
			}
			int[] decryptedData = Gamesir.decryJoytouchDataX2(dataToProcess, secretKey);
			for (int j = 0; j < decryptedData.length; j++) {
				decryptedData[j] = decryptedData[j] & 0xFF;
			}
			dispatchKeyData(decryptedData);
		}
	}

	/**
	 * Requests 29-byte reports with a 1000 ms timeout while the state is connected and the flag is
	 * set. On exit it clears the service's reference so that a later startRead creates a new
	 * thread.
	 */
	class ReadThread extends Thread {
		@Override
		public void run() {
            while(connectionState == STATE_CONNECTED && isRunning)
            {
                byte[] data = readData(29, 1000);
                handlePacket("KEY_CODE_FROM_SERVICE_SDK", data);
            }

			USBDeviceService.this.readThread = null;
		}
	}
	// 检测数据是否与上次重复
	private boolean isDuplicate(int[] data) {
		if (!lastDataString.equalsIgnoreCase("")) {
			String curStr = "";
			curStr += String.format("", data[1], data[2], data[3], data[4], data[5], data[6]);
			if (curStr.equalsIgnoreCase(lastDataString)) {
				return true;
			}
		}
		return false;
	}
	// 数据分发与广播
	private void dispatchKeyData(int[] datas) {
		Intent dataIntent = new Intent("KEY_CODE_FROM_SERVICE_SDK");
		switch (datas[0]) {
			case 37:
				parseJoystickReport(datas);
                dataIntent.putExtra("KEY_INDEX", 100);
                // Every broadcast carries the same shared buttons and axes arrays, reused for each
                // report, under the extras KEY_CODE and KEY_3D, with KEY_INDEX fixed at 100.
                dataIntent.putExtra("KEY_CODE", buttons);
                dataIntent.putExtra("KEY_3D", axes);
				sendBroadcast(dataIntent);
				break;

			case 165:
				if (InputInterceptor.getSdkType() == 1) {
					parseKeyboardReport(datas);
					dataIntent.putExtra("KEY_INDEX", 100);
					dataIntent.putExtra("KEY_CODE", buttons);
					dataIntent.putExtra("KEY_3D", axes);
					// KEY_TOUCH is null unless the last parser that ran set hasTouchData.
					dataIntent.putExtra("KEY_TOUCH", hasTouchData ? touchData : null);
					sendBroadcast(dataIntent);
				}
				break;
			case 161:
			case 176:
			case 177:
			case 178:
				// The duplicate check runs before the SDK-type check, so a matching report returns
				// without a broadcast.
				if (isDuplicate(datas)) return;
				if (InputInterceptor.getSdkType() == 1) {
					switch (datas[1]) {
						case 0xc4:
							parseJoystickReport(datas);
							break;
						case 0xc5:
							parseTouchReport(datas);
							break;
					}
					if(hasTouchData) {
						LogUtil.i("gamesir", "KEY_TOUCH" + Arrays.toString(touchData));
					}
					dataIntent.putExtra("KEY_INDEX", 100);
					dataIntent.putExtra("KEY_CODE", buttons);
					dataIntent.putExtra("KEY_3D", axes);
					dataIntent.putExtra("KEY_TOUCH", hasTouchData ? touchData : null);
					sendBroadcast(dataIntent);
				}
				break;
			case 201:
				// Builds a status text from entries 7 to 19, places it in the intent and logs it;
				// this branch makes no sendBroadcast call.
				if (!isDuplicate(datas)) return;
				StringBuilder data = new StringBuilder("");
				for (int value : datas) {
					data.append(String.format("", value & 0xff));
				}

				data.append("\n");
				data.append("数据解析\n硬件版本 ="
						+ "" + String.format("", datas[8], datas[7]));
				data.append(""
						+ String.format("", datas[10], datas[9]));
				data.append(""
						+ String.format("", datas[12], datas[11]));
				data.append("\n"
						+ Integer.valueOf(String.format("", datas[14])
						+ String.format("", datas[13]), 16) + "");
				data.append(String.format("", datas[15]));
				data.append(String.format("", datas[16]));
				data.append(String.format("", datas[17]));
				data.append(String.format("", datas[18]));
				data.append(String.format("", datas[19]));
				dataIntent.putExtra("KEY_CODE_FROM_SERVICE_STATE_DATA", data.toString());
				LogUtil.o("" + data.toString());
				break;
		}
	}
	// 键盘解析
	private void parseKeyboardReport(int[] datas) {
		for (int i = 100; i < 200; i++) {
			buttons[i] = 0;
		}
		hasTouchData = true;
		if (touchData.length != 3) {
			touchData = new int[3];
		}
		{
			if ((datas[3] & 1) == 1) {
				LogUtil.e("", "mouse_left");
				buttons[3] = 1;
			} else {
				buttons[3] = 0;
			}
			if ((datas[3] & 2) == 2) {
				LogUtil.e("", "mouse_right");
				buttons[14] = 1;
			} else {
				buttons[14] = 0;
			}
			if ((datas[3] & 4) == 4) {
				LogUtil.e("", "mouse_wheelkey");
				buttons[166] = 1;
			} else {
				buttons[166] = 0;
			}
			// The cast to byte makes the wheel value signed, so 255 becomes -1.
			touchData[0] = (byte) datas[8];
			{
				// Signed 16-bit value built from a high and a low byte: with high byte 0xFF and
				// low byte 0xFE, (-1 << 8) | 0xFE gives -2.
				touchData[1] = (byte) (datas[4]);
				touchData[1] <<= 8;
				touchData[1] |= datas[5] & 0xFF;
			}
			{
				touchData[2] = (byte) (datas[6]);
				touchData[2] <<= 8;
				touchData[2] |= datas[7] & 0xFF;
			}
			LogUtil.e("", "mouse_Wheel:" + touchData[0] + "mouse_x:" + touchData[1] + " mouse_y:" + touchData[2]);
		}
		// The gamepad-mapped key slots and the d-pad axes are cleared and rebuilt only when none
		// of entries 10–13 equals 1. Otherwise the states set by the previous report stay in
		// place, apart from slots 100–199, which are always cleared above.
		if (datas[10] != 1 && datas[11] != 1 && datas[12] != 1 && datas[13] != 1) {
			buttons[0] = 0;
			buttons[4] = 0;
			buttons[5] = 0;
			buttons[6] = 0;
			buttons[7] = 0;
			buttons[10] = 0;
			buttons[11] = 0;
			buttons[12] = 0;
			buttons[13] = 0;
			buttons[15] = 0;
			buttons[22] = 0;
			buttons[23] = 0;
			buttons[24] = 0;
			buttons[25] = 0;
			buttons[26] = 0;
			buttons[27] = 0;
			buttons[28] = 0;
			buttons[29] = 0;
			buttons[30] = 0;
			buttons[31] = 0;
			buttons[32] = 0;
			buttons[35] = 0;
			axes[6] = 0;
			axes[7] = 0;
			// Each modifier slot is set when either of two bits is set, one from the low nibble
			// and one from the high nibble (for example 0x01 or 0x10), so both bits of a pair feed
			// the same slot.
			if ((datas[9] & 0x01) == 0x01 ||
					(datas[9] & 0x10) == 0x10) {
				LogUtil.e("", "");
				buttons[2] = 1;
			} else {
				buttons[2] = 0;
			}
			if ((datas[9] & 0x02) == 0x02 ||
					(datas[9] & 0x20) == 0x20) {
				LogUtil.e("", "shift");
				buttons[21] = 1;
			} else {
				buttons[21] = 0;
			}
			if ((datas[9] & 0x04) == 0x04 ||
					(datas[9] & 0x40) == 0x40) {
				LogUtil.e("", "");
				buttons[1] = 1;
			} else {
				buttons[1] = 0;
			}
			if ((datas[9] & 0x80) == 0x80 ||
					(datas[9] & 0x08) == 0x08) {
				LogUtil.e("", "kb_win");
				buttons[160] = 1;
			} else {
				buttons[160] = 0;
			}
			// Checks each of the six key-code entries against the chain below; a code that matches
			// no branch is ignored, and only the first matching branch runs. Codes 0x04, 0x07,
			// 0x16 and 0x1A also drive axes[6] and axes[7] the way a d-pad does.
			for (int i = 0; i < 6; i++) {
				if (datas[i + 10] == 0x04) {
					LogUtil.e("", "");
					buttons[12] = 1;
					axes[6] = -1;
				} else if (datas[i + 10] == 0x05) {
					LogUtil.e("", "");
					buttons[32] = 1;
				} else if (datas[i + 10] == 0x06) {
					LogUtil.e("", "");
					buttons[30] = 1;
				} else if (datas[i + 10] == 0x07) {
					LogUtil.e("", "");
					buttons[13] = 1;
					axes[6] = 1;
				} else if (datas[i + 10] == 0x08) {
					LogUtil.e("", "");
					buttons[26] = 1;
				} else if (datas[i + 10] == 0x09) {
					LogUtil.e("", "");
					buttons[35] = 1;
				} else if (datas[i + 10] == 0x0A) {
					LogUtil.e("", "");
					buttons[25] = 1;
				} else if (datas[i + 10] == 0x10) {
					LogUtil.e("", "");
					buttons[23] = 1;
				} else if (datas[i + 10] == 0x14) {
					LogUtil.e("", "");
					buttons[24] = 1;
				} else if (datas[i + 10] == 0x15) {
					LogUtil.e("", "");
					buttons[29] = 1;
				} else if (datas[i + 10] == 0x16) {
					LogUtil.e("", "");
					buttons[11] = 1;
					axes[7] = 1;
				} else if (datas[i + 10] == 0x1A) {
					LogUtil.e("", "");
					buttons[10] = 1;
					axes[7] = -1;
				} else if (datas[i + 10] == 0x1B) {
					LogUtil.e("", "");
					buttons[28] = 1;
				} else if (datas[i + 10] == 0x1D) {
					LogUtil.e("", "");
					buttons[31] = 1;
				} else if (datas[i + 10] == 0x1E || datas[i + 10] == 0x59) {
					LogUtil.e("", "");
					buttons[4] = 1;
				} else if (datas[i + 10] == 0x1F || datas[i + 10] == 0x5A) {
					LogUtil.e("", "");
					buttons[5] = 1;
				} else if (datas[i + 10] == 0x20 || datas[i + 10] == 0x5B) {
					LogUtil.e("", "");
					buttons[6] = 1;
				} else if (datas[i + 10] == 0x21 || datas[i + 10] == 0x5C) {
					LogUtil.e("", "");
					buttons[7] = 1;
				} else if (datas[i + 10] == 0x22 || datas[i + 10] == 0x5D) {
					LogUtil.e("", "");
					buttons[27] = 1;
				}
				else if (datas[i + 10] == 0x2B) {
					LogUtil.e("", "kb_tab");
					buttons[0] = 1;
				} else if (datas[i + 10] == 0x2C) {
					LogUtil.e("", "kb_space");
					buttons[15] = 1;
				}
				else if (datas[i + 10] == 0x2E) {
					LogUtil.e("", "");
					buttons[22] = 1;
				} else if (datas[i + 10] == 0x29) {  //Escape
					LogUtil.e("", "");
					buttons[101] = 1;
				} else if (datas[i + 10] == 0x3A) {//F1
					LogUtil.e("", "");
					buttons[102] = 1;
				} else if (datas[i + 10] == 0x3B) {//F2
					LogUtil.e("", "");
					buttons[103] = 1;
				} else if (datas[i + 10] == 0x3C) {//F3
					LogUtil.e("", "");
					buttons[104] = 1;
				} else if (datas[i + 10] == 0x3D) {//F4
					LogUtil.e("", "");
					buttons[105] = 1;
				} else if (datas[i + 10] == 0x3E) {//F5
					LogUtil.e("", "");
					buttons[106] = 1;
				} else if (datas[i + 10] == 0x3F) {//F6
					LogUtil.e("", "");
					buttons[107] = 1;
				} else if (datas[i + 10] == 0x40) {//F7
					LogUtil.e("", "");
					buttons[108] = 1;
				} else if (datas[i + 10] == 0x41) {//F8
					LogUtil.e("", "");
					buttons[109] = 1;
				} else if (datas[i + 10] == 0x42) {//F9
					LogUtil.e("", "");
					buttons[110] = 1;
				} else if (datas[i + 10] == 0x43) {//F10
					LogUtil.e("", "");
					buttons[111] = 1;
				} else if (datas[i + 10] == 0x44) {//F11
					LogUtil.e("", "");
					buttons[112] = 1;
				} else if (datas[i + 10] == 0x45) {//F12
					LogUtil.e("", "");
					buttons[113] = 1;
				} else if (datas[i + 10] == 0x46) {//PrintScreen
					LogUtil.e("", "");
					buttons[114] = 1;
				} else if (datas[i + 10] == 0x47) {//ScrollLock
					LogUtil.e("", "kb_scroll");
					buttons[115] = 1;
				} else if (datas[i + 10] == 0x48) {//Pause
					LogUtil.e("", "kb_pause");
					buttons[116] = 1;
				} else if (datas[i + 10] == 0x35) {
					LogUtil.e("", "");
					buttons[117] = 1;
				} else if (datas[i + 10] == 0x2D) {//-_
					LogUtil.e("", "");
					buttons[118] = 1;
				} else if (datas[i + 10] == 0x2A) {//Backspace
					LogUtil.e("", "kb_Backspace");
					buttons[119] = 1;
				} else if (datas[i + 10] == 0x49) {//Insert
					LogUtil.e("", "kb_Insert");
					buttons[120] = 1;
				} else if (datas[i + 10] == 0x4A) {//Home
					LogUtil.e("", "kb_Home");
					buttons[121] = 1;
				} else if (datas[i + 10] == 0x4B) {
					LogUtil.e("", "");
					buttons[122] = 1;
				}
				else if (datas[i + 10] == 0x54) {
					LogUtil.e("", "");
					buttons[124] = 1;
				} else if (datas[i + 10] == 0x55) {
					LogUtil.e("", "");
					buttons[125] = 1;
				} else if (datas[i + 10] == 0x56) {
					LogUtil.e("", "");
					buttons[126] = 1;
				} else if (datas[i + 10] == 0x57) {
					LogUtil.e("", "");
					buttons[127] = 1;
				} else if (datas[i + 10] == 0x17) {
					LogUtil.e("", "");
					buttons[128] = 1;
				} else if (datas[i + 10] == 0x1C) {
					LogUtil.e("", "");
					buttons[129] = 1;
				} else if (datas[i + 10] == 0x18) {
					LogUtil.e("", "");
					buttons[130] = 1;
				} else if (datas[i + 10] == 0x0C) {
					LogUtil.e("", "");
					buttons[131] = 1;
				} else if (datas[i + 10] == 0x12) {
					LogUtil.e("", "");
					buttons[132] = 1;
				} else if (datas[i + 10] == 0x13) {
					LogUtil.e("", "");
					buttons[133] = 1;
				} else if (datas[i + 10] == 0x2F) {//[{
					LogUtil.e("", "");
					buttons[134] = 1;
				} else if (datas[i + 10] == 0x30) {//]}
					LogUtil.e("", "");
					buttons[135] = 1;
				}
				else if (datas[i + 10] == 0x4C) {//kb_Delete
					LogUtil.e("", "kb_Delete");
					buttons[136] = 1;
				} else if (datas[i + 10] == 0x4D) {//kb_End
					LogUtil.e("", "kb_End");
					buttons[137] = 1;
				} else if (datas[i + 10] == 0x4E) {
					LogUtil.e("", "");
					buttons[138] = 1;
				}
				else if (datas[i + 10] == 0x39) {//CapsLock
					LogUtil.e("", "kb_CapsLock");
					buttons[139] = 1;
				} else if (datas[i + 10] == 0x0B) {//h
					LogUtil.e("", "");
					buttons[140] = 1;
				} else if (datas[i + 10] == 0x0D) {//J
					LogUtil.e("", "");
					buttons[141] = 1;
				} else if (datas[i + 10] == 0x0E) {//K
					LogUtil.e("", "");
					buttons[142] = 1;
				} else if (datas[i + 10] == 0x0F) {//L
					LogUtil.e("", "");
					buttons[143] = 1;
				} else if (datas[i + 10] == 0x31) {//\
					LogUtil.e("", "");
					buttons[144] = 1;
				} else if (datas[i + 10] == 0x33) {//：
					LogUtil.e("", "");
					buttons[145] = 1;
				} else if (datas[i + 10] == 0x34) {//”
					LogUtil.e("", "");
					buttons[146] = 1;
				} else if (datas[i + 10] == 0x28 || datas[i + 10] == 0x58) {//enter
					LogUtil.e("", "kb_enter");
					buttons[147] = 1;
				} else if (datas[i + 10] == 0x19) {//v
					LogUtil.e("", "");
					buttons[148] = 1;
				} else if (datas[i + 10] == 0x05) {//b
					LogUtil.e("", "");
					buttons[149] = 1;
				} else if (datas[i + 10] == 0x11) {//n
					LogUtil.e("", "");
					buttons[150] = 1;
				} else if (datas[i + 10] == 0x36) {//,
					LogUtil.e("", "");
					buttons[151] = 1;
				} else if (datas[i + 10] == 0x37) {//.
					LogUtil.e("", "");
					buttons[152] = 1;
				} else if (datas[i + 10] == 0x38) {// /?
					LogUtil.e("", "");
					buttons[153] = 1;
				} else if (datas[i + 10] == 0x52) {// up
					LogUtil.e("", "");
					buttons[154] = 1;
				} else if (datas[i + 10] == 0x51) {// down
					LogUtil.e("", "kb_down");
					buttons[155] = 1;
				} else if (datas[i + 10] == 0x50) {// left
					LogUtil.e("", "kb_left");
					buttons[156] = 1;
				} else if (datas[i + 10] == 0x4F) {// right
					LogUtil.e("", "kb_right");
					buttons[157] = 1;
				} else if (datas[i + 10] == 0x63) {//.
					LogUtil.e("", "");
					buttons[158] = 1;
				} else if (datas[i + 10] == 0x65) {// List/任务键
					LogUtil.e("", "kb_list");
					buttons[159] = 1;
				} else if (datas[i + 10] == 0x23 || datas[i + 10] == 0x5E) {
					LogUtil.e("", "");
					buttons[161] = 1;
				} else if (datas[i + 10] == 0x24 || datas[i + 10] == 0x5F) {
					LogUtil.e("", "");
					buttons[162] = 1;
				} else if (datas[i + 10] == 0x25 || datas[i + 10] == 0x60) {
					LogUtil.e("", "");
					buttons[163] = 1;
				} else if (datas[i + 10] == 0x26 || datas[i + 10] == 0x61) {
					LogUtil.e("", "");
					buttons[164] = 1;
				} else if (datas[i + 10] == 0x27 || datas[i + 10] == 0x62) {
					LogUtil.e("", "");
					buttons[165] = 1;
				}
			}
		}
	}

	// 手柄摇杆解析
	private void parseJoystickReport(int[] datas) {
		LogUtil.o("case c4");
		axes[0] = normalizeAxis128(datas[2]);
		axes[1] = normalizeAxis128(datas[3]);
		axes[2] = normalizeAxis128(datas[4]);
		axes[3] = normalizeAxis128(datas[5]);

        // Trigger scaling: 250/255 is about 0.980, which is above 0.98, so it snaps to 1; values
        // below 0.002 (that is, 0) become 0.
        float lt = datas[6] / 255f;
        if(lt > 0.98){
            lt = 1;
        }
        lt = lt < 0.002 ?0:lt;
        axes[4] = lt;

        float rt = datas[7] / 255f;
        if(rt > 0.98){
            rt = 1;
        }
        rt = rt < 0.002 ?0:rt;
		axes[5] = rt;

		// buttons解析
		if ((datas[8] & 0x01) == 0x01) buttons[0] = 1; else buttons[0] = 0;
        if ((datas[8] & 0x02) == 0x02) buttons[1] = 1; else buttons[1] = 0;
        if ((datas[8] & 0x08) == 0x08) buttons[2] = 1; else buttons[2] = 0;
        if ((datas[8] & 0x10) == 0x10) buttons[3] = 1; else buttons[3] = 0;
        if ((datas[8] & 0x40) == 0x40) buttons[4] = 1; else buttons[4] = 0;
        if ((datas[8] & 0x80) == 0x80) buttons[5] = 1; else buttons[5] = 0;
        if ((datas[8] & 0x04) == 0x04) buttons[17] = 1; else buttons[17] = 0;
        if ((datas[8] & 0x20) == 0x20) buttons[18] = 1; else buttons[18] = 0;
        if ((datas[9] & 0x01) == 0x01) buttons[6] = 1; else buttons[6] = 0;
        if ((datas[9] & 0x02) == 0x02) buttons[7] = 1; else buttons[7] = 0;
		if ((datas[9] & 0x10) == 0x10) buttons[16] = 1; else buttons[16] = 0;
		if ((datas[9] & 0x04) == 0x04) buttons[8] = 1; else buttons[8] = 0;
		if ((datas[9] & 0x08) == 0x08) buttons[9] = 1; else buttons[9] = 0;
        if ((datas[9] & 0x20) == 0x20) buttons[14] = 1; else buttons[14] = 0;
        if ((datas[9] & 0x40) == 0x40) buttons[15] = 1; else buttons[15] = 0;
        // dpad
        switch (datas[10] & 0x0F) {
            case 0x01:
                hatchange = 1;
                axes[6] = 0;
                axes[7] = -1;
                break;
            case 0x02:
                hatchange = 9;
                axes[6] = 1;
                axes[7] = -1;
                break;
            case 0x03:
                hatchange = 8;
                axes[6] = 1;
                axes[7] = 0;
                break;
            case 0x04:
                hatchange = 10;
                axes[6] = 1;
                axes[7] = 1;
                break;
            case 0x05:
                hatchange = 2;
                axes[6] = 0;
                axes[7] = 1;
                break;
            case 0x06:
                hatchange = 6;
                axes[6] = -1;
                axes[7] = 1;
                break;
            case 0x07:
                hatchange = 4;
                axes[6] = -1;
                axes[7] = 0;
                break;
            case 0x08:
                hatchange = 5;
                axes[6] = -1;
                axes[7] = -1;
                break;
            default:
                hatchange = 0;
                axes[6] = 0;
                axes[7] = 0;
                break;
        }
        // dpad buttons
        if ((hatchange & 0x01) == 0x01) buttons[10] = 1; else buttons[10] = 0;   // up
            if ((hatchange & 0x02) == 0x02) buttons[11] = 1; else buttons[11] = 0;   // down
            if ((hatchange & 0x04) == 0x04) buttons[12] = 1; else buttons[12] = 0;   // left
            if ((hatchange & 0x08) == 0x08) buttons[13] = 1; else buttons[13] = 0;   // right

		// Joystick reports carry no touch data, so later broadcasts send a null KEY_TOUCH until a
		// touch report arrives.
		hasTouchData = false;
        LogUtil.o("hasTouchData " + hasTouchData);
	}

	// 触摸板数据解析
	private void parseTouchReport(int[] datas) {
		LogUtil.o("case c5 ");
		if (touchData.length != 4) {
			touchData = new int[4];
		}
		int stick;
		// First 10-bit stick: all 8 bits of [2] followed by the top 2 bits of [3]. For example,
		// [2]=0x80 and [3]=0 give 512, which normalises to 0.
		stick = (datas[2] << 2) + ((datas[3] & 0xC0) >> 6);
		axes[0] = normalizeAxis512(stick);
		LogUtil.o("" + stick + ", stick:" + axes[0]);
		stick = ((datas[3] & 0x3F) << 4) + ((datas[4] & 0xF0) >> 4);
		axes[1] = normalizeAxis512(stick);
		LogUtil.o("" + stick + ", stick:" + axes[1]);
		stick = ((datas[4] & 0x0F) << 6) + ((datas[5] & 0xFC) >> 2);
		axes[2] = normalizeAxis512(stick);
		LogUtil.o("" + stick + ", stick:" + axes[2]);
		// The last stick uses the low 2 bits of [5] as its high bits and all of [6] as its low
		// bits; [6] needs no mask because handlePacket already limited every entry to 0..255.
		stick = ((datas[5] & 0x03) << 8) + (datas[6]);
		axes[3] = normalizeAxis512(stick);
		LogUtil.o("" + stick + ", stick:" + axes[3]);

        float lt = datas[7] / 255f;
        if(lt > 0.98){
            lt = 1;
        }
        lt = lt < 0.002 ?0:lt;
        axes[4] = lt;

        float rt = datas[8] / 255f;
        if(rt > 0.98){
            rt = 1;
        }
        rt = rt < 0.002 ?0:rt;
        axes[5] = rt;
		// Bit 0x04 of [9] is stored in touchData[3] rather than in a button slot.
		if ((datas[9] & 0x04) == 0x04) touchData[3] = 1; else touchData[3] = 0;
		// buttons解析
		if ((datas[9] & 0x01) == 0x01) buttons[0] = 1; else buttons[0] = 0;
        if ((datas[9] & 0x02) == 0x02) buttons[1] = 1; else buttons[1] = 0;
        if ((datas[9] & 0x08) == 0x08) buttons[2] = 1; else buttons[2] = 0;
        if ((datas[9] & 0x10) == 0x10) buttons[3] = 1; else buttons[3] = 0;
        if ((datas[9] & 0x40) == 0x40) buttons[4] = 1; else buttons[4] = 0;
        if ((datas[9] & 0x80) == 0x80) buttons[5] = 1; else buttons[5] = 0;
        if ((datas[10] & 0x01) == 0x01) buttons[6] = 1; else buttons[6] = 0;
        if ((datas[10] & 0x02) == 0x02) buttons[7] = 1; else buttons[7] = 0;
        if ((datas[10] & 0x04) == 0x04) buttons[8] = 1; else buttons[8] = 0;
        if ((datas[10] & 0x08) == 0x08) buttons[9] = 1; else buttons[9] = 0;
		if ((datas[10] & 0x10) == 0x10) buttons[16] = 1; else buttons[16] = 0;
        if ((datas[10] & 0x20) == 0x20) buttons[14] = 1; else buttons[14] = 0;
        if ((datas[10] & 0x40) == 0x40) buttons[15] = 1; else buttons[15] = 0;
		// Bit 0x80 of [10] becomes the touch flag in touchData[0]; it is cleared again further
		// down when both touch coordinates are zero.
		if ((datas[10] & 0x80) == 0x80) touchData[0] = 1; else touchData[0] = 0;
        // dpad
        switch (datas[11] & 0x0F) {

            case 0x01:
                hatchange = 1;
                axes[6] = 0;
                axes[7] = -1;
                break;
            case 0x02:
                hatchange = 9;
                axes[6] = 1;
                axes[7] = -1;
                break;
            case 0x03:
                hatchange = 8;
                axes[6] = 1;
                axes[7] = 0;
                break;
            case 0x04:
                hatchange = 10;
                axes[6] = 1;
                axes[7] = 1;
                break;
            case 0x05:
                hatchange = 2;
                axes[6] = 0;
                axes[7] = 1;
                break;
            case 0x06:
                hatchange = 6;
                axes[6] = -1;
                axes[7] = 1;
                break;
            case 0x07:
                hatchange = 4;
                axes[6] = -1;
                axes[7] = 0;
                break;
            case 0x08:
                hatchange = 5;
                axes[6] = -1;
                axes[7] = -1;
                break;
            default:
                hatchange = 0;
                axes[6] = 0;
                axes[7] = 0;
                break;
        }
        // dpad buttons
        if ((hatchange & 0x01) == 0x01) buttons[10] = 1; else buttons[10] = 0;   // up
            if ((hatchange & 0x02) == 0x02) buttons[11] = 1; else buttons[11] = 0;   // down
            if ((hatchange & 0x04) == 0x04) buttons[12] = 1; else buttons[12] = 0;   // left
            if ((hatchange & 0x08) == 0x08) buttons[13] = 1; else buttons[13] = 0;   // right
		if ((datas[11] & 0x10) == 0x10) buttons[29] = 1; else buttons[29] = 0;
		if ((datas[11] & 0x20) == 0x20) buttons[30] = 1; else buttons[30] = 0;
		if ((datas[11] & 0x40) == 0x40) buttons[31] = 1; else buttons[31] = 0;
		if ((datas[11] & 0x80) == 0x80) buttons[32] = 1; else buttons[32] = 0;

		if ((datas[12] & 0x01) == 0x01) buttons[21] = 1; else buttons[21] = 0;
		if ((datas[12] & 0x02) == 0x02) buttons[22] = 1; else buttons[22] = 0;
		if ((datas[12] & 0x04) == 0x04) buttons[23] = 1; else buttons[23] = 0;
		if ((datas[12] & 0x08) == 0x08) buttons[24] = 1; else buttons[24] = 0;
		if ((datas[12] & 0x10) == 0x10) buttons[25] = 1; else buttons[25] = 0;
		if ((datas[12] & 0x20) == 0x20) buttons[26] = 1; else buttons[26] = 0;
		if ((datas[12] & 0x40) == 0x40) buttons[27] = 1; else buttons[27] = 0;
		if ((datas[12] & 0x80) == 0x80) buttons[28] = 1; else buttons[28] = 0;

		// Only the low nibble of [15] holds button bits; its high nibble is the low part of the
		// touch y value read below.
		if ((datas[15] & 0x01) == 0x01) buttons[33] = 1; else buttons[33] = 0;
		if ((datas[15] & 0x02) == 0x02) buttons[34] = 1; else buttons[34] = 0;
		if ((datas[15] & 0x04) == 0x04) buttons[35] = 1; else buttons[35] = 0;
		if ((datas[15] & 0x08) == 0x08) buttons[36] = 1; else buttons[36] = 0;

		hasTouchData = true;
		// Touch x is [13] followed by the top 2 bits of [14]; touch y is the low 6 bits of [14]
		// followed by the high nibble of [15].
		touchData[1] = (datas[13] << 2) + ((datas[14] & 0xC0) >> 6);
		touchData[2] = ((datas[14] & 0x3f) << 4) + ((datas[15] & 0xf0) >> 4);
		// Zero for both coordinates is treated as no touch, and axes[2] and axes[3] keep the
		// right-stick values. Any touch overwrites them, scaled around 256; for example, x=384
		// gives 0.5.
		if (touchData[1] == 0 && touchData[2] == 0) {
			touchData[0] = 0;
		} else {
			axes[2] = normalizeAxisFloat(touchData[1]);
			axes[3] = normalizeAxisFloat(touchData[2]);
		}
		LogUtil.o("touch数据 x:" + touchData[1] + "" + touchData[2]);
		LogUtil.o("" + axes[2] + "" + axes[3]);
	}

	/**
	 * Lets a client bound in the same process call the service's public methods directly.
	 */
	public class LocalBinder extends Binder {
        public USBDeviceService getService() {
            return USBDeviceService.this;
        }
    }

	private String deviceName = "";
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent i) {
		LogUtil.d(GamesirUtil.LOGTAG,"onBind");
		return binder;
    }
    @Override
    public boolean onUnbind(Intent i) {
		// close() releases the device only while the state is connected.
		close();
        return super.onUnbind(i);
    }
    private long lastConnectTime = 0;

    /**
     * Returns true when the device's open has been started, not when it has finished; the outcome
     * arrives through connectionCallback. While a connection is pending, a new call within 2
     * seconds of the last attempt is refused, and after that a new attempt may replace it.
     */
    public boolean connect(UsbHidDevice device) {
		LogUtil.o("usb  connnect");
		long currTime = System.currentTimeMillis()/1000;
		if(connectionState == STATE_CONNECTING){
			LogUtil.d(GamesirUtil.LOGTAG,"current is STATE_CONNECTING");
			if(currTime - lastConnectTime < 2){
				LogUtil.o("usb  connnect return false");
				return false;
			}
		}

        if(device == null || device.getUsbDevice() == null)
		{
			LogUtil.o("usb  connnect device = = null return false");
			return false;
		}

        // This local variable hides the deviceName field; the product-name match is a
        // case-insensitive substring test.
        String deviceName = device.getUsbDevice().getProductName();
        if(deviceName != null && deviceName.toLowerCase().contains("GameSir-X2 Type-C".toLowerCase()))
        {
            LogUtil.o("usb  connnect 1");
			lastConnectTime = currTime;
			connectionState = STATE_CONNECTING;
            device.open(getApplicationContext(), connectionCallback);
			LogUtil.d(GamesirUtil.LOGTAG,"start call device.open");
            return true;
        }
        else
        {
            LogUtil.e(LOG_TAG, "usb  connnect failure usb device name:" + deviceName);
            return false;
        }
    }
	/**
	 * Returns null for a null or empty array; otherwise each byte becomes two lowercase hex digits
	 * followed by a space, so {0x0A, 0xFF} gives "0a ff ".
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			if (i == 0) {
				stringBuilder.append("");
			} else {
				stringBuilder.append("");
			}
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
			stringBuilder.append(" ");
		}
		return stringBuilder.toString();
	}

	/**
	 * Same output as bytesToHexString, but each int is masked to its low 8 bits first, so 0x1FF
	 * prints as "ff ".
	 */
	public static String intArratToHexString(int[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			if (i == 0) {
				stringBuilder.append("");
			} else {
				stringBuilder.append("");
			}
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
			stringBuilder.append(" ");
		}
		return stringBuilder.toString();
	}
    /**
     * Releases and forgets the device but does not change connectionState itself; in this class
     * that field is set only in connect() and connectionCallback.
     */
    public void disconnect() {
		LogUtil.d(GamesirUtil.LOGTAG,"----call disconnect  ");
        if (usbDevice != null){
            usbDevice.disconnect();
            usbDevice = null;
        }
    }
	/**
	 * Asks UsbHidDevice.factory for the device that is present now, and releases the held device
	 * only when none is found or the one found differs from it.
	 */
	public void onUSBDeviceDetached(){
		LogUtil.d(GamesirUtil.LOGTAG,"----call onUSBDeviceDetached ");
		if (usbDevice != null){
			UsbHidDevice dev = UsbHidDevice.factory(getApplicationContext(),0,0);
			if (dev == null || dev.getUsbDevice() == null || !dev.getUsbDevice().equals(usbDevice.getUsbDevice())){
				usbDevice.disconnect();
				usbDevice = null;
			}
		}
	}
	/**
	 * Disconnects an existing connection or cancel a pending connection.
	 */
	public void close() {
		if (usbDevice != null && connectionState == STATE_CONNECTED){
			usbDevice.disconnect();
			usbDevice = null;
		}
	}

	/**
	 * Returns a zero-filled array of the requested length when the state is not connected or there
	 * is no device, so callers get zeros instead of null. A zero first byte matches no command in
	 * handlePacket.
	 */
	public byte[] readData( int dataLen,  int timeout)
	{
		isRunning = true;
		if (connectionState != STATE_CONNECTED){
			LogUtil.w(GamesirUtil.LOGTAG,"readData error mConnectionState != STATE_CONNECTED");
			return new byte[dataLen];
		}

		if (usbDevice == null){
			LogUtil.w(GamesirUtil.LOGTAG,"readData error mUsbHidDevice == null");
			return  new byte[dataLen];
		}
        return usbDevice.read(dataLen, timeout);
	}

	public byte[] readData( int dataLen) {
		return readData(dataLen,  -1);
	}
	/**
	 * Blocks the caller for at least 400 ms: a pause, a request for the read loop to stop, another
	 * pause, and then the write. Any exception, including an interrupt during a sleep, is only
	 * printed.
	 */
	public void writeUSBData(byte[] data)
	{
		try {
			Thread.sleep(300);
			stopRead();
			Thread.sleep(100);
			writeData(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Repeats the write after a 5 ms pause until it returns a non-negative result. Each write that
	 * returns adds to the count, so at most 11 such attempts are made, and the last result is
	 * returned. It returns -1 at once if there is no device.
	 */
	public int writeData( byte[] data) {
		int result = -1;
		int retryCount = 0;
		while (result < 0 && retryCount <= 10)
		{
			try {
				if (usbDevice == null){
					return -1;
				}
				Thread.sleep(5);
				result = usbDevice.write(data);
				retryCount ++;
				if(retryCount > 1){
					LogUtil.w(GamesirUtil.LOGTAG,"----xxxxx writeData retry status = " + result);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e(GamesirUtil.LOGTAG,e.getMessage());
			}
		}
		return result;
	}
  
	private void sendKeepAlive( int cmd) {  
		byte value = (byte) ((cmd & 0xff) * 4);
		writeData(new byte[]{});
	} 
	
    /**
     * Sends the same {9, mode} command as changeGamepadMode, but with a single write and no echo
     * check.
     */
    private void sendModeCommand( int modes) {  
        byte[] tx = new byte[2];  
        tx[0] = 9;  
        tx[1] = (byte) modes;
        writeData(tx);
    }
    private void logError (String err){ LogUtil.e(LOG_TAG, err); }  
	/**
	 * Centres values on 256 and scales by 256. Results past ±0.98 snap to ±1, and results within
	 * ±0.02 become 0; for example, 128 gives -0.5.
	 */
	private float normalizeAxisFloat(float value) {
		float normalized = (value - 256) / 256f;
		if (normalized < -0.98) {
			normalized = -1;
		}
		if (normalized > 0.98) {
			normalized = 1;
		}
		if (normalized > -0.02 && normalized < 0.02) {
			return 0;
		}
		return normalized;
	}


    /**
     * Maps an 8-bit reading to about -1..1. For example, 0 gives -1, 255 gives 0.992, which snaps
     * to 1, and 130 gives 0.0156, which falls inside the dead zone and returns 0.
     */
    private float normalizeAxis128(int value) {
        float normalized = (value - 128) / 128f;
        if (normalized < -0.98) {
            normalized = -1;
        }
        if (normalized > 0.98) {
            normalized = 1;
        }
        if (normalized > -0.02 && normalized < 0.02) {
            return 0;
        }
        return normalized;
    }

    /**
     * Maps a 10-bit reading centred at 512. For example, 1023 gives 0.998, which snaps to 1, and
     * 256 gives -0.5.
     */
    private float normalizeAxis512(int value) {
        float normalized = (value - 512) / 512f;
        if (normalized < -0.98) {
            normalized = -1;
        }
        if (normalized > 0.98) {
            normalized = 1;
        }
        if (normalized > -0.02 && normalized < 0.02) {
            return 0;
        }
        return normalized;
    }
}
