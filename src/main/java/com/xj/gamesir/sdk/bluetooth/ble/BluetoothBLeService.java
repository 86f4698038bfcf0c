/*
 * Runs a bound Android service that connects to one BLE controller, discovers its GATT services
 * and turns its reports into broadcasts of button, axis and touch state. Control goes from
 * connect() to onConnectionStateChange, then to discoverServices, then to processGattServices,
 * which caches characteristics and reads the device-info one. onCharacteristicRead then either
 * keeps polling the encode characteristic or enables notifications. Each report passes through
 * broadcastCharacteristic (dedupe, length-based decryption, masking) to handleParsedData.
 * handleParsedData dispatches on the first value to a parser that fills the shared keyCodes,
 * stickValues and touchValues arrays and broadcasts them. Commands queued through Alert() are
 * drained by a worker thread that initialize() creates and close() ends, so initialize() must run
 * before connect().
 */
package com.xj.gamesir.sdk.bluetooth.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.xj.gamesir.sdk.Constants;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One instance holds the whole connection state: the current BluetoothGatt, the cached
 * characteristics and the input arrays that every parser overwrites in place. The GATT callbacks
 * and the command worker thread both touch these fields.
 */
public class BluetoothBLeService extends Service {
	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";

	private static final boolean debugFlagD = true;
	private static final boolean debugFlagE = false;
	private static final boolean debugFlagC = false;


	/**
	 * Walks the discovered services, stores the characteristics later used for reading,
	 * notification and writing, and then starts the read chain. The order of the steps here
	 * decides which callback fires next.
	 */
	private void processGattServices(List<BluetoothGattService> gattServices, boolean status) {
		try {

			// Cleared on every discovery so that the first onCharacteristicRead and
			// onCharacteristicWrite after it run their chaining logic again, instead of returning
			// early because notification was enabled on an earlier connection.
			isNotifying = false;
			if(gattServices==null){
				return;
			}

			for (BluetoothGattService gattService : gattServices) {
				String serviceUUID = gattService.getUuid().toString();
				LogUtil.o("服务：" + serviceUUID);
				// Services and characteristics are matched by comparing UUID strings, so the
				// constants in SampleGattAttributes must use the same lowercase form that
				// UUID.toString() produces.
				if (SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR.equals(serviceUUID)) {
					LogUtil.o("小鸡服务:" + serviceUUID);
					List<BluetoothGattCharacteristic> gattCharacteristics =
							gattService.getCharacteristics();
					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						String strCharaUUID = gattCharacteristic.getUuid().toString();
						LogUtil.o("charasUUid:" + strCharaUUID);
						if (strCharaUUID.equals(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_DEVICEINFO_UUID_STR)) {
							deviceInfoCharacteristic = gattCharacteristic;
						}

						if (strCharaUUID.equals(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR)) {
							encodeCharacteristic = gattCharacteristic;
						}

						if (strCharaUUID.equals(SampleGattAttributes.GAMESIR_BLE_G5_CHARACTERISTICS_HANDLE_UUID_STR)) {
							LogUtil.o("8656 ---");
							g5Characteristic = gattCharacteristic;
						}
					}
					continue;

				}else if(SampleGattAttributes.CHIJISQ_BLE_SERVICE_UUID_STR.equals(serviceUUID)) {
					// The second known service needs no read chain: writing to its first
					// characteristic makes onCharacteristicWrite enable notification on the
					// characteristic stored in chijisq2Characteristic.
					List<BluetoothGattCharacteristic> gattCharacteristics =
							gattService.getCharacteristics();
					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						String strCharaUUID = gattCharacteristic.getUuid().toString();
						if(strCharaUUID.equals(SampleGattAttributes.CHIJISQ_2_BLE_CHARACTERISTICS_HANDLE_UUID_STR)) {
							chijisq2Characteristic = gattCharacteristic;
						}
						if(strCharaUUID.equals(SampleGattAttributes.CHIJISQ_1_BLE_CHARACTERISTICS_HANDLE_UUID_STR)) {
							// The bytes come from Constants and are written unchanged.
							byte[] value = Constants.ADB_XIAOJIMODE_DATA;
							writeLlsAlertLevel(gattCharacteristic,value);
						}
					}
				}

			}

			// Reading the device-info characteristic is what drives the rest of the setup: its
			// result arrives in onCharacteristicRead, which then picks polling or notification. If
			// the device lacks that characteristic, nothing further happens after discovery.
			if(deviceInfoCharacteristic!=null)
				readCharacteristic(deviceInfoCharacteristic);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parsed once from the shared string constants so that getService() lookups can use UUID
	 * objects.
	 */
	public final static UUID GAMESIR_BLE_SERVICE_UUID =
			UUID.fromString(SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR);
	public final static UUID GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID =
			UUID.fromString(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR);

	/**
	 * Static, so it reports the name of the device last connected by any instance. It is set on
	 * connect, cleared on a normal disconnect, and never returns null.
	 */
	public static String getGamesirName() {
		if(gamesirName==null){
			return "";
		}
		return gamesirName;
	}

	/**
	 * Only connect() reads this, to refuse a second attempt within two seconds while a connection
	 * is still pending.
	 */
	private int connectionState = STATE_DISCONNECTED;

	/**
	 * Address passed to the last connectGatt call. connect() compares it to decide whether the
	 * existing BluetoothGatt can be reused, and the callbacks use it to look up the device name.
	 */
	private String deviceAddress;

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Null until connect() runs and again after disconnect() or close(). Most helpers return early
	 * or fail while it is null.
	 */
	private BluetoothGatt bluetoothGatt;
	private BluetoothGattCharacteristic primaryCharacteristic = null;
	/**
	 * Report characteristic that is either polled by repeated reads or set to notify, depending on
	 * whether it has descriptors.
	 */
	private BluetoothGattCharacteristic encodeCharacteristic = null;
	/**
	 * Read first after discovery, and also the target of every writeData command.
	 */
	private BluetoothGattCharacteristic deviceInfoCharacteristic = null;
	/**
	 * Used instead of encodeCharacteristic for notification when the device name contains "g5".
	 * Its 20-byte reports take the touch decryption path.
	 */
	private BluetoothGattCharacteristic g5Characteristic = null;
	private BluetoothGattCharacteristic chijisq2Characteristic = null;

	/**
	 * Layout: indices 0 to 3 are left x, left y, right x and right y in -1..1, indices 4 and 5 are
	 * the triggers in 0..1, and indices 6 and 7 are the d-pad x and y in {-1, 0, 1}.
	 */
	float[] stickValues = new float[8];        //手柄遥感值和 扳机值数组
	/**
	 * Each entry is 0 or 1. Parsers set only the indices they own and leave the others holding
	 * their last value, because the same array is sent with every broadcast.
	 */
	int[] keyCodes = new int[240];        //手柄按键值数组
	// 键盘数据时为滚轮、鼠标x、鼠标y，触摸板数据时为4个值
	int[] touchValues = new int[4];

	/**
	 * Bit mask built from the d-pad value: bit 1 maps to keyCodes[10], bit 2 to [11], bit 4 to
	 * [12] and bit 8 to [13], as traced in the parsers below.
	 */
	public int hatchange;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static boolean notifyOnDiscover = true;
	private static final String logTag = "BluetoothBLeService";

	/**
	 * Decides whether the KEY_TOUCH extra carries touchValues or null. The keyboard and touch
	 * parsers set it, and the joystick parser clears it.
	 */
	private boolean hasTouchData = false;
	/**
	 * Gates the polling loop in onCharacteristicRead. writeData clears it before a write, and
	 * readCharacteristic sets it again, so polling resumes once the write's callback reads the
	 * encode characteristic.
	 */
	private  boolean isReading = true;

	/**
	 * Stops the encode-characteristic polling after the read in flight completes, because
	 * onCharacteristicRead only issues the next read while this flag is true.
	 */
	public void stopRead() {
		isReading = false;
		LogUtil.d(GamesirUtil.LOGTAG, "stopRead() isRunning = " + isReading);
	}

	public void startRead() {
		isReading = true;
		LogUtil.d(GamesirUtil.LOGTAG, "startRead() isRunning = " + isReading);
	}

	/**
	 * Sends an intent with the given action and no extras.
	 */
	private void broadcastAction(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Set by setCharacteristicNotification and cleared by processGattServices. While true, read
	 * completions are ignored and write completions do not start another read or notification
	 * setup.
	 */
	private boolean isNotifying = false;

	/**
	 * Turns one characteristic value into an int array and hands it to handleParsedData. Values
	 * that are empty or identical to the previous one are dropped, and the action argument does
	 * not affect the result.
	 */
	private void broadcastCharacteristic(final String action, BluetoothGattCharacteristic characteristic) {
		byte[] data = characteristic.getValue();
		if (data != null && data.length > 0) {

			// Compares contents, not references, so a repeated identical report (for example an
			// unchanged idle state from polling) produces no broadcast at all.
			if (Arrays.equals(data,lastData)) {
				return;
			}

			lastData = data;
			// Each byte is widened with sign extension, so 0xC9 becomes -55 here. The masking loop
			// below restores the 0..255 range after any decryption.
			int[] data_int = new int[data.length];
			for (int i = 0; i < data.length; i++) {
				data_int[i] = data[i];
			}

			// Only 16-element reports from the encode characteristic go through decryption. Other
			// lengths pass through unchanged.
			if (SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR.equals
					(characteristic.getUuid().toString())) {
				// 摇杆数据加密，根据数据长度判断是否加密
				if (data_int.length == 16) {
					// The decryption routine is chosen from the SDK type that InputInterceptor
					// reports. Type 2 uses the Yuneec variant.
					if (InputInterceptor.getSdkType() == 2) {
						data_int = Gamesir.decryJoyDataYuneec(data_int);
					} else {
						data_int = Gamesir.decryJoyData(data_int);
					}
				}
			} else if (SampleGattAttributes.GAMESIR_BLE_G5_CHARACTERISTICS_HANDLE_UUID_STR.equals
					(characteristic.getUuid().toString())) {
				LogUtil.o("broadcastUpdate g5 8656   data_int.length  " + data_int.length);
				// Only 20-element reports from this characteristic are decrypted, with a variant
				// chosen by whether the connected device name contains "g5".
				if (data_int.length == 20) {
					// 触摸板数据加密，根据数据长度判断是否加密
					if (deviceName.toLowerCase().contains("g5")) {
						data_int = Gamesir.decryJoytouchDataG5(data_int);
					}else{
						data_int = Gamesir.decryJoytouchData(data_int);
					}
					// 键盘数据在第二位插入 0xc4
					if((data_int[0] == 0xB0) ||(data_int[0] == 0xB1) || (data_int[0] == 0xB2)){
						// Inserting 0xc4 as the second value lets handleParsedData send these
						// frames to parseJoystickData. For example, {0xB0, a, b, ...} becomes
						// {0xB0, 0xc4, a, b, ...}, so every later field moves up one index and the
						// array grows to 21 values.
						int[] temp = new int[data_int.length + 1];
						temp[0] = data_int[0];
						temp[1] = 0xc4;
						for(int i =1; i< data_int.length; i++) {
							temp[i+1] = data_int[i];
						}
						data_int = temp;
					}

				}
			}
			// After this step every value is in 0..255, which is the range the parsers' switch
			// cases and bit tests assume.
			for (int i = 0; i < data_int.length; i++) {
				data_int[i] = data_int[i] & 0xff;
			}

			// Builds a hex dump such as "dataDescription(uuid)25 80 7f ..." for the log. The
			// buffer is discarded afterwards.
			StringBuilder sb = new StringBuilder();
			sb.append("dataDescription(");
			sb.append(characteristic.getUuid().toString() + ")");
			for (int i : data_int) {
				sb.append(String.format("%02x ", i & 0xff));
			}
			LogUtil.o(sb.toString());
			sb.delete(0, sb.length());

			// Parsing and broadcasting happen on the GATT callback thread, the same thread that
			// delivered the value.
			handleParsedData(data_int);
		}

	}

	// 数据中携带的 MAC 是否与当前连接的设备一致
	private boolean matchesConnectedMac(int[] data_int) {
		// Returns false whenever no device is connected (deviceMac empty). Otherwise it formats
		// values 1 to 6 as "0A:1B:2C:3D:4E:5F" and compares that, ignoring case, with the address
		// stored on connect. The array must hold at least 7 values.
		if (!deviceMac.equalsIgnoreCase("")) {
			String mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X", data_int[1], data_int[2], data_int[3], data_int[4], data_int[5], data_int[6]);
			if (mac.equalsIgnoreCase(deviceMac)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dispatches on the first value. Every branch that sends uses action
	 * "KEY_CODE_FROM_SERVICE_SDK" with KEY_INDEX 100; the input branches add the shared keyCodes
	 * and stickValues arrays, so receivers see the accumulated state, not just the fields in this
	 * frame, and the status branch adds its text instead.
	 */
	private void handleParsedData(int[] data_int) {
		Intent intent = new Intent("KEY_CODE_FROM_SERVICE_SDK");
		switch (data_int[0]) {
			// Joystick frames are parsed and sent whatever SDK type is set. Because
			// parseJoystickData clears hasTouchData, no KEY_TOUCH extra is added here.
			case 0x25:
				parseJoystickData(data_int);
				intent.putExtra("KEY_INDEX", 100);
				intent.putExtra("KEY_CODE", keyCodes);
				intent.putExtra("KEY_3D",stickValues);
				sendBroadcast(intent);
				break;
			// Keyboard and mouse frames are parsed only when the SDK type is 1. Other types drop
			// them without touching the arrays.
			case 0xa5:
				if (InputInterceptor.getSdkType() == 1) {
					parseKeyboardData(data_int);
					intent.putExtra("KEY_INDEX", 100);
					intent.putExtra("KEY_CODE", keyCodes);
					intent.putExtra("KEY_3D",stickValues);
					intent.putExtra("KEY_TOUCH", hasTouchData ? touchValues : null);
					sendBroadcast(intent);
				}
				break;
			// Status frame. It is used only when it carries the connected device's own address in
			// values 1 to 6, and it is turned into a readable text extra.
			case 0xc9:
				if (!matchesConnectedMac(data_int)) {
					return;
				}
				StringBuilder sb = new StringBuilder("电量、版本原始数据:");
				for (int i : data_int) {
					sb.append(String.format("%02x ", i & 0xff));
				}
				// Each version is printed as major.minor with the higher index as major. For
				// example, data[8]=2 and data[7]=5 gives "02.05".
				sb.append("\n数据解析" + "\n" + "硬件版本 =" + String.format(" %02d.%02d", data_int[8], data_int[7]));
				sb.append("\t蓝牙版本 =" + String.format(" %02d.%02d", data_int[10], data_int[9]));
				sb.append("\t软件版本 =" + String.format(" %02d.%02d", data_int[12], data_int[11]));

				// The year is two values read little-endian through hex text. For example,
				// data[14]=0x01 and data[13]=0x02 gives "0102", parsed as base 16 to 258.
				sb.append("\n" + Integer.valueOf
						(String.format("%02x", data_int[14]) + String.format("%02x", data_int[13]), 16) + "年");

				sb.append(String.format("%02d月", data_int[15]));
				sb.append(String.format("%02d日", data_int[16]));
				sb.append(String.format("%02d时", data_int[17]));
				sb.append(String.format("%02d分", data_int[18]));

				sb.append(String.format(" 电量:%02d", data_int[19]));
				intent.putExtra("KEY_INDEX", 100);
				intent.putExtra("KEY_CODE_FROM_SERVICE_STATE_DATA", sb.toString());
				LogUtil.o("sb " + sb.toString());
				sendBroadcast(intent);
				break;
			// These four frame types share one path. The return skips a frame when its values 1 to
			// 6 match the connected address. The second value then selects joystick (0xc4) or
			// touch (0xc5) layout, and the B0 to B2 frames from broadcastCharacteristic always
			// carry 0xc4.
			case 0xa1:
			case 0xB0:
			case 0xB1:
			case 0xB2:
				if (matchesConnectedMac(data_int)) {
					return;
				}
				if (InputInterceptor.getSdkType() == 1) {
					if (data_int[1] == 0xc4) {
						parseJoystickData(data_int);
					} else if (data_int[1] == 0xc5) {
						parseTouchData(data_int);
					}
					if (hasTouchData) {
						LogUtil.i("gamesir", "KEY_TOUCH" + Arrays.toString(touchValues));
					}
					intent.putExtra("KEY_INDEX", 100);
					intent.putExtra("KEY_CODE", keyCodes);
					intent.putExtra("KEY_3D",stickValues);
					intent.putExtra("KEY_TOUCH", hasTouchData ? touchValues : null);
					sendBroadcast(intent);
				}
				break;
			default:
				break;
		}
	}

	private long lastSendTime = 0;

	/**
	 * Converts a colon-separated address into six bytes. For example, "0A:1B:2C:3D:4E:5F" becomes
	 * {0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F}, and values above 0x7F wrap to negative bytes. The
	 * input must have two hex digits per group, otherwise parseInt or substring throws.
	 */
	public byte[] BtaddrToHex(String btMac) {
		byte[] data = new byte[6];

		int i = 0, j = 0;
		while (i < btMac.length() && j < 6) {
			String tempString = btMac.substring(i, i + 1) + btMac.substring(i + 1, i + 2);
			data[j] = (byte) Integer.parseInt(tempString, 16);
			// Steps over the two digits and the separator. At most six groups are read, so any
			// extra text is ignored.
			i += 3;
			j += 1;
		}

		return data;
	}

	/**
	 * Worker that drains commandQueue. It is created in initialize() and ended by close() with a
	 * -1 sentinel.
	 */
	private Thread commandThread = null;
	/**
	 * Unbounded, so Alert() never waits for the worker. Values are sent in arrival order, and any
	 * value of 0 or below stops the worker.
	 */
	private BlockingQueue<Integer> commandQueue = new LinkedBlockingQueue<Integer>();
	/**
	 * Name captured on connect. Notification and mode-command choices test it by substring, and it
	 * is "" when nothing is connected.
	 */
	private String deviceName = "";
	private String pendingName = "";
	/**
	 * Address string of the connected device, or "" when none is connected. matchesConnectedMac
	 * compares against it.
	 */
	private String deviceMac = "";
	/**
	 * Static copy of deviceName read through getGamesirName().
	 */
	private static String gamesirName = "";

	/**
	 * All GATT events for the connection arrive here on a binder thread, and each handler advances
	 * the setup chain started by connect().
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			LogUtil.d(GamesirUtil.LOGTAG, "--1111---onConnectionStateChange  status = " + status + " newState=" + newState);
			LogUtil.o("--1111---onConnectionStateChange  status = " + status + " newState=" + newState);
			// A non-success status is handled as a disconnect whatever newState says, in the else
			// branch below.
			if (status == BluetoothGatt.GATT_SUCCESS) {

				if (newState == BluetoothProfile.STATE_CONNECTED) {
					LogUtil.o("ble连接" + bluetoothAdapter.getRemoteDevice(deviceAddress).getName());
					connectionState = STATE_CONNECTED;
					final Intent intent = new Intent("ACTION_BLE_CONNECTED");
					intent.putExtra("BLE_DEVICE_NAME", bluetoothAdapter.getRemoteDevice(deviceAddress).getName());
					sendBroadcast(intent);
					// Service discovery starts before the address and name fields below are set.
					// onServicesDiscovered runs later on another callback, and its read chain
					// reaches code that tests deviceName.
					LogUtil.o("discoverServices return " + bluetoothGatt.discoverServices());

					// Passes the six address bytes from BtaddrToHex to Gamesir, and publishes the
					// address to BluetoothInstance for other parts of the SDK.
					Gamesir.setBTMac(BtaddrToHex(bluetoothAdapter.getRemoteDevice(deviceAddress).getAddress()));
					deviceMac = bluetoothAdapter.getRemoteDevice(deviceAddress).getAddress();
					deviceName = bluetoothAdapter.getRemoteDevice(deviceAddress).getName();
					gamesirName = deviceName;
					BluetoothInstance.getInstance().setBleConnectMac(deviceMac);
					Log.e("hys", "macAddress:" + deviceMac);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// A clean disconnect broadcasts first, then drops this service's reference and
					// closes the callback's own gatt, so a later connect() always creates a new
					// BluetoothGatt.
					LogUtil.o("ble 断开" + bluetoothAdapter.getRemoteDevice(deviceAddress).getName());
					connectionState = STATE_DISCONNECTED;
					final Intent intent = new Intent("ACTION_BLE_DISCONNECTED");
					intent.putExtra("BLE_DEVICE_NAME", bluetoothAdapter.getRemoteDevice(deviceAddress).getName());
					sendBroadcast(intent);
					disconnect();
					gatt.close();
					deviceMac = "";
					deviceName = "";
					gamesirName = deviceName;
					BluetoothInstance.getInstance().setBleConnectMac(deviceMac);
				}
			} else {
				// On a failure status the gatt is disconnected, dropped and closed, and deviceName
				// and gamesirName keep their old values.
				LogUtil.o("ble 断开" + "onConnectionStateChange received: " + status);
				LogUtil.d(GamesirUtil.LOGTAG, "onConnectionStateChange received: " + status);
				connectionState = STATE_DISCONNECTED;
				final Intent intent = new Intent("ACTION_BLE_DISCONNECTED");
				intent.putExtra("BLE_DEVICE_NAME", bluetoothAdapter.getRemoteDevice(deviceAddress).getName());
				sendBroadcast(intent);
				disconnect();
				gatt.close();
				deviceMac = "";
				BluetoothInstance.getInstance().setBleConnectMac(deviceMac);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			LogUtil.d(GamesirUtil.LOGTAG, "--2222---onServicesDiscovered  status = " + status);
			LogUtil.o("--2222---onServicesDiscovered  status = " + status);
			// On success, processGattServices is called with the service list either way.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (notifyOnDiscover) {
					processGattServices(getSupportedGattServices(), true);
				} else {
					processGattServices(getSupportedGattServices(), false);
				}
			} else {
				System.out.println("onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic,
										 int status) {
			// Read completions drive the setup chain and, for the encode characteristic, a
			// continuous polling loop.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Once notification is on, reports arrive through onCharacteristicChanged, so read
				// results are ignored.
				if(isNotifying) {
					LogUtil.o("onRead is notify, return");
					return;
				}
				if (SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_DEVICEINFO_UUID_STR.equals(characteristic.getUuid().toString())) {
					broadcastCharacteristic("KEY_CODE_FROM_SERVICE_SDK", characteristic);
					// A characteristic without descriptors cannot take the notification descriptor
					// write, so its reports are polled by reading. Otherwise notification is
					// enabled on the characteristic chosen by device name. encodeCharacteristic
					// must have been found during discovery for this line to run.
					if (encodeCharacteristic.getDescriptors().size() == 0) {
						readCharacteristic(encodeCharacteristic);
					} else {
						if (deviceName.toLowerCase().contains("g5")) {
							LogUtil.o(deviceName + "  contain g5");
							setCharacteristicNotification(g5Characteristic, true);
						}  else {
							LogUtil.o("" + deviceName);
							setCharacteristicNotification(encodeCharacteristic, true);
						}
					}
				}

				// Each completed read is broadcast and immediately followed by the next read while
				// isReading is true. This forms the polling loop that stopRead() pauses for
				// writes.
				if(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR.equals(characteristic.getUuid().toString())) {
					broadcastCharacteristic("KEY_CODE_FROM_SERVICE_SDK", characteristic);
					if(isReading) {
						readCharacteristic(characteristic);
					}
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {
			LogUtil.o("--4444---onCharacteristicChanged  " + characteristic.getUuid().toString());
			characteristic.getValue();
			// Notified reports go through the same decryption and dispatch path as polled reads.
			broadcastCharacteristic("KEY_CODE_FROM_SERVICE_SDK", characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			LogUtil.o("--5555---onCharacteristicWrite  " + characteristic.getUuid().toString() + ",isNotify;" + isNotifying);
			LogUtil.i(GamesirUtil.LOGTAG, "--5555---onCharacteristicWrite  characteristic uuid = " + SampleGattAttributes.lookup(characteristic.getUuid().toString(), " unkonw"));
			// After a write, and only while not notifying, the chain continues: writes to the
			// second known service enable notification on chijisq2Characteristic, and any other
			// write restarts polling of encodeCharacteristic.
			if (!isNotifying) {
				if(characteristic.getService().getUuid().toString().equals(SampleGattAttributes.CHIJISQ_BLE_SERVICE_UUID_STR)) {
					setCharacteristicNotification(chijisq2Characteristic,true);
				}else {
					readCharacteristic(encodeCharacteristic);
				}
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			LogUtil.d(GamesirUtil.LOGTAG, "--6666---onReadRemoteRssi  status = " + status);
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
			LogUtil.i(GamesirUtil.LOGTAG, "--7777---onReliableWriteCompleted  status = " + status);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			LogUtil.d(GamesirUtil.LOGTAG, "--8888---onDescriptorRead  status = " + status);
			super.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			LogUtil.d(GamesirUtil.LOGTAG, "--9999---onDescriptorWrite  status = " + status);
			// For device names containing either substring, a successful descriptor write (the
			// notification enable) is followed by sendModeCommand(1). That call blocks this
			// callback thread for about 400 ms inside writeData.
			if (deviceName.toLowerCase().contains("gamesir-g6") ||
					deviceName.toLowerCase().contains("GameSir-G7".toLowerCase())) {
				if(status == BluetoothGatt.GATT_SUCCESS) {
					sendModeCommand(1);
				}
			}
			super.onDescriptorWrite(gatt, descriptor, status);
		}
	};

	/**
	 * Builds a 5-byte command from the three low bytes of value. For example, 0x030201 gives
	 * L=1*4=4, R=2 and D=3, so the bytes are {4, 3, 4, 2, 4}.
	 */
	private void sendMotorCommand(int value) {
		// The multiply happens before the byte cast, so a low byte above 63 wraps. For example,
		// 0x50*4 = 320 keeps its low 8 bits and becomes 64.
		int valueL = (value & 0x00ff) * 4;
		int valueR = (value & 0x00ff00) >> 8;
		int valueD = (value & 0xff0000) >> 16;
		byte L = (byte) valueL;
		byte R = (byte) valueR;
		byte D = (byte) valueD;
		byte[] bytes = new byte[5];
		bytes[0] = 4;
		bytes[1] = D;
		bytes[2] = L;
		bytes[3] = R;
		bytes[4] = L;
		writeData(bytes);
	}

	/**
	 * Sends {9, value} through writeData. Only the low 8 bits of value are kept.
	 */
	private void sendModeCommand(int value) {
		byte[] bytes = new byte[2];
		bytes[0] = 9;
		bytes[1] = (byte) value;
		writeData(bytes);
	}

	/**
	 * Last raw value seen, shared by all characteristics. A report from one characteristic that
	 * equals the previous report from another is also dropped.
	 */
	private byte[] lastData = null;

	/**
	 * One binder per service instance, returned to every client that binds.
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * In-process binder through which a bound client gets this service object directly and calls
	 * initialize(), connect() and the rest.
	 */
	public class LocalBinder extends Binder {
		public BluetoothBLeService getService() {
			return BluetoothBLeService.this;
		}
	}

	/**
	 * Binding does not initialize anything. Clients must call initialize() themselves.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.d(GamesirUtil.LOGTAG, "onBind");
		return mBinder;
	}

	/**
	 * Unbinding ends the command worker and closes the GATT connection when one exists.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Obtains the manager and adapter, and creates and starts the command worker. Returns false,
	 * without starting a thread, when either service is unavailable.
	 */
	public boolean initialize() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				LogUtil.e(GamesirUtil.LOGTAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			LogUtil.e(GamesirUtil.LOGTAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		// A thread from an earlier call is kept, already started, until close() sets it to null.
		if (commandThread == null) {
			commandThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						int value = commandQueue.take();
						// Blocks on take() until a command arrives. 0 (Vibrate(0,0,0)) stops the
						// motors; only a negative value, the -1 that close() queues, ends the loop,
						// and an interrupt ends it through the catch.
						while (value >= 0) {
							sendMotorCommand(value);
							value = commandQueue.take();
						}
					} catch (Exception e) {
					}
				}
			});
			commandThread.start();
		}
		return true;
	}

	/**
	 * Queues a motor command value for the worker. The worker sends it with sendMotorCommand after
	 * writeData's pauses (0 stops the motors); a negative value stops the worker instead.
	 */
	public void Alert(int value) {
		try {
			commandQueue.put(value);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null before initialize(). Otherwise it lists every device the system has connected
	 * over GATT, not only the one opened here.
	 */
	public List<BluetoothDevice> getConnectedBleDeviceList() {
		if (bluetoothManager == null) {
			return null;
		}
		return bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
	}

	/**
	 * Time of the last connect attempt in whole seconds, used only for the two-second guard while
	 * connecting.
	 */
	private long lastConnectAttemptTime = 0;

	/**
	 * Starts an asynchronous connection and returns true if one was requested. The result arrives
	 * in onConnectionStateChange. It needs initialize() to have set bluetoothAdapter first.
	 */
	public boolean connect(final String address) {
		LogUtil.o("ble  connnect");
		// Seconds, so the guard below allows a new attempt as soon as the seconds counter advances
		// by 2, which can be anywhere from just over 1 s to 2 s later.
		long currentTime = System.currentTimeMillis() / 1000;

		if (connectionState == STATE_CONNECTING) {
			LogUtil.d(GamesirUtil.LOGTAG, "current is STATE_CONNECTING");
			// While a connection is pending, calls less than 2 seconds apart are refused. Later
			// calls go ahead and reconnect.
			if (currentTime - lastConnectAttemptTime < 2) {
				LogUtil.o("ble  connnect return false");
				return false;
			}
		}

		if (bluetoothAdapter == null || address == null) {
			LogUtil.o("mBluetoothAdapter == null || address == null");
			return false;
		}
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			LogUtil.o("ble  connnect device = = null return false");
			return false;
		}

		LogUtil.o("ble  connnect 1");

		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		lastConnectAttemptTime = currentTime;
		// Reconnecting to the same address reuses the existing BluetoothGatt rather than creating
		// a second client.
		if (deviceAddress != null && address.equals(deviceAddress)
				&& bluetoothGatt != null) {
			LogUtil.d(GamesirUtil.LOGTAG, "Trying to use an existing mBluetoothGatt for connection.");

			if (bluetoothGatt.connect()) {
				connectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}
		LogUtil.o("ble  connnect 2");

		// A gatt for a different address is disconnected and closed first, so only one connection
		// is ever held.
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
			bluetoothGatt = null;
			LogUtil.d(GamesirUtil.LOGTAG, "set mBluetoothGatt is null in connect");
		}
		LogUtil.o("ble  connnect 3");
		LogUtil.d(GamesirUtil.LOGTAG, "start call device.connectGatt");
		// autoConnect is false, so this is a direct connection attempt that fails with a status
		// callback instead of waiting for the device to appear.
		bluetoothGatt = device.connectGatt(this, false, gattCallback);

		deviceAddress = address;
		connectionState = STATE_CONNECTING;
		return true;
	}

	/**
	 * Requests disconnection and drops the reference without closing it. The close happens in
	 * onConnectionStateChange, which closes the callback's gatt on a clean disconnect.
	 */
	public void disconnect() {
		LogUtil.d(GamesirUtil.LOGTAG, "----call disconnect  ");
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			if (bluetoothAdapter == null) {
				LogUtil.d(GamesirUtil.LOGTAG, "----mBluetoothAdapter is null  ");
			}
			if (bluetoothGatt == null) {
				LogUtil.d(GamesirUtil.LOGTAG, "----mBluetoothGatt is null  ");
			}
			LogUtil.w(GamesirUtil.LOGTAG, "BluetoothAdapter not initialized");
			return;
		}
		bluetoothGatt.disconnect();
		bluetoothGatt = null;
	}

	/**
	 * Order matters: the worker is stopped and joined before the gatt is closed, so no motor write
	 * runs on a closed connection. The worker is stopped even when no gatt is held.
	 */
	public void close() {
		LogUtil.d(GamesirUtil.LOGTAG, "----call close BluetoothBLService");
		if (commandThread != null) {
			try {
				// -1 is the stop sentinel for the worker loop. join() then waits, which can
				// include up to 400 ms of writeData sleeps.
				commandQueue.put(-1);
				commandThread.join();
				LogUtil.d(GamesirUtil.LOGTAG, "alert thread end!");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			commandThread = null;
		}
		if (bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.close();
		bluetoothGatt = null;
	}

	/**
	 * Issues an asynchronous read whose result arrives in onCharacteristicRead. Returns the
	 * platform's accept or reject result, or false when not connected.
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Set before the checks, so any read request, even a rejected one, re-enables the polling
		// loop.
		isReading = true;
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			LogUtil.w(GamesirUtil.LOGTAG, "BluetoothAdapter not initialized");
			return false;
		}

		return bluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Turns notification on, or off locally, for a characteristic and marks the service as
	 * notifying. A null characteristic or missing connection is ignored.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
											  boolean enabled) {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			LogUtil.w(GamesirUtil.LOGTAG, "BluetoothAdapter not initialized");
			return;
		}
		if(characteristic==null) return;

		LogUtil.o("setCharacteristicNotification size:" + characteristic.getDescriptors().size());

		for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
			// Applies only when the characteristic has the notify property, and it runs once per
			// descriptor, writing the enable value to each one.
			if (descriptor != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
				Log.e("hys", "notify pro");
				bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
				// The enable value is written whatever enabled is, so the remote side is always
				// asked to notify.
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				bluetoothGatt.writeDescriptor(descriptor);
				bluetoothGatt.readDescriptor(descriptor);
				// Set even if the descriptor write is not accepted, which stops the read and write
				// callbacks from chaining further.
				isNotifying = true;
			}
		}
	}

	/**
	 * Returns null when not connected, which processGattServices treats as nothing to do.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (bluetoothGatt == null) return null;

		return bluetoothGatt.getServices();
	}

	/**
	 * Sends a command to deviceInfoCharacteristic. It pauses polling first and blocks the calling
	 * thread for at least 400 ms. Any exception, including an interrupt during the sleeps, is only
	 * printed.
	 */
	public void writeData(byte[] data) {
		try {
			Thread.sleep(300);
			// Clearing isReading lets the read in flight finish without issuing another one before
			// the write. The write's onCharacteristicWrite later calls readCharacteristic, which
			// resumes polling.
			stopRead();
			Thread.sleep(100);
			writeCharactertisticData(deviceInfoCharacteristic, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes with response and retries when the platform rejects the request. A null
	 * characteristic is logged and skipped, and the result is not reported to the caller.
	 */
	public void writeCharactertisticData(BluetoothGattCharacteristic charactertistic, byte[] data) {
		if (charactertistic == null) {
			LogUtil.e(GamesirUtil.LOGTAG, "link loss charateristic not found!");
			return;
		}
		charactertistic.setValue(data);
		charactertistic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		boolean status = bluetoothGatt.writeCharacteristic(charactertistic);
		int count = 0;
		// Tries once and then retries while the write is rejected: count runs from 0 until it
		// passes 10, so up to 11 retries 5 ms apart, 12 attempts in all.
		while (!status && count <= 10) {
			try {
				Thread.sleep(5);
				status = bluetoothGatt.writeCharacteristic(charactertistic);
				count++;
				LogUtil.i(GamesirUtil.LOGTAG, "----xxxxx writeCharacteristic retry status = " + status);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e(GamesirUtil.LOGTAG, e.getMessage());
			}

		}
	}

	/**
	 * Writes data to the given characteristic after checking that the gatt has its service. The
	 * retry loop matches writeCharactertisticData, up to 12 attempts 5 ms apart.
	 */
	public void writeLlsAlertLevel(BluetoothGattCharacteristic gattChar, byte[] data) {
		BluetoothGattService service = bluetoothGatt.getService(GAMESIR_BLE_SERVICE_UUID);
		// The lookup uses the characteristic's own service UUID, so any characteristic from a
		// discovered service qualifies.
		service = bluetoothGatt.getService(gattChar.getService().getUuid());
		if (service == null) {
			logError("link loss Alert service not found!");
			return;
		}
		if (gattChar == null) {
			logError("link loss Alert Level charateristic not found!");
			return;
		}

		gattChar.setValue(data);
		gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		boolean status = bluetoothGatt.writeCharacteristic(gattChar);

      /* check the status */
		logError("writeCharacteristic uuid = " + gattChar.getUuid().toString() + "  writeCharacteristic status = " + status);
		int count = 0;
		while (!status && count <= 10) {
			try {
				Thread.sleep(5);
				status = bluetoothGatt.writeCharacteristic(gattChar);
				logError("retry writeCharacteristic uuid = " + gattChar.getUuid().toString() + "  writeCharacteristic status = " + status);
				count++;
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}


	/**
	 * Logs through LogUtil.e under this class's tag.
	 */
	private void logError(String msg) {
		LogUtil.e(logTag, msg);
	}

	/**
	 * Fills keyCodes, stickValues and touchValues from a keyboard and mouse frame. Value 3 holds
	 * the mouse buttons, values 4 to 8 hold the motion, value 9 holds the modifier bits and values
	 * 10 to 15 hold up to six key values.
	 */
	private void parseKeyboardData(int[] data) {
		// Keys mapped at 100 and above start released on every frame, but most lower indices are
		// cleared only inside the key block below.
		for (int i = 100; i < 200; i++) {
			keyCodes[i] = 0;
		}
		hasTouchData = true;
		// touchValues becomes 3 entries for this format (wheel, x, y), replacing the 4-entry touch
		// array, and parseTouchData swaps it back.
		if (touchValues.length != 3) {
			touchValues = new int[3];
		}
		// Mouse button bits map to keyCodes[3], [14] and [166] and are always rewritten.
		if((data[3]&0x01)==0x01) {
			LogUtil.e("dvc", "mouse_left");
			keyCodes[3] = 1 ;

		}else{
			keyCodes[3] = 0 ;

		}

		if((data[3]&0x02)==0x02) {
			LogUtil.e("dvc", "mouse_right");
			keyCodes[14] = 1 ;

		}else{
			keyCodes[14] = 0 ;

		}

		if((data[3]&0x04)==0x04) {
			LogUtil.e("dvc", "mouse_wheelkey");
			keyCodes[166] = 1 ;
		}else {
			keyCodes[166] = 0 ;

		}
		// Wheel is value 8 taken as a signed byte, so 0xFF becomes -1.
		touchValues[0] = (byte) data[8];
		// x and y are signed 16-bit values, high byte first. For example, data[4]=0xFF and
		// data[5]=0xFB give -256 | 0xFB = -5.
		touchValues[1] = ((byte) data[4]) << 8 | data[5];
		touchValues[2] = ((byte) data[6]) << 8 | data[7];
		LogUtil.e("dvc", "mouse_Wheel:" + touchValues[0] + "mouse_x:" + touchValues[1] + " mouse_y:" + touchValues[2]);


		// The key block runs only when none of values 10 to 13 equals 1. Otherwise the earlier key
		// and d-pad state is left as it was.
		if((data[10]!=1)&&(data[11]!=1)&&(data[12]!=1)&&(data[13]!=1)) {
			keyCodes[0] = 0;
			keyCodes[4] = 0;
			keyCodes[5] = 0;
			keyCodes[6] = 0;
			keyCodes[7] = 0;
			keyCodes[10] = 0;
			keyCodes[11] = 0;
			keyCodes[12] = 0;
			keyCodes[13] = 0;
			keyCodes[15] = 0;
			keyCodes[22] = 0;
			keyCodes[23] = 0;
			keyCodes[24] = 0;
			keyCodes[25] = 0;
			keyCodes[26] = 0;
			keyCodes[27] = 0;
			keyCodes[28] = 0;
			keyCodes[29] = 0;
			keyCodes[30] = 0;
			keyCodes[31] = 0;
			keyCodes[32] = 0;
			keyCodes[35] = 0;
			// 摇杆值初始化
			stickValues[6] = 0;

			// The d-pad axes start at 0 and are set again by W, A, S and D below, so keyboard
			// movement keys appear as a d-pad.
			stickValues[7] = 0;
			// Each modifier is tested in both the low and the high nibble of value 9, so either
			// side's key sets the same code.
			if(((data[9]& 0x01) == 0x01 ) || ((data[9]& 0x10) == 0x0010)){
				LogUtil.e("dvc", "ctrl");
				keyCodes[2] = 1 ;

			}else{
				keyCodes[2] = 0 ;
			}

			if(((data[9]& 0x02) == 0x02 ) || ((data[9]& 0x20) == 0x0020 )){
				LogUtil.e("dvc", "shift");
				keyCodes[21] = 1 ;
			}else{
				keyCodes[21] = 0 ;

			}

			if(((data[9]& 0x04) == 0x04 ) || ((data[9]& 0x40) == 0x0040 )){
				LogUtil.e("dvc", "alt");
				keyCodes[1] = 1 ;

			}else{
				keyCodes[1] = 0 ;
			}

			// Both 0x08 and 0x80 set keyCodes[160].
			if(((data[9]& 0x80) == 0x80 ) || ((data[9]& 0x08) == 0x08 )){

				LogUtil.e("dvc", "kb_win");
				keyCodes[160] = 1 ;
			}else{
				keyCodes[160] = 0 ;

			}
			// Scans all six key slots, and each slot can set one code. Pressing W and D together
			// sets keyCodes[10] and [13] with stickValues[7]=-1 and stickValues[6]=1.
			for(int i = 0;i < 6;i++) {
				if (data[i + 10] == 0x04) {
					LogUtil.e("dvc", "kb_A");
					keyCodes[12] = 1 ;
					stickValues[6] = -1;

				}else if(data[i+10] == 5){
					LogUtil.e("dvc", "kb_B");

					keyCodes[32] = 1 ;

				}else if(data[i+10] == 6){
					LogUtil.e("dvc", "kb_C");

					keyCodes[30] = 1 ;

				}else if(data[i+10] == 7){
					LogUtil.e("dvc", "kb_D");
					keyCodes[13] = 1 ;
					stickValues[6] = 1;

				}else if(data[i+10] == 8){
					LogUtil.e("dvc", "kb_E");

					keyCodes[26] = 1;

				}else if(data[i+10] == 9){
					LogUtil.e("dvc", "kb_F");

					keyCodes[35] = 1 ;

				}else if(data[i+10] == 10){
					LogUtil.e("dvc", "kb_G");

					keyCodes[25] = 1 ;

				}else if(data[i+10] == 16){
					LogUtil.e("dvc", "kb_M");

					keyCodes[23] = 1 ;

				}else if(data[i+10] == 20){
					LogUtil.e("dvc", "kb_Q");

					keyCodes[24] = 1 ;

				}else if(data[i+10] == 21){
					LogUtil.e("dvc", "kb_R");

					keyCodes[29] = 1 ;

				}else if(data[i+10] == 22){
					LogUtil.e("dvc", "kb_S");

					keyCodes[11] = 1 ;
					stickValues[7] = 1;

				}else if(data[i+10] == 26){
					LogUtil.e("dvc", "kb_W");

					keyCodes[10] = 1 ;
					stickValues[7] = -1;

				}else if(data[i+10] == 27) {
					LogUtil.e("dvc", "kb_X");

					keyCodes[28] = 1;

				}else if(data[i+10] == 29){
					LogUtil.e("dvc", "kb_Z");
					keyCodes[31] = 1 ;

				}else if(data[i+10] == 30 || data[i+10] == 89){
					LogUtil.e("dvc", "kb_1");
					keyCodes[4] = 1;

				}else if(data[i+10] == 31 || data[i+10] == 90){
					LogUtil.e("dvc", "kb_2");
					keyCodes[5] = 1 ;

				}else if(data[i+10] == 32 || data[i+10] == 91){
					LogUtil.e("dvc", "kb_3");

					keyCodes[6] = 1 ;
				}else if(data[i+10] == 33 || data[i+10] == 92){
					LogUtil.e("dvc", "kb_4");
					keyCodes[7] = 1 ;

				}else if(data[i+10] == 34 || data[i+10] == 93){
					LogUtil.e("dvc", "kb_5");
					keyCodes[27] = 1 ;

				}else if(data[i+10] == 43) {
					LogUtil.e("dvc", "kb_tab");

					keyCodes[0] = 1 ;

				}else if(data[i+10] == 44) {
					LogUtil.e("dvc", "kb_space");

					keyCodes[15] = 1 ;

				}else if(data[i+10] == 46) {
					LogUtil.e("dvc", "kb_=");

					keyCodes[22] = 1 ;

				}else if(data[i+10] == 41) {
					LogUtil.e("dvc", "kb_esc");

					keyCodes[101] = 1 ;

				}else if(data[i+10] == 58) {
					LogUtil.e("dvc", "kb_f1");

					keyCodes[102] = 1 ;

				}else if(data[i+10] == 59) {
					LogUtil.e("dvc", "kb_f2");

					keyCodes[103] = 1 ;

				}else if(data[i+10] == 60) {
					LogUtil.e("dvc", "kb_f3");

					keyCodes[104] = 1 ;

				}else if(data[i+10] == 61) {
					LogUtil.e("dvc", "kb_f4");

					keyCodes[105] = 1 ;

				}else if(data[i+10] == 62) {
					LogUtil.e("dvc", "kb_f5");

					keyCodes[106] = 1 ;

				}else if(data[i+10] == 63) {
					LogUtil.e("dvc", "kb_f6");

					keyCodes[107] = 1 ;

				}else if(data[i+10] == 64) {
					LogUtil.e("dvc", "kb_f7");

					keyCodes[108] = 1 ;

				}else if(data[i+10] == 65) {
					LogUtil.e("dvc", "kb_f8");

					keyCodes[109] = 1 ;

				}else if(data[i+10] == 66) {
					LogUtil.e("dvc", "kb_f9");

					keyCodes[110] = 1 ;

				}else if(data[i+10] == 67) {
					LogUtil.e("dvc", "kb_f10");

					keyCodes[111] = 1 ;

				}else if(data[i+10] == 68) {
					LogUtil.e("dvc", "kb_f11");

					keyCodes[112] = 1 ;

				}else if(data[i+10] == 69) {
					LogUtil.e("dvc", "kb_f12");

					keyCodes[113] = 1 ;

				}else if(data[i+10] == 70) {
					LogUtil.e("dvc", "kb_prtscn");

					keyCodes[114] = 1 ;

				}else if(data[i+10] == 71) {
					LogUtil.e("dvc", "kb_scroll");

					keyCodes[115] = 1 ;

				}else if(data[i+10] == 72) {
					LogUtil.e("dvc", "kb_pause");

					keyCodes[116] = 1 ;

				}else if(data[i+10] == 53) {
					LogUtil.e("dvc", "kb_~");

					keyCodes[117] = 1 ;

				}else if(data[i+10] == 45) {
					LogUtil.e("dvc", "kb_-");

					keyCodes[118] = 1 ;

				}else if(data[i+10] == 42) {
					LogUtil.e("dvc", "kb_Backspace");

					keyCodes[119] = 1 ;

				}else if(data[i+10] == 73) {
					LogUtil.e("dvc", "kb_Insert");
					keyCodes[120] = 1 ;

				}else if(data[i+10] == 74) {
					LogUtil.e("dvc", "kb_Home");
					keyCodes[121] = 1 ;

				}else if(data[i+10] == 75) {
					LogUtil.e("dvc", "kb_PgUp");

					keyCodes[122] = 1 ;

				}else if(data[i+10] == 84) {
					LogUtil.e("dvc", "kb_/");

					keyCodes[124] = 1 ;

				}else if(data[i+10] == 85) {
					LogUtil.e("dvc", "kb_*");

					keyCodes[125] = 1 ;

				}else if(data[i+10] == 86) {
					LogUtil.e("dvc", "kb_-");

					keyCodes[126] = 1 ;

				}else if(data[i+10] == 87) {
					LogUtil.e("dvc", "kb_+");

					keyCodes[127] = 1 ;

				}else if(data[i+10] == 23) {
					LogUtil.e("dvc", "kb_t");

					keyCodes[128] = 1 ;

				}else if(data[i+10] == 28) {
					LogUtil.e("dvc", "kb_y");

					keyCodes[129] = 1 ;

				}else if(data[i+10] == 24) {
					LogUtil.e("dvc", "kb_u");

					keyCodes[130] = 1 ;

				}else if(data[i+10] == 12) {
					LogUtil.e("dvc", "kb_i");

					keyCodes[131] = 1 ;

				}else if(data[i+10] == 18) {
					LogUtil.e("dvc", "kb_o");

					keyCodes[132] = 1 ;

				}else if(data[i+10] == 19) {
					LogUtil.e("dvc", "kb_p");

					keyCodes[133] = 1 ;

				}else if(data[i+10] == 47) {
					LogUtil.e("dvc", "kb_[");

					keyCodes[134] = 1 ;

				}else if(data[i+10] == 48) {
					LogUtil.e("dvc", "kb_]");

					keyCodes[135] = 1 ;

				}else if(data[i+10] == 76) {
					LogUtil.e("dvc", "kb_Delete");

					keyCodes[136] = 1 ;

				}else if(data[i+10] == 77) {
					LogUtil.e("dvc", "kb_End");

					keyCodes[137] = 1 ;

				}else if(data[i+10] == 78) {
					LogUtil.e("dvc", "kb_PgDn");

					keyCodes[138] = 1 ;

				}else if(data[i+10] == 57) {
					LogUtil.e("dvc", "kb_CapsLock");

					keyCodes[139] = 1 ;

				}else if(data[i+10] == 11) {
					LogUtil.e("dvc", "kb_h");

					keyCodes[140] = 1 ;

				}else if(data[i+10] == 13) {
					LogUtil.e("dvc", "kb_j");

					keyCodes[141] = 1 ;

				}else if(data[i+10] == 14) {
					LogUtil.e("dvc", "kb_k");

					keyCodes[142] = 1 ;

				}else if(data[i+10] == 15) {
					LogUtil.e("dvc", "kb_l");

					keyCodes[143] = 1 ;

				}else if(data[i+10] == 49) {
					LogUtil.e("dvc", "kb_\\");

					keyCodes[144] = 1 ;

				}else if(data[i+10] == 51) {
					LogUtil.e("dvc", "kb_;");

					keyCodes[145] = 1 ;

				}else if(data[i+10] == 52) {
					LogUtil.e("dvc", "kb_'");

					keyCodes[146] = 1 ;

				}else if((data[i+10] == 40) || (data[i+10] == 88)){
					LogUtil.e("dvc", "kb_enter");

					keyCodes[147] = 1 ;

				}else if(data[i+10] == 25) {
					LogUtil.e("dvc", "kb_v");

					keyCodes[148] = 1 ;

				}else if(data[i+10] == 5) {
					LogUtil.e("dvc", "kb_b");

					keyCodes[149] = 1 ;

				}else if(data[i+10] == 17) {
					LogUtil.e("dvc", "kb_n");

					keyCodes[150] = 1 ;

				}else if(data[i+10] == 54) {
					LogUtil.e("dvc", "kb_<");

					keyCodes[151] = 1 ;

				}else if(data[i+10] == 55) {
					LogUtil.e("dvc", "kb_>");

					keyCodes[152] = 1 ;

				}else if(data[i+10] == 56) {
					LogUtil.e("dvc", "kb_?");

					keyCodes[153] = 1 ;

				}else if(data[i+10] == 82) {
					LogUtil.e("dvc", "kb_up");
					keyCodes[154] = 1 ;

				}else if(data[i+10] == 81) {
					LogUtil.e("dvc", "kb_down");

					keyCodes[155] = 1 ;

				}else if(data[i+10] == 80) {
					LogUtil.e("dvc", "kb_left");

					keyCodes[156] = 1 ;

				}else if(data[i+10] == 79) {
					LogUtil.e("dvc", "kb_right");

					keyCodes[157] = 1 ;

				}else if( data[i + 10] == 99) {
					LogUtil.e("dvc", "kb_.");

					keyCodes[158] = 1 ;

				}else if( data[i + 10] == 101) {
					LogUtil.e("dvc", "kb_list");

					keyCodes[159] = 1 ;

				}else if( (data[i + 10] == 35 || data[i + 10] == 94) ) {
					LogUtil.e("dvc", "kb_n6");

					keyCodes[161] = 1 ;

				}else if( (data[i + 10] == 36 || data[i + 10] == 95) ) {
					LogUtil.e("dvc", "kb_n7");

					keyCodes[162] = 1 ;

				}else if( (data[i + 10] == 37 || data[i + 10] == 96) ) {
					LogUtil.e("dvc", "kb_n8");

					keyCodes[163] = 1 ;

				}else if( (data[i + 10] == 38 || data[i + 10] == 97) ) {
					LogUtil.e("dvc", "kb_n9");

					keyCodes[164] = 1 ;

				}else if( (data[i + 10] == 39 || data[i + 10] == 98) ) {
					LogUtil.e("dvc", "kb_n0");

					keyCodes[165] = 1 ;

				}
			}
		}

	}

	/**
	 * Reads a joystick frame: values 2 to 5 are the sticks, 6 and 7 the triggers, 8 and 9 button
	 * bits, and the low nibble of 10 the d-pad. keyCodes 0 to 18 and stickValues 0 to 7 are
	 * rewritten.
	 */
	private void parseJoystickData(int[] data) {

		LogUtil.o("case c4");
		// 左摇杆x
		stickValues[0] = normalizeAxis128(data[2]);
		// 左摇杆y
		stickValues[1] = normalizeAxis128(data[3]);
		// 右摇杆x
		stickValues[2] = normalizeAxis128(data[4]);
		// 右摇杆y
		stickValues[3] = normalizeAxis128(data[5]);
		// 左扳机
		float leftTrigger = data[6] / 255f;
		// Triggers map raw 0..255, released to fully pressed, onto 0..1; raw 128 gives about 0.5.
		leftTrigger = leftTrigger > 0.98 ? 1 : leftTrigger;
		leftTrigger = leftTrigger < 0.002 ? 0 : leftTrigger;
		stickValues[4] = leftTrigger;
		// 右扳机
		float rightTrigger = data[7] / 255f;
		rightTrigger = rightTrigger > 0.98 ? 1 : rightTrigger;
		rightTrigger = rightTrigger < 0.002 ? 0 : rightTrigger;
		stickValues[5] = rightTrigger;

		// Value 8 bits map 0x01 to [0], 0x02 to [1], 0x04 to [17], 0x08 to [2], 0x10 to [3], 0x20
		// to [18], 0x40 to [4] and 0x80 to [5].
		if((data[8]&0x01)==0x01) {
			keyCodes[0] = 1 ;

		}else{
			keyCodes[0] = 0 ;

		}

		if((data[8]&0x02)==0x02) {
			keyCodes[1] = 1 ;

		}else{
			keyCodes[1] = 0 ;
		}

		if((data[8]&0x08)==0x08) {
			keyCodes[2] = 1 ;

		}else{
			keyCodes[2] = 0 ;
		}

		if((data[8]&0x10)==0x10) {
			keyCodes[3] = 1 ;

		}else{
			keyCodes[3] = 0 ;
		}

		if((data[8]&0x40)==0x40) {
			keyCodes[4] = 1 ;

		}else{
			keyCodes[4] = 0 ;
		}

		if((data[8]&0x80)==0x80) {
			keyCodes[5] = 1 ;

		}else{
			keyCodes[5] = 0 ;
		}

		if((data[8]&0x04)==0x04) {
			keyCodes[17] = 1 ;

		}else{
			keyCodes[17] = 0 ;
		}

		if((data[8]&0x20)==0x20) {
			keyCodes[18] = 1 ;

		}else{
			keyCodes[18] = 0 ;
		}

		// Value 9 bits map 0x01 to [6], 0x02 to [7], 0x04 to [8], 0x08 to [9], 0x10 to [16], 0x20
		// to [14] and 0x40 to [15]. Bit 0x80 is not read.
		if((data[9]&0x01)==0x01) {
			keyCodes[6] = 1 ;

		}else{
			keyCodes[6] = 0 ;
		}

		if((data[9]&0x02)==0x02) {
			keyCodes[7] = 1 ;

		}else{
			keyCodes[7] = 0 ;
		}

		if((data[9]&0x10)==0x10) {
			keyCodes[16] = 1 ;

		}else{
			keyCodes[16] = 0 ;
		}

		if((data[9]&0x04)==0x04) {
			keyCodes[8] = 1 ;

		}else{
			keyCodes[8] = 0 ;
		}

		if((data[9]&0x08)==0x08) {
			keyCodes[9] = 1 ;

		}else{
			keyCodes[9] = 0 ;
		}

		if((data[9]&0x20)==0x20) {
			keyCodes[14] = 1 ;

		}else{
			keyCodes[14] = 0 ;
		}

		if((data[9]&0x40)==0x40) {
			keyCodes[15] = 1 ;

		}else{
			keyCodes[15] = 0 ;
		}

		// 十字方向键
		switch (0x0f & data[10]) {
			// D-pad values 1 to 8 go clockwise from up, with y negative for up. For example, 2
			// gives x=1, y=-1 and hatchange 9. Any other value, including 0, centres the d-pad.
			case 1:
				hatchange = 1;
				stickValues[6] = 0.0f;
				stickValues[7] = -1.0f;
				break;
			case 2:
				hatchange = 9;
				stickValues[6] = 1.0f;
				stickValues[7] = -1.0f;
				break;
			case 3:
				hatchange = 8;
				stickValues[6] = 1.0f;
				stickValues[7] = 0.0f;
				break;
			case 4:
				hatchange = 10;
				stickValues[6] = 1.0f;
				stickValues[7] = 1.0f;
				break;
			case 5:
				hatchange = 2;
				stickValues[6] = 0.0f;
				stickValues[7] = 1.0f;
				break;
			case 6:
				hatchange = 6;
				stickValues[6] = -1.0f;
				stickValues[7] = 1.0f;
				break;
			case 7:
				hatchange = 4;
				stickValues[6] = -1.0f;
				stickValues[7] = 0.0f;
				break;
			case 8:
				hatchange = 5;
				stickValues[6] = -1.0f;
				stickValues[7] = -1.0f;
				break;
			default:
				hatchange = 0;
				stickValues[6] = 0.0f;
				stickValues[7] = 0.0f;
				break;
		}
		// hatchange 9 (binary 1001) sets keyCodes[10] and [13], so diagonals press both direction
		// codes and every code is rewritten each frame.
		if((hatchange&0x01)==0x01) {
			keyCodes[10] = 1 ;

		}else{
			keyCodes[10] = 0 ;
		}

		if((hatchange&0x02)==0x02) {
			keyCodes[11] = 1 ;

		}else{
			keyCodes[11] = 0 ;
		}

		if((hatchange&0x04)==0x04) {
			keyCodes[12] = 1 ;

		}else{
			keyCodes[12] = 0 ;
		}

		if((hatchange&0x08)==0x08) {
			keyCodes[13] = 1 ;

		}else{
			keyCodes[13] = 0 ;
		}

		// Joystick frames carry no touch data, so KEY_TOUCH is sent as null.
		hasTouchData = false;

		LogUtil.o("hasTouchData " + hasTouchData);
	}

	/**
	 * Reads a touch-controller frame: four 10-bit stick values packed into values 2 to 6, triggers
	 * in 7 and 8, button bits in 9 to 12 and 15, and a 10-bit touch position in 13 to 15. It
	 * updates touchValues [click, x, y, pad press].
	 */
	private void parseTouchData(int[] data) {
		LogUtil.o("case c5 ");

		// Restores the 4-entry layout after a keyboard frame has replaced touchValues with 3
		// entries.
		if (touchValues.length != 4) {
			touchValues = new int[4];
		}

		// Ten bits from value 2 shifted left 2 plus the top two bits of value 3. For example, 0x80
		// and 0x40 give 512 + 1 = 513, which normalizes to about 0.002 and falls in the dead zone
		// as 0.
		int leftX = (data[2] << 2) + ((data[3] & 0xc0) >> 6);
		stickValues[0] = normalizeAxis512(leftX);
		LogUtil.o("left3dxy touchX" + leftX + ", stick:" + stickValues[0]);
		// The low 6 bits of value 3 form the high part and the top nibble of value 4 the low part.
		// For example, 0x20 and 0x00 give 512, the centre.
		int leftY = ((data[3] & 0x3f) << 4) + ((data[4] & 0xf0) >> 4);
		stickValues[1] = normalizeAxis512(leftY);
		LogUtil.o("left3dxy touchY" + leftY + ", stick:" + stickValues[1]);
		// The right-stick values are 10 bits wide but scaled around 256, so values from about 507
		// upward all clamp to 1.
		int right3dX = ((data[4] & 0x0f) << 6) + ((data[5] & 0xfc) >> 2);
		stickValues[2] = normalizeAxis256(right3dX);
		LogUtil.o("right3dxy touchX:" + right3dX + ", stick:" + stickValues[2]);
		// Low two bits of value 5 form the high part and all of value 6 the low part, so the range
		// is 0..1023.
		int right3dY = ((data[5] & 0x03) << 8) + data[6];
		stickValues[3] = normalizeAxis256(right3dY);
		LogUtil.o("right3dxy touchY:" + right3dY + ", stick:" + stickValues[3]);

		// 左扳机
		float leftTrigger = data[7] / 255f;
		leftTrigger = leftTrigger > 0.98 ? 1 : leftTrigger;
		leftTrigger = leftTrigger < 0.002 ? 0 : leftTrigger;
		stickValues[4] = leftTrigger;
		// 右扳机
		float rightTrigger = data[8] / 255f;
		rightTrigger = rightTrigger > 0.98 ? 1 : rightTrigger;
		rightTrigger = rightTrigger < 0.002 ? 0 : rightTrigger;
		stickValues[5] = rightTrigger;

		//判断触摸板点击
		if((data[9]&0x04)==0x04) {
			// Bit 0x04 of value 9 is stored as touchValues[3] rather than as a key code.
			touchValues[3] = 1;

		}else{
			touchValues[3] = 0;
		}

		// Button bits of value 9 and value 10 use the same key indices as the joystick frame's
		// values 8 and 9.
		if((data[9]&0x01)==0x01) {
			keyCodes[0] = 1 ;

		}else{
			keyCodes[0] = 0 ;
		}

		if((data[9]&0x02)==0x02) {
			keyCodes[1] = 1 ;

		}else{
			keyCodes[1] = 0 ;
		}

		if((data[9]&0x08)==0x08) {
			keyCodes[2] = 1 ;

		}else{
			keyCodes[2] = 0 ;
		}

		if((data[9]&0x10)==0x10) {
			keyCodes[3] = 1 ;

		}else{
			keyCodes[3] = 0 ;
		}

		if((data[9]&0x40)==0x40) {
			keyCodes[4] = 1 ;

		}else{
			keyCodes[4] = 0 ;
		}

		if((data[9]&0x80)==0x80) {
			keyCodes[5] = 1 ;

		}else{
			keyCodes[5] = 0 ;
		}

		if((data[10]&0x01)==0x01) {
			keyCodes[6] = 1 ;

		}else{
			keyCodes[6] = 0 ;
		}

		if((data[10]&0x02)==0x02) {
			keyCodes[7] = 1 ;

		}else{
			keyCodes[7] = 0 ;
		}

		if((data[10]&0x04)==0x04) {
			keyCodes[8] = 1 ;

		}else{
			keyCodes[8] = 0 ;
		}

		if((data[10]&0x08)==0x08) {
			keyCodes[9] = 1 ;

		}else{
			keyCodes[9] = 0 ;
		}

		if((data[10]&0x10)==0x10) {
			keyCodes[16] = 1 ;

		}else{
			keyCodes[16] = 0 ;
		}

		if((data[10]&0x20)==0x20) {
			keyCodes[14] = 1 ;

		}else{
			keyCodes[14] = 0 ;
		}

		if((data[10]&0x40)==0x40) {
			keyCodes[15] = 1 ;

		}else{
			keyCodes[15] = 0 ;
		}

		// Bit 0x80 of value 10 is stored as touchValues[0]. It is forced to 0 below when the touch
		// position is all zero.
		if((data[10]&0x80)==0x80) {
			touchValues[0] = 1 ;

		}else{
			touchValues[0] = 0 ;
		}

		// 十字方向键
		switch (data[11] & 0x0f) {
			// Same d-pad decoding as parseJoystickData, using the low nibble of value 11. Its high
			// nibble carries four more buttons.
			case 1:
				hatchange = 1;
				stickValues[6] = 0.0f;
				stickValues[7] = -1.0f;
				break;
			case 2:
				hatchange = 9;
				stickValues[6] = 1.0f;
				stickValues[7] = -1.0f;
				break;
			case 3:
				hatchange = 8;
				stickValues[6] = 1.0f;
				stickValues[7] = 0.0f;
				break;
			case 4:
				hatchange = 10;
				stickValues[6] = 1.0f;
				stickValues[7] = 1.0f;
				break;
			case 5:
				hatchange = 2;
				stickValues[6] = 0.0f;
				stickValues[7] = 1.0f;
				break;
			case 6:
				hatchange = 6;
				stickValues[6] = -1.0f;
				stickValues[7] = 1.0f;
				break;
			case 7:
				hatchange = 4;
				stickValues[6] = -1.0f;
				stickValues[7] = 0.0f;
				break;
			case 8:
				hatchange = 5;
				stickValues[6] = -1.0f;
				stickValues[7] = -1.0f;
				break;
			default:
				hatchange = 0;
				stickValues[6] = 0.0f;
				stickValues[7] = 0.0f;
				break;
		}
		if((hatchange&0x01)==0x01) {
			keyCodes[10] = 1 ;

		}else{
			keyCodes[10] = 0 ;
		}

		if((hatchange&0x02)==0x02) {
			keyCodes[11] = 1 ;

		}else{
			keyCodes[11] = 0 ;
		}

		if((hatchange&0x04)==0x04) {
			keyCodes[12] = 1 ;

		}else{
			keyCodes[12] = 0 ;
		}

		if((hatchange&0x08)==0x08) {
			keyCodes[13] = 1 ;

		}else{
			keyCodes[13] = 0 ;
		}

		// The high nibble of value 11 maps to keyCodes[29] to [32].
		if((data[11]&0x10)==0x10) {
			keyCodes[29] = 1 ;

		}else{
			keyCodes[29] = 0 ;
		}

		if((data[11]&0x20)==0x20) {
			keyCodes[30] = 1 ;

		}else{
			keyCodes[30] = 0 ;
		}

		if((data[11]&0x40)==0x40) {
			keyCodes[31] = 1 ;

		}else{
			keyCodes[31] = 0 ;
		}

		if((data[11]&0x80)==0x80) {
			keyCodes[32] = 1 ;

		}else{
			keyCodes[32] = 0 ;
		}

		// Each bit of value 12 maps to one of keyCodes[21] to [28], from 0x01 upward.
		if((data[12]&0x01)==0x01) {
			keyCodes[21] = 1 ;

		}else{
			keyCodes[21] = 0 ;
		}

		if((data[12]&0x02)==0x02) {
			keyCodes[22] = 1 ;

		}else{
			keyCodes[22] = 0 ;
		}

		if((data[12]&0x04)==0x04) {
			keyCodes[23] = 1 ;

		}else{
			keyCodes[23] = 0 ;
		}

		if((data[12]&0x08)==0x08) {
			keyCodes[24] = 1 ;

		}else{
			keyCodes[24] = 0 ;
		}

		if((data[12]&0x10)==0x10) {
			keyCodes[25] = 1 ;

		}else{
			keyCodes[25] = 0 ;
		}

		if((data[12]&0x20)==0x20) {
			keyCodes[26] = 1 ;

		}else{
			keyCodes[26] = 0 ;
		}

		if((data[12]&0x40)==0x40) {
			keyCodes[27] = 1 ;

		}else{
			keyCodes[27] = 0 ;
		}

		if((data[12]&0x80)==0x80) {
			keyCodes[28] = 1 ;

		}else{
			keyCodes[28] = 0 ;
		}

		// The low nibble of value 15 is read as buttons [33] to [36], while its high nibble is
		// part of the touch y below.
		if((data[15]&0x01)==0x01) {
			keyCodes[33] = 1 ;

		}else{
			keyCodes[33] = 0 ;
		}

		if((data[15]&0x02)==0x02) {
			keyCodes[34] = 1 ;

		}else{
			keyCodes[34] = 0 ;
		}
		if((data[15]&0x04)==0x04) {
			keyCodes[35] = 1 ;

		}else{
			keyCodes[35] = 0 ;
		}
		if((data[15]&0x08)==0x08) {
			keyCodes[36] = 1 ;

		}else{
			keyCodes[36] = 0 ;
		}

		// Set here so that KEY_TOUCH carries touchValues in the broadcast.
		hasTouchData = true;
		// Touch x is value 13 shifted left 2 plus the top two bits of value 14. For example, 0x40
		// and 0x80 give 256 + 2 = 258.
		int touchX = (data[13] << 2) + ((data[14] & 0xC0) >> 6);
		touchValues[1] = touchX;

		// Touch y is the low 6 bits of value 14 shifted left 4 plus the top nibble of value 15.
		// For example, 0x10 and 0x00 give 256.
		int touchY = ((data[14] & 0x3f) << 4) + ((data[15] & 0xf0) >> 4);
		touchValues[2] = touchY;
		// A non-zero touch position overrides the right-stick values read above. For example,
		// x=384 gives (384-256)/256 = 0.5. A position of 0,0 leaves the stick values alone and
		// clears the click.
		if (touchX !=0x0 || touchY!= 0x0) {
			stickValues[2] = normalizeAxis256(touchX);
			stickValues[3] = normalizeAxis256(touchY);
		} else {
			touchValues[0] = 0;
		}

		LogUtil.o("touch数据 x:" + touchValues[1] + ",y:" + touchValues[2]);
		LogUtil.o("touch数据->右摇杆 x:" + stickValues[2] + ",y:" + stickValues[3]);

	}

	/**
	 * Scales around 256, so 0 gives -1, 256 gives 0 and 384 gives 0.5. Anything from 507 up clamps
	 * to 1, and results within ±0.02 of centre snap to 0.
	 */
	private float normalizeAxis256(float value) {
		float stick = ((value - 256f) / 256f);
		stick = stick < -0.98 ? -1 : stick;
		stick = stick > 0.98 ? 1 : stick;
		// Dead zone: for example, 260 gives 0.0156, which becomes 0.
		stick = ((-0.02 < stick) && (stick < 0.02)) ? 0 : stick;
		return stick;
	}

	/**
	 * Maps a 0..255 value to -1..1: 0 gives -1, 64 gives -0.5 and 128 gives 0. 255 gives 0.992,
	 * which clamps to 1, and 130 gives 0.0156, which falls in the dead zone and becomes 0.
	 */
	private float normalizeAxis128(int value) {
		float stick = ((value - 128f) / 128f);
		stick = stick < -0.98 ? -1 : stick;
		stick = stick > 0.98 ? 1 : stick;
		stick = ((-0.02 < stick) && (stick < 0.02)) ? 0 : stick;
		return stick;
	}

	/**
	 * Maps a 10-bit 0..1023 value to -1..1: 0 gives -1, 768 gives 0.5 and 1023 gives 0.998, which
	 * clamps to 1. Values within about ±10 of 512 become 0.
	 */
	private float normalizeAxis512(int value) {
		float stick = ((value - 512f) / 512f);
		stick = stick < -0.98 ? -1 : stick;
		stick = stick > 0.98 ? 1 : stick;
		stick = ((-0.02 < stick) && (stick < 0.02)) ? 0 : stick;
		return stick;
	}

}
