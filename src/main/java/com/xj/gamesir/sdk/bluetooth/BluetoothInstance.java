/*
 * Keeps one shared Bluetooth gamepad session. It scans for supported controllers over BLE and
 * merges them with devices already linked over BLE, HID or USB into one list for a scan listener.
 * It connects through a bound BLE service, a Serial Port Profile connector, the HID utility or the
 * USB instance. State lives in the singleton's fields and a static adapter: the last context, the
 * found-device list, the active scan callbacks and timer, the MAC marked for BLE, and the service
 * reference filled in when binding completes. A BLE connect stores the target address first, then
 * either calls the bound service or binds it, and onServiceConnected then performs the connect.
 * Several helpers use the stored context, so a call that stores one (scanGamePad, connectToBle,
 * autoConnectToBLE, disConnectBLE) must come first.
 */
package com.xj.gamesir.sdk.bluetooth;

import static com.xj.gamesir.sdk.bluetooth.GamesirUtil.LOGTAG;
import static com.xj.gamesir.sdk.bluetooth.GamesirUtil.checkHidDeviceName;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;

import com.xj.gamesir.sdk.Constants;
import com.xj.gamesir.sdk.FoundDevice;
import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.IScanDeviceListener;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.StateEvent;
import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;
import com.xj.gamesir.sdk.usb.USBInstance;
import com.xj.gamesir.sdk.usb.UsbHidDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothInstance {
    /**
     * Return codes of startDiscoveryInternal, passed on by startDiscovery and forceDiscovery.
     */
    public static final int DISCOVERY_ADAPTER_NULL = 0;
    public static final int DISCOVERY_ALREADY_ONGOING = 1;
    public static final int DISCOVERY_STARTED = 2;
    public static final int DISCOVERY_RESTARTED = 3;
    private static final long timeoutMillis = 1000 * 10;
    /**
     * Looked up once at class load and may be null on hardware without Bluetooth; ensureAdapter
     * retries the lookup, and isOn and startDiscoveryInternal test for null explicitly.
     */
    private static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private static BluetoothInstance instance;
    /**
     * Read only in the constructor, so it must be set before the first getInstance call to have
     * any effect.
     */
    public static boolean forceOpenBluetooth = false;
    private boolean keepBluetoothOn = false;
    private FoundDevice foundDevice;
    /**
     * Keys are MAC strings and values a "1" marker; only key presence matters, as isConnected
     * shows.
     */
    private HashMap<String, String> connectedDeviceMap = new HashMap<String, String>();
    /**
     * True from the start of an LE scan until the timer or an explicit stop ends it; scanGamePad
     * uses it to decide whether a running scan must be stopped first.
     */
    private boolean scanning;
    private Timer scanTimer;
    private GamesirBTConnector btConnector;
    private Context context;
    private IGameSirEventListener eventListener;

    /**
     * Target of the BLE service connect; it must be set before binding, because onServiceConnected
     * reads it when the service arrives.
     */
    private String deviceAddress;
    private boolean bleServiceConnected = false;
    private BluetoothBLeService mBluetoothLeService;
    /**
     * Binding completes later on a callback, so a connect requested while mBluetoothLeService is
     * null is carried out here, using whatever deviceAddress holds at that moment.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtil.d(LOGTAG, "autoConnectToBLE  --- onServiceConnected");
            LogUtil.o("onServiceConnected");
            mBluetoothLeService = ((BluetoothBLeService.LocalBinder) service).getService();

            if (!mBluetoothLeService.initialize()) {
                LogUtil.o("mBluetoothLeService.initialize()  fail..");
            }
            LogUtil.o("onServiceConnected  2");

            mBluetoothLeService.connect(deviceAddress);
            bleServiceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the next connect request bind again.
            mBluetoothLeService = null;
            bleServiceConnected = false;
        }
    };
    private BluetoothDevice deviceTarget;
    /**
     * Callback of the scanGamePad scan; kept so the timer and later calls can stop that same
     * object, since stopLeScan is given the callback to stop.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Callback of the last scanLeDevice(enable=true) call, kept so scanLeDevice(enable=false) can
     * stop it.
     */
    private BluetoothAdapter.LeScanCallback leDeviceCallback;
    private boolean connSpp = false;

    private IScanDeviceListener scanListener;
    /**
     * List handed to the scan listener; rebuilt on each forced scan, with Bluetooth entries merged
     * by MAC in addOrUpdateFoundDevice.
     */
    private ArrayList<FoundDevice> foundDevices = new ArrayList<>();
    /**
     * MAC the caller marked as its BLE link; a connected BLE device is listed only when its
     * address equals this string exactly, case included.
     */
    private String bleConnectMac;

    private BluetoothInstance() {
        if (forceOpenBluetooth) {
            ensureBluetoothOn();
        }
    }

    public void setGamesirEventListener(IGameSirEventListener listener) {
        this.eventListener = listener;
    }

    public boolean isConnSPP() {
        return connSpp;
    }

    public void setConnSPP(boolean isSpp) {
        this.connSpp = isSpp;
    }

    /**
     * Creates the shared instance on the first call; later calls return the same object, so its
     * fields persist across all callers.
     */
    public static BluetoothInstance getInstance() {
        if (instance == null) {
            instance = new BluetoothInstance();
        }
        return instance;
    }

    private boolean ensureBluetoothOn() {
        if (!isOn()) {
            return initBluetooth();
        }
        return true;
    }

    private String getAdapterName() {
        return bluetoothAdapter.getName();
    }

    private void setAdapterName(String name) {
        bluetoothAdapter.setName(name);
    }

    private String getAdapterAddress() {
        return bluetoothAdapter.getAddress();
    }

    /**
     * Besides answering, sends state 14 to the event listener whenever the adapter is missing or
     * disabled, so callers such as scanGamePad and ensureBluetoothOn also emit it on their false
     * path.
     */
    public boolean isOn() {
        boolean result = bluetoothAdapter != null && bluetoothAdapter.isEnabled();

        if (!result) {
            StateEvent event = new StateEvent();
            event.setState(14);
            if (eventListener != null) {
                eventListener.onGamesirStateEvent(event);
            }
        }

        return result;
    }

    private boolean isDiscovering() {
        return bluetoothAdapter.isDiscovering();
    }

    /**
     * Retries the default-adapter lookup only when the cached one is null, then reports whether
     * one exists.
     */
    private boolean ensureAdapter() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        return bluetoothAdapter != null;
    }

    private Set<BluetoothDevice> getBondedDevices() {
        return bluetoothAdapter.getBondedDevices();
    }

    private BluetoothDevice getRemoteDeviceByAddress(String address) {
        return bluetoothAdapter.getRemoteDevice(address);
    }

    /**
     * When Bluetooth is off this returns enable(), where true means turning on has begun, not
     * finished; already on gives true, no adapter gives false.
     */
    public boolean initBluetooth() {
        if (!ensureAdapter()) {
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return bluetoothAdapter.enable();
        }
        return true;
    }

    public void connectToBle(final Context context, FoundDevice device) {
        LogUtil.d(LOGTAG, "BluetoothInstance -->connectToBle() id = " + Thread.currentThread().getId());

        // A GCM link that is already up is disconnected before the new one is started.
        if (InputInterceptor.gamesirGCMConnected) {
            disConnectBLE(context);
        }

        // Bluetooth entries go through the BLE service; USB HID entries from the same list go to
        // the USB instance below.
        if (device.getDevice() instanceof BluetoothDevice) {
            try {
                // Without BLE support the listener, if set, receives state 13 and the connect is
                // abandoned.
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Log.e("sdk", "该设备不支持GCM, no support");
                    StateEvent event = new StateEvent();
                    event.setState(13);
                    if (eventListener != null) {
                        eventListener.onGamesirStateEvent(event);
                    }
                    return;
                }
            } catch (Exception e) {
                LogUtil.e(LOGTAG, "connectToBle  --- START exception " + e.getMessage());

            }
            // Stored because the bind below and later helpers use the field, not the parameter.
            this.context = context;


            // Entries whose RSSI is still 0, such as rows added by addConnectedDevicesFirst, take
            // the name-based path, which may rewrite the address before connecting.
            if(device.getDeviceRssi() == 0){
                connectBleDeviceByName((BluetoothDevice) device.getDevice());
                return;
            }

            deviceAddress = device.getDeviceMac();

            // With no service yet, binding starts here and the connect happens in
            // onServiceConnected, using the deviceAddress set just above.
            if (mBluetoothLeService == null) {
                Intent gattServiceIntent = new Intent(this.context, BluetoothBLeService.class);
                this.context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else if (deviceAddress != null) {
                LogUtil.d(LOGTAG, "call connect " +
                        device.getDeviceName() + " " + device.getDeviceMac());
                mBluetoothLeService.connect(deviceAddress);
            }

        } else if (device.getDevice() instanceof UsbHidDevice) {
            USBInstance.getInstance().autoConnectToUSB(context, (UsbHidDevice) device.getDevice());
        }
    }


    public void connectToSpp(Context context, FoundDevice device) {
        LogUtil.d(LOGTAG, "BluetoothInstance -->connectToSpp() id = " + Thread.currentThread().getId());

        if (device.getDevice() instanceof BluetoothDevice) {
            // The standard Serial Port Profile UUID; the connector is also registered as the
            // shared one, so forceDiscovery can stop its retries.
            String sppUUID = "00001101-0000-1000-8000-00805f9b34fb";
            GamesirBTConnector connector = new GamesirBTConnector(device, sppUUID, context);
            getInstance().setBTConnector(connector);
            connector.execute();
        }
    }


    /**
     * Unpairs every HID-connected device whose name passes checkHidDeviceName; other devices are
     * left alone.
     */
    public void disConnectHID(final Context context) {
        //Disconnect HID
        final HidConnectUtil hidConnectUtil = new HidConnectUtil(context.getApplicationContext());
        hidConnectUtil.getHidConnectList(new HidConnectUtil.GetHidConnectListListener() {
            @Override
            public void getSuccess(ArrayList<BluetoothDevice> connectedDeviceList) {
                for (BluetoothDevice bluetoothDevice : connectedDeviceList) {
                    if (checkHidDeviceName(bluetoothDevice.getName())) {
                        hidConnectUtil.unpairDevice(bluetoothDevice);
                    }
                }
            }
        });
    }

    /**
     * Only Bluetooth entries are handled; any other device type is ignored.
     */
    public void connectToHid(Context context, FoundDevice device) {
        if (device.getDevice() instanceof BluetoothDevice) {
            HidConnectUtil hidConnectUtil = new HidConnectUtil(context.getApplicationContext());
            hidConnectUtil.connect((BluetoothDevice) device.getDevice());
        }
    }


    /**
     * Marks the session as SPP, then hands each matching paired device that is not in
     * connectedDeviceMap to the service.
     */
    public void autoConnectToSPP(Context context) {

        setConnSPP(true);
        LogUtil.d(LOGTAG, "1--> connectToSPPFromPairedDevices");
        Set<BluetoothDevice> pairedDevices = getBondedDevices();
        if (pairedDevices.size() > 0) {
            LogUtil.d(LOGTAG, "pairedDevices.size() = " + pairedDevices.size());

            boolean getGamesirDev = false;
            for (BluetoothDevice bluetoothDevice : pairedDevices) {
                if (checkHidDeviceName(bluetoothDevice.getName())) {
                    FoundDevice foundDevice = new FoundDevice(bluetoothDevice.getName(), bluetoothDevice, 0);
                    if (!isConnected(bluetoothDevice.getAddress())) {
                        LogUtil.d(LOGTAG, "2--> connectToSPPFromPairedDevices--> startServiceConnectToSPP");
                        startServiceConnectToSPP(context, foundDevice);
                        getGamesirDev = true;
                    } else {
                        LogUtil.e(LOGTAG, bluetoothDevice.getAddress() + "  has connected");
                    }
                }
            }

            // Discovery runs only when no device was handed to the service; matching devices
            // already in connectedDeviceMap do not count, so discovery still runs if all of them
            // are connected.
            if (!getGamesirDev) {
                forceDiscovery();
            }
        } else {
            LogUtil.d(LOGTAG, "pairedDevices.size()< =0----forceDiscovery");
            forceDiscovery();
        }
    }

    private BluetoothDevice getTargetDevice() {
        return deviceTarget;
    }

    /**
     * Scans for the first supported BLE device and connects to it. The scan ends after
     * InputInterceptor.scanTime ms, and with enable false the last scan is stopped and the
     * listener refreshed.
     */
    public void scanLeDevice(final Context context, final boolean enable) {
        LogUtil.o("scanLeDevice: 0");

        LogUtil.o("scanLeDevice: 1");

        LogUtil.e(LOGTAG, "sdk > 23");
        final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                LogUtil.o("onLeScan: " + device.getName() + ",mac  " + getAdapterAddress());
                LogUtil.d(LOGTAG, "find device " + device.getName() + " " +
                        device.getAddress());

                // Entries with no address or an unsupported name are skipped; the first supported
                // hit stops this scan, so one scan connects to at most one device.
                if (TextUtils.isEmpty(device.getAddress()) || !GamesirUtil.isDeviceSupport(device.getName())) {
                    return;
                }
                bluetoothAdapter.stopLeScan(this);
                deviceAddress = device.getAddress();

                LogUtil.o("get  mDeviceAddress = " + device.getName() + " " + device.getAddress());
                // The bind uses the instance context field, not this method's parameter.
                if (mBluetoothLeService == null) {
                    Intent gattServiceIntent = new Intent(BluetoothInstance.this.context, BluetoothBLeService.class);
                    BluetoothInstance.this.context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

                } else {
                    deviceTarget = device;
                    if (deviceAddress != null) {
                        LogUtil.d(LOGTAG, "call connect " +
                                device.getName() + " " + device.getAddress());
                        LogUtil.o("call connect " +
                                device.getName() + " " + device.getAddress());
                        mBluetoothLeService.connect(deviceAddress);
                    }
                }
            }
        };
        if (enable) {
            // The scan length comes from InputInterceptor.scanTime; this local hides the
            // ten-second field of the same name.
            final long timeoutMillis = InputInterceptor.scanTime;
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        scanning = false;
                        LogUtil.d(LOGTAG, "autoConnectToBLE --- stopLeScan");
                        bluetoothAdapter.stopLeScan(callback);
                        Intent intent = new Intent("ACTION_BLE_SCAN_STOP");
                        context.sendBroadcast(intent);
                    } catch (Exception e) {
                        LogUtil.e(LOGTAG, "autoConnectToBLE  --- stopLeScan, " + e.toString());
                    }
                }
            };

            // After scanTime ms the task stops this callback and broadcasts ACTION_BLE_SCAN_STOP,
            // matching the START broadcast sent below.
            timer.schedule(task, timeoutMillis);
            scanning = true;
            LogUtil.d(LOGTAG, "autoConnectToBLE  --- startLeScan");
            leDeviceCallback = callback;
            bluetoothAdapter.startLeScan(callback);
            context.sendBroadcast(new Intent("ACTION_BLE_SCAN_START"));
        } else {

            scanning = false;
            // Stops the callback that the last enable=true call started.
            bluetoothAdapter.stopLeScan(leDeviceCallback);


            //      回调前提条件：回调发生在主线程
            Handler handler = new Handler(context.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyScanListener();
                    } catch (Exception e) {

                    }
                }
            }, 0);
        }
    }


    /**
     * Matches existing Bluetooth entries by MAC, ignoring case. On a match the RSSI is replaced
     * and the status bits ORed in: an entry at 1 (HID) updated with 2 (BLE) becomes 3. A USB
     * device never matches, so each call with one appends a new row.
     */
    private void addOrUpdateFoundDevice(Object dev, int rssi, int status) {
        boolean haveDevice = false;
        for (int i = 0; i < foundDevices.size(); i++) {
            FoundDevice found = foundDevices.get(i);
            if (dev instanceof BluetoothDevice && found.getDevice() instanceof BluetoothDevice) {
                if (((BluetoothDevice) found.getDevice()).getAddress().equalsIgnoreCase(((BluetoothDevice) dev).getAddress())) {
                    found.setDeviceRssi(rssi);
                    found.setConnectStatus(found.getConnectStatus() | status);
                    haveDevice = true;
                    break;
                }
            }
        }

        if (!haveDevice) {
            foundDevices.add(new FoundDevice(dev, rssi, status));
        }
    }

    private void clearFoundDevices() {
        foundDevices.clear();
    }

    /**
     * Seeds the freshly cleared list with devices already linked: the BLE device equal to
     * bleConnectMac with status 2, HID-connected devices with 1 and USB HID devices with 8. The
     * listener is notified after each source that adds entries.
     */
    private void addConnectedDevicesFirst() {
        //Ble
        if (mBluetoothLeService != null) {
            List<BluetoothDevice> connectedList = mBluetoothLeService.getConnectedBleDeviceList();
            if(connectedList == null){
                LogUtil.o("addConnectedDevFirst:  connectedBleDeviceList ==null ");
            }else {
                LogUtil.o("addConnectedDevFirst size:" + connectedList.size());
                for (BluetoothDevice dev : connectedList) {
                    LogUtil.o("addConnectedDevFirst: " + dev.getName() + ", mac:" + dev.getAddress());
                    if (dev.getAddress().equals(bleConnectMac)) {
                        // Added directly rather than merged, because the list was just cleared
                        // before this method runs.
                        foundDevices.add(new FoundDevice(dev, 0, 2));
                    }
                }
                notifyScanListener();
            }
        }


        // Uses the stored context, so scanGamePad must have stored one before this runs.
        final HidConnectUtil hidConnectUtil = new HidConnectUtil(context);
        hidConnectUtil.getHidConnectList(new HidConnectUtil.GetHidConnectListListener() {
            @Override
            public void getSuccess(ArrayList<BluetoothDevice> connectedDeviceList) {
                if(connectedDeviceList == null || connectedDeviceList.size()<1){
                    return;
                }
                for (BluetoothDevice bluetoothDevice : connectedDeviceList) {
                    LogUtil.o("addConnectedDevFirst hid connect device :" + bluetoothDevice.getAddress() + bluetoothDevice.getName());
                    addOrUpdateFoundDevice(bluetoothDevice, 0, 1);
                }
                notifyScanListener();
            }
        });

        ArrayList<UsbHidDevice> usbConnectedList = HidConnectUtil.getUsbHidDevices(context);
        if (usbConnectedList.size() > 0) {
            for (UsbHidDevice usbHidDevice : usbConnectedList) {
                LogUtil.o("addConnectedDevFirst usb connect device :" + usbHidDevice.getUsbDevice().getDeviceName());

                addOrUpdateFoundDevice(usbHidDevice, 0, 8);
            }
            notifyScanListener();
        }
    }

    /**
     * Before each callback it re-merges the connected BLE device matching bleConnectMac with
     * status 2, so it appears even when connected after the scan began. The listener then receives
     * the foundDevices list itself, not a copy.
     */
    private void notifyScanListener() {
        if (mBluetoothLeService != null) {
            List<BluetoothDevice> connectedBleDeviceList = mBluetoothLeService.getConnectedBleDeviceList();
            for (int i = 0; connectedBleDeviceList != null && i < connectedBleDeviceList.size(); i++) {
                if (connectedBleDeviceList.get(i).getAddress().equals(bleConnectMac)) {
                    addOrUpdateFoundDevice(connectedBleDeviceList.get(i), 0, 2);
                }
            }

        }

        if (scanListener != null) {
            scanListener.scanCallback(foundDevices);
        }
    }

    /**
     * Short form that always forces a fresh scan.
     */
    public void scanGamePad(Context context, IScanDeviceListener listener) {
        scanGamePad(context, listener, true);
    }

    /**
     * Finds the first known model prefix in the name and replaces it with a numeric code;
     * "MGV2100_ABC" gives "11101704ABC". A later matching prefix overrides an earlier one. Without
     * a match the result is "". "MIGU-M1_ABC" gives "11101302ABC".
     */
    public String getGamepadImei() {
        String imei = "";
        // While BLE is up the name comes from the BLE service; otherwise the physical input
        // devices are searched.
        if (InputInterceptor.gamesirBLEConnected) {
            //蓝牙连接时获取当前设备名称
            String devName =  BluetoothBLeService.getGamesirName();
            if (devName != null) {
                devName = devName.trim();
                if (devName.contains("MIGU-M1_")) {
                    imei = devName.substring(devName.indexOf("MIGU-M1_"));
                    imei = imei.replace("MIGU-M1_", "11101302");
                }
                if (devName.contains("MGV2100_")) {
                    imei = devName.substring(devName.indexOf("MGV2100_"));
                    imei = imei.replace("MGV2100_", "11101704");
                }
                if (devName.contains("MGV2110_")) {
                    imei = devName.substring(devName.indexOf("MGV2110_"));
                    imei = imei.replace("MGV2110_", "11101705");
                }
            }
        } else {
            // Each non-virtual input device is checked in id order, and a later match overwrites
            // the earlier result, so with two matching pads the last one wins.
            int[] ids = InputDevice.getDeviceIds();
            for (int i = 0; i < ids.length; i++) {
                InputDevice dev = InputDevice.getDevice(ids[i]);

                if (dev != null && dev.isVirtual() == false) {
                    dev.getDescriptor();
                    String inputName = dev.getName();
                    //获取当前设备名称 USB,!BLE的时候
                    if ((inputName != null)) {
                        inputName = inputName.trim();
                        if (inputName.contains("MIGU-M1_")) {
                            imei = inputName.substring(inputName.indexOf("MIGU-M1_"));
                            imei = imei.replace("MIGU-M1_", "11101302");
                        }
                        if (inputName.contains("MGV2100_")) {
                            imei = inputName.substring(inputName.indexOf("MGV2100_"));
                            imei = imei.replace("MGV2100_", "11101704");
                        }
                        if (inputName.contains("MGV2110_")) {
                            imei = inputName.substring(inputName.indexOf("MGV2110_"));
                            imei = imei.replace("MGV2110_", "11101705");
                        }
                    }
                }
            }
        }

        return imei;
    }

    /**
     * With force true it stops any running scan, rebuilds the list from linked devices and runs a
     * new LE scan for InputInterceptor.scanTime ms. Each supported hit updates the list and
     * notifies the listener. With force false it only stops a running scan. Context and listener
     * are stored before the Bluetooth check, so they change even when the call returns early.
     */
    public void scanGamePad(final Context context, IScanDeviceListener listener, final boolean force) {
        this.context = context;
        this.scanListener = listener;

        if (!isOn()) {
            return;
        }

        LogUtil.e(LOGTAG, "sdk > 23");


        if (force) {
            // The old callback must be stopped before mLeScanCallback is replaced, or its
            // reference would be lost and that scan could not be stopped.
            if (scanning && mLeScanCallback != null) {
                scanning = false;
                bluetoothAdapter.stopLeScan(mLeScanCallback);
                try {
                    scanning = false;
                    LogUtil.d(LOGTAG, "connectToBLE --- stopLeScan");
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                } catch (Exception e) {
                    LogUtil.e(LOGTAG, "connectToBLE  --- stopLeScan, " + e.toString());
                }
            }

            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    LogUtil.o("onLeScan2:"+device.getAddress()+",name:"+device.getName());
                    LogUtil.d(LOGTAG, "scanLeDevice2 find device " + device.getName() + " " + device.getAddress() + ", rssi:" + rssi);

                    if (TextUtils.isEmpty(device.getAddress()) || !GamesirUtil.isDeviceSupport(device.getName()) || device.getAddress() == null) {
                        return;
                    }
                    // Scan hits carry status 0, so an entry already marked as connected keeps its
                    // bits and only gets a fresh RSSI.
                    addOrUpdateFoundDevice(device, rssi, 0);

                    notifyScanListener();

                }
            };

            // Clearing before seeding keeps already-linked devices at the front of the list the
            // listener sees.
            clearFoundDevices();
            addConnectedDevicesFirst();


            final long timeoutMillis = InputInterceptor.scanTime;
            // A newer forced scan cancels the earlier scan's timer, so it cannot stop the newer
            // scan early, and only one timer thread is kept.
            if (scanTimer != null) {
                scanTimer.cancel();
            }
            scanTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        scanning = false;
                        LogUtil.d(LOGTAG, "Scan finish --- stopLeScan");
                        bluetoothAdapter.stopLeScan(mLeScanCallback);
                        Intent intent = new Intent("ACTION_BLE_SCAN_STOP");
                        context.sendBroadcast(intent);
                    } catch (Exception e) {
                        LogUtil.e(LOGTAG, "Scan finish  --- stopLeScan, " + e.toString());
                    }
                }
            };

            scanTimer.schedule(task, timeoutMillis);
            scanning = true;

            bluetoothAdapter.startLeScan(mLeScanCallback);
            context.sendBroadcast(new Intent("ACTION_BLE_SCAN_START"));
        } else {


            if (scanning) {
                scanning = false;
                bluetoothAdapter.stopLeScan(mLeScanCallback);
                try {
                    scanning = false;
                    LogUtil.d(LOGTAG, "connectToBLE --- stopLeScan");
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                } catch (Exception e) {
                    LogUtil.e(LOGTAG, "connectToBLE  --- stopLeScan, " + e.toString());
                }
            }
        }
    }

    /**
     * Reads two hex digits every three characters: "01:02:0A:10:20:FF" gives 1, 2, 10, 16, 32 and
     * -1, since FF cast to byte is -1; pairs past the sixth are ignored.
     */
    private byte[] macToBytes(String macStr) {
        byte[] bytes = new byte[6];
        int length = macStr.length();
        int index = 0;
        for (int i = 0; i < length; ) {
            if (index < 6) {
                bytes[index] = (byte) Integer.parseInt(macStr.substring(i, i + 1) + macStr.substring(i + 1, i + 2), 16);
            }
            index++;
            i += 3;
        }
        return bytes;
    }


    /**
     * The first non-empty callback connects to entry 0, which may be a device seeded by
     * addConnectedDevicesFirst rather than a scan hit. The scan is then stopped with a null
     * listener, so no further results reach this callback.
     */
    public void autoConnectToBLE(Context context) {
        this.context = context;
        if (InputInterceptor.gamesirGCMConnected) {
            disConnectBLE(context);
        }
        // try to connect to gamesir over usb
        if (!USBInstance.getInstance().autoConnectToUSB(context)) {
            // if not successfully connected gamesir by usb, then scan to find gamesir
            scanGamePad(this.context, new IScanDeviceListener() {
                @Override
                public void scanCallback(ArrayList<FoundDevice> result) {
                    if (result != null && result.size() > 0) {
                        FoundDevice device = result.get(0);

                        connectToBle(BluetoothInstance.this.context, device);
                        scanGamePad(BluetoothInstance.this.context, null, false);
                    }
                }
            });
        }

    }


    /**
     * Names containing g2, g3, g4 or t1 in any case take the address rewrite, except names ending
     * in t1d: "Pad-G3" is rewritten, "Pad-T1d" is not.
     */
    private void connectBleDeviceByName(BluetoothDevice bledevice) {
        String name = bledevice.getName();
        if (!name.toLowerCase().endsWith("t1d") && (name.toLowerCase().contains("g2") ||
                name.toLowerCase().contains("g3") ||
                name.toLowerCase().contains("g4") ||
                name.toLowerCase().contains("t1"))) {
           connectBleDevice(bledevice,true);
        } else {
            connectBleDevice(bledevice,false);
        }
    }

    /**
     * Sets deviceAddress before any binding, so onServiceConnected connects to it; with is86 the
     * address first passes through change86.
     */
    private void connectBleDevice(BluetoothDevice bledevice,boolean is86) {
        if (is86) {
            deviceAddress = change86(bledevice.getAddress());
        }else{
            deviceAddress = bledevice.getAddress();
        }
        LogUtil.o("get  mDeviceAddress = " + bledevice.getName() + " " + bledevice.getAddress());
        if (mBluetoothLeService == null) {
            Intent gattServiceIntent = new Intent(context, BluetoothBLeService.class);
            context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            deviceTarget = bledevice;
            if (deviceAddress != null) {
                LogUtil.d(LOGTAG, "call connect " +
                        bledevice.getName() + " " + bledevice.getAddress());
                LogUtil.o("call connect " +
                        bledevice.getName() + " " + bledevice.getAddress());
                mBluetoothLeService.connect(deviceAddress);
            }
        }
    }

    /**
     * Replaces the first two characters with "86": "AB:CD:EF:01:23:45" becomes
     * "86:CD:EF:01:23:45"; the address needs at least two characters.
     */
    public String change86(String address) {
        return "86" + address.substring(2,address.length());
    }

    /**
     * Only one path runs: a flagged USB GCM link is closed, and the BLE service is disconnected
     * only when that flag is false.
     */
    public void disConnectBLE(Context context) {
        this.context = context;
        // Disconnect GCM USB
        if (InputInterceptor.gamesirUSBGCMConnected) {
            USBInstance.getInstance().disConnectUSB(BluetoothInstance.this.context);
        }
        // Disconnect GCM BLE
        else if (mBluetoothLeService != null) {
            LogUtil.d(LOGTAG, "----disBleConnect  ");
            mBluetoothLeService.disconnect();

        }
    }

    /**
     * Forwards to the BLE service; before the service is bound the call does nothing, which also
     * applies to Vibrate.
     */
    public void Alert(final int value){
        if (mBluetoothLeService != null) {
            mBluetoothLeService.Alert(value);
        }
    }

    /**
     * Unlike autoConnectToSPP, discovery is always forced after trying every matching paired
     * device, whether or not one was found.
     */
    public void autoConnectToHID(Context context) {

        setConnSPP(false);
        LogUtil.d(LOGTAG, "connectToHIDFromPairedDevices  --- START");
        Set<BluetoothDevice> pairedDevices = getBondedDevices();
        if (pairedDevices.size() > 0) {
            LogUtil.d(LOGTAG, "pairedDevices.size() = " + pairedDevices.size());

            for (BluetoothDevice bluetoothDevice : pairedDevices) {
                if (GamesirUtil.checkHidDeviceName(bluetoothDevice.getName())) {
                    FoundDevice foundDevice = new FoundDevice(bluetoothDevice.getName(), bluetoothDevice, 0);
                    LogUtil.d(LOGTAG, "connectToHIDFromPairedDevices-->connectToHID");
                    connectToHid(context, foundDevice);
                }
            }

            forceDiscovery();
        } else {
            LogUtil.d(LOGTAG, "pairedDevices.size()< =0----forceDiscovery");

            forceDiscovery();
        }
    }

    /**
     * Passes the device to GamesirService as the SPP_DEVICE extra and leaves the connect to that
     * service.
     */
    public void startServiceConnectToSPP(Context context, FoundDevice device) {
        Intent intent = new Intent(context, GamesirService.class);
        intent.putExtra("SPP_DEVICE", device);
        context.startService(intent);
    }

    public void disConnectSPP(Context context) {
        LogUtil.d(LOGTAG, "dis--> 1 --> disConnectSPP");
        Intent intent = new Intent(context, GamesirService.class);
        context.stopService(intent);
    }

    /**
     * Returns ADAPTER_NULL with no adapter, ALREADY_ONGOING when a discovery runs and restart is
     * off, RESTARTED after cancelling a running one, and STARTED otherwise; the result of
     * startDiscovery itself is not checked.
     */
    private int startDiscoveryInternal(boolean restartIfOngoing) {
        if (bluetoothAdapter == null) {
            return DISCOVERY_ADAPTER_NULL;
        }

        int ret = DISCOVERY_STARTED;
        boolean isDiscovering = bluetoothAdapter.isDiscovering();
        if (isDiscovering) {
            if (restartIfOngoing) {
                bluetoothAdapter.cancelDiscovery();
                ret = DISCOVERY_RESTARTED;
            } else {
                return DISCOVERY_ALREADY_ONGOING;
            }
        }

        bluetoothAdapter.startDiscovery();
        return ret;
    }

    public int startDiscovery() {
        return startDiscoveryInternal(false);
    }

    public boolean stopDiscovery() {
        ensureAdapter();
        return bluetoothAdapter.cancelDiscovery();
    }

    /**
     * Stops any retrying SPP connector, then restarts discovery even if one is already running.
     */
    public int forceDiscovery() {
        if (getBTConnector() != null) {
            getBTConnector().stopRetryConnect();
        }

        return startDiscoveryInternal(true);
    }


    /**
     * In graceful mode, with keepBluetoothOn set and the adapter already off, Bluetooth is turned
     * back on and false is returned. Otherwise discovery is cancelled first in the forced mode and
     * the result of disable() is returned.
     */
    private boolean disableBluetooth(boolean graceful) {
        if (bluetoothAdapter == null) {
            return true;
        }

        if (graceful) {
            if (keepBluetoothOn && !bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
                return false;
            }
        } else {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        }
        return bluetoothAdapter.disable();
    }

    public boolean turnOffBluetooth() {
        return disableBluetooth(false);
    }

    public boolean turnOffBluetoothGracefully() {
        return disableBluetooth(true);
    }

    public FoundDevice getFoundDevice() {
        return foundDevice;
    }

    public void setFoundDevice(FoundDevice device) {
        this.foundDevice = device;
    }

    /**
     * A MAC that is already present is ignored, so repeated reports keep one entry.
     */
    public void putDeviceToConnectedDevice(String mac) {
        LogUtil.d(LOGTAG, "4--> putDeviceToConnectedDevice put macAddress " + mac);
        if (connectedDeviceMap.get(mac) == null) {
            connectedDeviceMap.put(mac, "1");

            LogUtil.d(LOGTAG, "4--> putDeviceToConnectedDevice put macAddress " + mac + " ok");

        }
    }


    /**
     * The gamepad index is released even when the MAC was not recorded.
     */
    public void removeDeviceFromConnectedDevice(String mac, int index) {
        LogUtil.d(LOGTAG, "dis--> 4 --> removeDeviceFromConnectedDevice  mac = " + mac + "  hashCode = " + index);

        if (connectedDeviceMap.get(mac) != null) {
            LogUtil.d(LOGTAG, "dis--> 4 --> removeDeviceFromConnectedDevice  mac = " + mac + "  hashCode = " + index + " OK");

            connectedDeviceMap.remove(mac);
        }
        GamesirIndex.removeGamapadIndex(index);
    }

    public boolean isConnected(String mac) {
        return connectedDeviceMap.get(mac) != null;
    }

    public void setBTConnector(GamesirBTConnector connector) {
        this.btConnector = connector;
    }

    public GamesirBTConnector getBTConnector() {
        return btConnector;
    }

    public void writeLEDON() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.writeData(Constants.CMD_LED_ON);
        }
    }

    public void writeLEDOFF() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.writeData(Constants.CMD_LED_OFF);
        }
    }

    /**
     * Each argument is clamped to one byte and packed as l, r, time from high to low byte: l=300,
     * r=-5, time=100 gives 255<<16 | 0<<8 | 100 = 16711780.
     */
    public void Vibrate(int l, int r, int time) {
        Log.e("hys", "Vibrate l:" + l + ",r" + r + ",time:" + time);
        l = clampByte(l);
        r = clampByte(r);
        time = clampByte(time);

        int value = (l << 16) | (r << 8) | (time);
        Log.e("hys ", "value " + value);
        Alert(value);
    }


    /**
     * Only command 1 (the LED) is handled; other values do nothing.
     */
    public void ControlLED(int cmd, boolean on) {
        Log.e("hys", "ControlLED type:" + cmd + ", on :" + on);

        if (cmd == 1) {
            if (on) {
                writeLEDON();
            } else {
                writeLEDOFF();
            }
        }

    }

    /**
     * Posts a listener refresh to the main thread so the newly marked BLE device appears with
     * status 2; it needs a stored context, because the Handler is built from its main looper.
     */
    public void setBleConnectMac(String mac) {
        this.bleConnectMac = mac;
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    notifyScanListener();
                } catch (Exception e) {

                }
            }
        }, 0);
    }

    /**
     * Limits the value to 0..255 so each Vibrate field fits one byte of the packed value: -5 gives
     * 0 and 300 gives 255.
     */
    private int clampByte(int value) {
        if (value < 0) {
            value = 0;
        }

        if (value > 255) {
            value = 255;
        }

        return value;
    }
}
