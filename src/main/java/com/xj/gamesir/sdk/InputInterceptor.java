/*
 * Sits between a host app's input dispatch and an IGameSirEventListener, and handles the SDK's
 * Bluetooth state callbacks. The host passes KeyEvents and MotionEvents to dispatchKeyEvent and
 * dispatchGenericMotionEvent. These use the cached support mode and a per-device check to choose
 * whether to turn each event into ButtonEvent, CompositeButtonEvent or AxisEvent callbacks, and
 * what to return. The support mode comes from SharedPreferences and is refreshed by a background
 * POST at most once an hour. Composite buttons live in the static allComButtonMap and are matched
 * against the static per-pad bitmasks in buttonStates. The lifecycle is: construct, then onResume
 * registers the receivers and binds FloatWindowService, then OnDestory unregisters, unbinds and
 * disconnects.
 */
package com.xj.gamesir.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.HidConnectUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.bluetooth.OnBluetoothListener;
import com.xj.gamesir.sdk.floatwindow.CustomKeyMapView;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;
import com.xj.gamesir.sdk.floatwindow.HttpUtil;
import com.xj.gamesir.sdk.floatwindow.IconLocation;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.model.GamePadIndex;
import com.xj.gamesir.sdk.model.GamesirButton;
import com.xj.gamesir.sdk.model.TouchMode;
import com.xj.gamesir.sdk.receiver.BluetoothBroadcastReceiver;
import com.xj.gamesir.sdk.receiver.CodeReceiverHelper;
import com.xj.gamesir.sdk.usb.USBInstance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手柄输入接口
 *
 */
public class InputInterceptor implements OnBluetoothListener {

	//蓝牙连接模式
	public static final String BLE_CONNECT_MODEL = "ble_model";
	/**
	 * These mode strings are passed as the connect_mode argument of report_usage; onHidConnected
	 * passes the HID one and onSPPConnected the SPP one.
	 */
	public static final String HID_CONNECT_MODEL = "hid_model";
	public static final String SPP_CONNECT_MODEL = "spp_model1";

	/**
	 * Holds one pressed-button bitmask per pad slot, shared by every instance because it is
	 * static. onKeyDown ORs a button's value in and onKeyUp XORs it out. Its four slots are fixed
	 * even if maxSupportGamepadNumber changes.
	 */
	private static int[] buttonStates = new int[]{0,0,0,0};
    /**
     * Static, so once any instance has run initSupportMode, the dispatch methods stop reloading
     * the mode for every instance.
     */
    private static boolean supportModeLoaded = false;

	/**
	 * The registerCompositeButtons methods create composite maps for pad indices 1 through this
	 * value. A larger value still indexes buttonStates through the modulo in onKeyDown and
	 * onKeyUp.
	 */
	public static int maxSupportGamepadNumber = 4;

	/**
	 * 支持模式（0、1、2），由服务端返回的 forbidden 字段下发并缓存在本地
	 */
	public static int packageNameSupprotMode = 2;

	/**
	 * The context used for preferences, receiver registration, service binding and the Bluetooth
	 * and USB disconnect calls.
	 */
	protected Context mContext;

	//连接状态：hid和spp连接状态
	public static boolean gamesirHidConnected = false;
	public static boolean gamesirSppConnected = false;
	public static boolean gamesirBLEConnected = false;
	/**
	 * Within this class the BLE, USB GCM and GCM flags are only ever cleared, in OnDestory; the
	 * HID and SPP flags are set and cleared by the listener callbacks below.
	 */
	public static boolean gamesirUSBGCMConnected = false;
	public static boolean gamesirGCMConnected = false;

	//宿主应用的包名、版本和名称
	public static String packageName = "";
	/**
	 * The constructor fills versionName from PackageInfo; it stays empty if the package lookup
	 * throws NameNotFoundException.
	 */
	public static String versionName = "";
	public static String appName = "";

	//调试开关
	public static boolean isDebug = false;
	/**
	 * When true, button and axis events go through the CodeReceiverHelper interceptors instead of
	 * straight to the listener. The constructor loads it from CustomKeyMapView and
	 * enableCustKeyMap overwrites it.
	 */
	public static boolean enableKeyCustMap = false;
    /**
     * Milliseconds; SetScanTime stores seconds times 1000, so the default 10000 means 10 s.
     */
    public static int scanTime =  10000;
    
    public static boolean isAutoConnect = true;
    
    /**
     * Limited to 1 or 2 by setSdkType; scaleAxis picks its scaling from a value of this kind.
     */
    private static int sdkType = 1;
    
	/**
	 * Gates only report_usage; the startup status request in requestSdkStatus does not check it.
	 */
	private static boolean reportEnabled = true;

	/**
	 * Chooses what handleMotionEvent returns for left-stick movement while the hat is centred:
	 * true here gives false, and false gives true.
	 */
	public boolean axis_key_event = true;

    /**
     * The hat masks are bits 1 (up) and 2 (down), and the full mask is 3. hatState starts at 3, so
     * isHatModeFull holds and both isHatModeA and isHatModeB pass.
     */
    private int hatUpMask = 1;
    private int hatDownMask = 2;
    private int hatFullMask = hatUpMask | hatDownMask;
    private int hatState = hatFullMask;

	/**
	 * Values outside 1..2 fall back to 1; for example 0 or 3 both store 1.
	 */
	public static void setSdkType(int type) {
		if (type > 2 || type < 1) {
			sdkType = 1;
		} else {
			sdkType = type;
		}
	}

	public static int getSdkType() {
		return sdkType;
	}

	public static void setAutoConnect(boolean autoConnect){
		isAutoConnect = autoConnect;
	}

	/**
	 * Also copies the flag into LogUtil.isDebug, so LogUtil output and this class's isDebug checks
	 * switch together.
	 */
	public static void SetDebug(boolean val){
		isDebug = val;
		LogUtil.isDebug = val;
	}

	/**
	 * After this, handleMotionEvent returns true for left-stick movement with a centred hat
	 * instead of false.
	 */
	public void disableRockerWithDpad(){
		axis_key_event = false;
	}

	/**
	 * Keyed by InputEvent device id. A missing key reads as 0 from SparseIntArray, which
	 * CheckIsGamesir treats as "not yet checked".
	 */
	private SparseIntArray deviceCheckState = new SparseIntArray();//设备校验缓存：1 通过，-1 未通过
	
	/**
	 * Pad index (1-based) maps to entry key, which maps to a list. Element 0 of the list is the
	 * composite name, and the rest are button values as decimal strings. The map is static and
	 * shared by all instances.
	 */
	public static Map<Integer, Map<Integer, List<String>>> allComButtonMap = new LinkedHashMap<>();
	
	private CodeReceiverHelper codeReceiverHelper;// 按键事件广播接收者
	private BluetoothBroadcastReceiver bluetoothBroadcastReceiver;// 蓝牙事件广播接收者

	private IntentFilter deviceIntentFilter;// 设备类型广播接收过滤器
	private IntentFilter stateIntentFilter;// 状态类型广播接收过滤器

	private HidConnectUtil hidConnectUtil;

	/**
	 * Set from bindService's return value and again when the connection arrives. stopFolatWindow
	 * unbinds only while it is true.
	 */
	private boolean serviceBound = false;
	/**
	 * Null until onServiceConnected runs, so the dialog and key-map view methods do nothing before
	 * the service binds.
	 */
	private FloatWindowService floatWindowService;
	// service连接状态监听
	private ServiceConnection floatServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.e(GamesirUtil.LOGTAG,"FloatWindowService onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast relies on the connection coming from FloatWindowService, which is the class
			// bindFloatWindow binds to.
			FloatWindowService.MyBinder binder = (FloatWindowService.MyBinder) service;
			floatWindowService = binder.getService();
			serviceBound = true;
			LogUtil.d(GamesirUtil.LOGTAG,"FloatWindowService onServiceConnected");
		}
	};

	private IGameSirEventListener eventListener;// 回调监听

	/**
	 * Stops onResume from registering receivers and binding twice; OnDestory clears it so a later
	 * onResume runs again.
	 */
	private boolean resumed;

	/**
	 * Captures host app details, loads the support mode, which may start a background request,
	 * loads the custom key maps, and builds the receivers and filters. Nothing is registered or
	 * bound until onResume.
	 */
	public InputInterceptor(Context context, IGameSirEventListener listener) {
		mContext = context;
		// The static packageName and appName are overwritten by every construction, so the most
		// recently built instance's app wins.
		packageName = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					packageName, 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		appName = getAppLabel();
		eventListener = listener;

		// The mode set here is the cached one. If a request starts, its answer lands in
		// packageNameSupprotMode later, from the worker thread.
		initSupportMode();

        CustomKeyMapView.getKeyMaps(context);
        enableKeyCustMap = CustomKeyMapView.getCustMapEnabled(context);
        
        // The returned instance is discarded; the call obtains the BluetoothInstance singleton
        // before the receivers and listeners below are set up.
        BluetoothInstance.getInstance();
		hidConnectUtil = new HidConnectUtil(mContext.getApplicationContext());
		// The receiver takes this object as its OnBluetoothListener, so the Bluetooth callbacks
		// further down are reached through it.
		bluetoothBroadcastReceiver = new BluetoothBroadcastReceiver(this);
		codeReceiverHelper = new CodeReceiverHelper(eventListener);

		// 蓝牙、USB设备相关的广播过滤器
		deviceIntentFilter = new IntentFilter();
		deviceIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		deviceIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		deviceIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		deviceIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		deviceIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		deviceIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		deviceIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		deviceIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		deviceIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		deviceIntentFilter.addAction("ACTION_SPP_CONNECTED");
		deviceIntentFilter.addAction("ACTION_SPP_DISCONNECTED");
		deviceIntentFilter.addAction("miui.intent.action.APP_PERM_EDITOR");
		// 按键和连接状态相关的广播过滤器
		stateIntentFilter = new IntentFilter();
		stateIntentFilter.addAction("KEY_CODE_FROM_SERVICE_SDK");
		stateIntentFilter.addAction("ACTION_BLE_CONNECTED");
		stateIntentFilter.addAction("ACTION_BLE_DISCONNECTED");
		stateIntentFilter.addAction("ACTION_BLE_SCAN_START");
		stateIntentFilter.addAction("ACTION_BLE_SCAN_STOP");
		stateIntentFilter.addAction("ACTION_USB_GCM_CONNECT_SUCCESS");
		stateIntentFilter.addAction("ACTION_USB_GCM_CONNECT_FAILURE");
		stateIntentFilter.addAction("ACTION_USB_GCM_DISCONNECTED");

		GamesirUtil.checkIntegrationSDK(context);
		// Re-arms the one-shot debug logs, so the first key and the first motion dispatch after
		// construction print the call stack when isDebug is set.
		keyDebugLogged = true;
		motionDebugLogged = true;
		Log.i(GamesirUtil.LOGTAG,"Version is 1.9.40");
		if (isDebug) {
			GamesirUtil.printCallStack();
		}
	}

	/**
	 * onDestroy, onDestory and OnDestroy all delegate to OnDestory, so any spelling performs the
	 * same teardown.
	 */
	public void onDestroy() {
		OnDestory();
	}

	public void onDestory() {
		OnDestory();
	}

	public void OnDestroy() {
		OnDestory();
	}

	public void OnDestory() {
		// Cleared first so that a later onResume is allowed to register and bind again.
		resumed = false;
		LogUtil.i(GamesirUtil.LOGTAG,"clear codeReceiverHelper and bluetoothBroadcastReceiver");
		Log.d("sdk","sdk InputInterceptor OnDestory()");
		try {
			if (bluetoothBroadcastReceiver != null) {
				mContext.unregisterReceiver(bluetoothBroadcastReceiver);
				// Nulling each receiver after unregistering keeps a repeated OnDestory from
				// unregistering it a second time.
				bluetoothBroadcastReceiver = null;
			}
			if (codeReceiverHelper != null) {
				mContext.unregisterReceiver(codeReceiverHelper);
				codeReceiverHelper = null;
			}
		} catch (Exception e) {
			Log.e("sdk","InputInterceptor OnDestory() unregisterReceiver exception");
		}finally {
			Log.e("sdk","InputInterceptor OnDestory() unregisterReceiver fail");
		}

		//蓝牙断开
		try {
            // Unbinds the float window service before the disconnects and status updates that
            // follow.
            stopFolatWindow(mContext);
            // The disconnects and the reset of the shared flags run when BLE or USB is connected. USB
            // goes first and clears its flag, so that disConnectBLE then closes BLE.
            if (MyWindowManager.isBLEConnnected || MyWindowManager.isUSBGCMConnnected) {
                LogUtil.e(GamesirUtil.LOGTAG, "InputInterceptor OnDestory and disconnect ble");
				USBInstance.getInstance().disConnectUSB(mContext);
				gamesirUSBGCMConnected = false;
                BluetoothInstance.getInstance().disConnectBLE(mContext);

                MyWindowManager.isBLEConnnected = false;
				MyWindowManager.isUSBGCMConnnected = false;
                MyWindowManager.conn_dev_name = "";
                MyWindowManager.updateBleStatus("连接");
                MyWindowManager.updateConnLog(MyWindowManager.conn_dev_name + " GCM模式断开连接");
                MyWindowManager.updateConnIcon();
                gamesirBLEConnected = false;
				gamesirUSBGCMConnected= false;
				gamesirGCMConnected = false;
            }
            // The SPP disconnect runs whether or not BLE or USB was connected.
            BluetoothInstance.getInstance().disConnectSPP(mContext);
        } catch (Exception e) {
        	Log.e("sdk","InputInterceptor OnDestory() exception other");
		} finally {
        	Log.e("sdk","InputInterceptor OnDestory() exception other");
		}

	}

	public void OnResume() {
		onResume();
	}

	/**
	 * Does nothing if already resumed. Otherwise it registers both receivers, binds
	 * FloatWindowService, and hands the listener to the BluetoothInstance singleton.
	 */
	public void onResume() {
		if (resumed) {
			return;
		}
		resumed = true;
		registerReceivers();
		bindFloatWindow(mContext);
		BluetoothInstance.getInstance().setGamesirEventListener(eventListener);
	}

    public void setHiddenConnectIcon(){
        FloatWindowConfig.setDisplayConnectIcon(false);
    }

    public void setDisplayConnectIcon(){
        FloatWindowConfig.setDisplayConnectIcon(true);
    }

    /**
     * Both overloads write the same FloatWindowConfig field; the enum form stores
     * location.value().
     */
    public void setIconLocation(IconLocation location){
        FloatWindowConfig.ICON_LOCATION = location.value();
        MyWindowManager.refresh();
    }

    public void setIconLocation(int loc){
        FloatWindowConfig.ICON_LOCATION = loc;
        MyWindowManager.refresh();
    }

    public void openConnectDialog(){
        if(null != floatWindowService){
            floatWindowService.openDialog();
        }
    }

    public void closeConnectDialog(){
        if(null != floatWindowService){
            floatWindowService.closeDialog();
        }
    }

    public void openCustKeyMapView(){
        if(null != floatWindowService){
            floatWindowService.openCustKeyMapView();
        }
    }

    public void closeCustKeyMapView(){
        if(null != floatWindowService){
            floatWindowService.closeCustKeyMapView();
        }
    }

    /**
     * Sets the static routing flag read by handleButtonEvent and handleMotionEvent, and passes the
     * same value to CustomKeyMapView with the context.
     */
    public void enableCustKeyMap(boolean enable){
	    Log.e("hys","InputInterceptor enableCustKeyMap " + enable);
        enableKeyCustMap = enable;
        CustomKeyMapView.enableCustMap(mContext, enable);
    }

    public void resetCustKeyMap(){
        Log.e("hys","InputInterceptor resetCustKeyMap");
	    CustomKeyMapView.ResetKeyMap(mContext);
    }

    /**
     * Replaces the key list for type: the in-memory list is cleared first and then refilled from
     * keys.
     */
    public void setCustKeyMap(int type, String keys){
        Log.e("hys","InputInterceptor setCustKeyMap :" + type + " -> " + keys);
    	CustomKeyMapView.getKeyMaps(type).clear();

    	// The limit is read once, so a setMaxSkillNum call made after this point applies only to
    	// later calls.
    	int loadMaxSkillNum = CustomKeyMapView.loadMaxSkillNum(mContext);

		int cnt = 0;
		// Keys are separated by "&". Empty parts and non-positive values are skipped, at most
		// loadMaxSkillNum keys are added, and a non-numeric part throws NumberFormatException out
		// of the method.
		String[] keystr = keys.split("&");
		// With keys "3&&0&5" and a limit of 1, the empty part and 0 are skipped, 3 is added, and 5
		// is dropped because cnt already equals 1.
		for (int i = 0; i < keystr.length; i++) {
			if (TextUtils.isEmpty(keystr[i])) continue;
    		int key =  Integer.parseInt(keystr[i]);
			if(key > 0 && cnt < loadMaxSkillNum){
				CustomKeyMapView.addKey(mContext,type,key);
				cnt++;
			}

		}
    }

	public void setCustKeyTag(int keyCode, String tag){
		CustomKeyMapView.setKeyTag(mContext, keyCode, tag);
	}

	public void resetCustKeyTag(){
		CustomKeyMapView.resetKeyTag(mContext);
	}

	/**
	 * Stores the limit that setCustKeyMap reads through loadMaxSkillNum on its next call.
	 */
	public void setMaxSkillNum(int num){
        Log.e("hys","maxSkillNum :" + num);
        CustomKeyMapView.saveMaxSkillNum(mContext, num);
	}

	/**
	 * Takes seconds, for example 15 becomes 15000. There is no range check, and values above
	 * 2147483 overflow the int multiplication.
	 */
	public void SetScanTime(int time){
		scanTime = time * 1000;
	}

	/**
	 * BIND_AUTO_CREATE starts the service if needed. serviceBound first reflects whether binding
	 * was accepted, before onServiceConnected sets it again.
	 */
	private void bindFloatWindow(Context context){
		LogUtil.d(GamesirUtil.LOGTAG,"FloatWindowService startFolatWindow");
		Intent intent = new Intent(context,FloatWindowService.class);
        serviceBound = context.bindService(intent,floatServiceConnection,context.BIND_AUTO_CREATE);
	}

	protected void stopFolatWindow(Context context) {
		// The guard avoids unbindService on a connection that is not bound, which throws
		// IllegalArgumentException.
		if (serviceBound) {
			context.unbindService(floatServiceConnection);
	        serviceBound = false;
		} 
	}

	/**
	 * 注册广播接收者
	 */
	private void registerReceivers() {
		// From API 33 (TIRAMISU) a runtime receiver must state whether it is exported.
		// RECEIVER_NOT_EXPORTED admits only this app's own broadcasts and system broadcasts, so
		// the custom action strings must be sent from inside the app.
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
				mContext.registerReceiver(codeReceiverHelper, stateIntentFilter, Context.RECEIVER_NOT_EXPORTED);
				mContext.registerReceiver(bluetoothBroadcastReceiver, deviceIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(codeReceiverHelper, stateIntentFilter);
				mContext.registerReceiver(bluetoothBroadcastReceiver, deviceIntentFilter);
			}
		} catch (Exception e) {
			LogUtil.e(e.getClass().getName(), e.toString());
		}
	}

    /**
     * Writes the static mode and marks it loaded; the dispatch methods call this lazily if no
     * instance has done so yet.
     */
    private void initSupportMode(){

		packageNameSupprotMode = readSupportMode();
        supportModeLoaded = true;
    }

    /**
     * XORs each char with the key char at i % keyLength, keeps the low 8 bits through the byte
     * cast, and Base64-encodes with NO_WRAP so the result has no line breaks. With a 14-char key,
     * content index 15 pairs with key index 1. An empty key divides by zero.
     */
    private static String xorEncode(String content, String password) {
		byte[] bytes = new byte[content.length()];
		int keyLength = password.length();
		int length = content.length();

		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) (content.charAt(i) ^ password.charAt(i % keyLength));
		}
		return Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}

	/**
	 * for analytics
	 */
    public static void setReportEnabled(boolean enabled) {
        reportEnabled = enabled;
    }

    public static boolean isReportEnabled() {
        return reportEnabled;
    }

	/**
	 * Returns at once when reporting is off. Otherwise it builds a key=value form string, encodes
	 * it with xorEncode, prefixes ALOG_DATA=, and POSTs it on a new thread. The response status is
	 * only logged, and any failure is swallowed.
	 */
	public static void report_usage(final Context context, final String name, final String model, final String connect_mode) {
        if (!reportEnabled) {
            return;
        }
        try {
            String postData =  "platform=SDKStatistics" +
                    "&event=" + "sdkGpadActive" +
                    "&param6=" + android.os.Build.BRAND + "-" + android.os.Build.MODEL + //model
                    "&param5=" + IdentityUtil.getIdentity(context) + // deviceID
                    "&param4=" + context.getPackageName() +
                    "&param3=" + MyUtil.getVerName(context) + "-" + MyUtil.getVersionCode(context) +
                    "&param7=" + "androidSDK" + // platform smart phone
                    "&param1=" + name + // device name
                    "&param2=" + connect_mode + // connect mode
                    "&param8=" + "1.9.38";// version

			// The whole form string is encoded, so the server receives a single ALOG_DATA field
			// instead of the separate params.
			postData = xorEncode(postData, "REPORT_XOR_KEY");

			postData = "ALOG_DATA=" + postData;
			final String postData_ = postData;
			Log.d("sdk","report usage， postData:" + postData_);
            // The POST runs off the caller's thread because Android forbids network calls on the
            // main thread, where they throw NetworkOnMainThreadException.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String defaultUrl = "https://alog.sdk-stats.example/api/event.php";
                    String url = HttpUtil.statsUrl(context, defaultUrl);
                    String response = HttpUtil.Post(url, postData_,10,10);
                    try{
                        // A response that is not JSON or has no status throws here and is only
                        // logged.
                        JSONObject json = new JSONObject(response);
                        int status = json.getInt("status");
                        LogUtil.d(GamesirUtil.LOGTAG, "report usage = "+status);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.d(GamesirUtil.LOGTAG, e.toString());
                    }
                }
            }).start();
        } catch (Exception e) {
        }
	}

	/**
	 * @return App名称
	 */
	private String getAppLabel() {
		// Returns the host app's label. Any failure in the lookup, the label call or the String
		// cast yields an empty string.
		try {
			PackageManager pm = null;
			ApplicationInfo ai = null;
			try {
				Context context = mContext.getApplicationContext();
				pm = context.getPackageManager();
				ai = pm.getApplicationInfo(mContext.getPackageName(),
						0);
			} catch (final PackageManager.NameNotFoundException e) {
				ai = null;
			}
			return (String) pm.getApplicationLabel(ai);
		} catch (Exception e) {
			return "";
		}

	}



    /**
     * Only names containing "gamesir" in any case are shortened. With "xiaoji" present, the first
     * whitespace-led word is kept, so "xiaoji Gamesir-G2" becomes "Gamesir-G2". Otherwise the
     * first word followed by whitespace is kept, so "Gamesir-G2s pad" becomes "Gamesir-G2s". A
     * name with no space comes back trimmed.
     */
    private static String cutDeviceName(String cutDeviceName){
        if (cutDeviceName.toLowerCase().contains("gamesir")) {
            String tempName = cutDeviceName.trim();
            Pattern p;
            Matcher m;

            if (tempName.toLowerCase().contains("xiaoji")) {
                p = Pattern.compile("\\s+[^\\s]+");
                m = p.matcher(tempName);
                if (m.find()) {
                    cutDeviceName = m.group(0).trim();
                } else {
                    cutDeviceName = tempName.trim();
                }
            } else {
                p = Pattern.compile("[^\\s]+\\s+");
                m = p.matcher(tempName);
                if (m.find()) {
                    cutDeviceName = m.group(0).trim();
                } else {
                    cutDeviceName = tempName.trim();
                }
            }
        }
        return cutDeviceName;
    }

    /**
     * Always returns the cached gamesir_forbidden value, default 2. The request is made on first
     * run or when more than 3,600,000 ms (one hour) have passed since gamesir_lastTime, and its
     * answer only takes effect later.
     */
    private int readSupportMode(){
        int forbidden = 2;

        SharedPreferences prefs = mContext.getSharedPreferences("gamesir_config",Context.MODE_MULTI_PROCESS);
        forbidden = prefs.getInt("gamesir_forbidden",2);
        boolean isFirst =  prefs.getBoolean("gamesir_isFirst", true);
        long lastTime = prefs.getLong("gamesir_lastTime", 0l);

        if(isFirst){
            LogUtil.d(GamesirUtil.LOGTAG,"checkSupport > isFirst");
            requestSdkStatus(prefs);
        }else {
            if (System.currentTimeMillis() - lastTime > 1000 * 60 * 60) {
                LogUtil.d(GamesirUtil.LOGTAG,"checkSupport > (1000 * 60 * 60 )");
                requestSdkStatus(prefs);
            } else {
                LogUtil.d(GamesirUtil.LOGTAG,"checkSupport > from local");
                // The cached HID recommendation is applied only on this local path; on the request
                // path requestSdkStatus sets it when the server answers.
                boolean supportHID = prefs.getBoolean("gamesir_supportHID",false);
                if(supportHID) {
					FloatWindowConfig.setRecommendHID(true);
				}
            }
        }
        return forbidden;
    }

    private void requestSdkStatus(final SharedPreferences prefs){

		// A positive GAMESIR_CHECK_LIMIT, stored from the server's limit_reconnect, skips the
		// request entirely. Within this class nothing lowers it afterwards.
		int reLimit = prefs.getInt("GAMESIR_CHECK_LIMIT",0);

		if(reLimit > 0){
			LogUtil.d(GamesirUtil.LOGTAG,"reconnect_limit is  " + reLimit +" and not request");
			return;
		}

        try {

            String postData = "platform=SDKStatistics" +
                    "&event=" + "sdkinit" +
                    "&param6=" + android.os.Build.BRAND + "-" + android.os.Build.MODEL + //model
                    "&param5=" + IdentityUtil.getIdentity(mContext) + // deviceID
                    "&param4=" + mContext.getPackageName() +
                    "&param3=" + MyUtil.getVerName(mContext) + "-" + MyUtil.getVersionCode(mContext) +
                    "&param7=" + "androidSDK" + // platform smart phone
                    "&param8=" + "1.9.38";// version

			postData = xorEncode(postData, "REPORT_XOR_KEY");
			postData = "ALOG_DATA=" + postData;

			final String postData_ = postData;


			Log.d("sdk","report usage， postData:" + postData_);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = HttpUtil.statsUrl(mContext, "https://alog.sdk-stats.example/api/event.php");
                    String response = HttpUtil.Post(url, postData_,10,10);
                    try{
                        JSONObject json = new JSONObject(response);
                        int status = json.getInt("status");

                        // Only status 1 writes anything. With any other status, isFirst and
                        // lastTime stay as they were, so the next construction asks again.
                        if(1 == status) {

                            // Each value is written by its own commit. A missing key throws,
                            // leaves the later fields unwritten and keeps the earlier ones; for
                            // example, a response without limit_reconnect still saves forbidden
                            // and gamesirList.
                            int forbidden = json.getInt("forbidden");
							JSONArray array = json.getJSONArray("connect");

                            for(int j = 0;j< array.length();j++){
                                if("hid".equals(array.getString(j))){
                                    FloatWindowConfig.setRecommendHID(true);
                                    prefs.edit().putBoolean("gamesir_supportHID", true).commit();
                                    break;
                                }
                            }

                            prefs.edit().putInt("gamesir_forbidden", forbidden).commit();
                            // Changes the static mode right away, so every dispatch after this
                            // uses the server's value.
                            packageNameSupprotMode = forbidden;

                            prefs.edit().putBoolean("gamesir_isFirst", false).commit();
                            prefs.edit().putLong("gamesir_lastTime", System.currentTimeMillis()).commit();

                            // The stored list replaces the built-in default that CheckIsGamesir
                            // reads for name and pid/vid matching.
                            prefs.edit().putString("gamesir_gamesirlist",json.getJSONArray("gamesirList").toString()).commit();
							int reconnectLimit = json.getInt("limit_reconnect");
							prefs.edit().putInt("GAMESIR_CHECK_LIMIT", reconnectLimit).commit();

                        }
                        LogUtil.d(GamesirUtil.LOGTAG, "response = "+response);

                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.d(GamesirUtil.LOGTAG, e.toString());
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    }

    /**
     * Caches a verdict per device id (1 pass, -1 fail). Names containing virtual, feizhi or
     * newgame are rejected without caching. A name containing gamesir passes. Otherwise the name
     * is matched against the list, then pid/vid. An exception returns false and caches nothing.
     */
    public boolean CheckIsGamesir(InputEvent gEvent,InputDeviceInfo gInfo){

        try{
            LogUtil.d(GamesirUtil.LOGTAG,"dispatchKeyEvent CheckIsGamesir");
            if(deviceCheckState.get(gEvent.getDeviceId()) == 0){
                LogUtil.d(GamesirUtil.LOGTAG,"deviceChecked  == 0");
                String cutDeviceName = "";
                if(gEvent.getDevice()!= null){
                    cutDeviceName = gEvent.getDevice().getName();
                }else {
                    if (gInfo!= null) {
                        cutDeviceName = gInfo.name;
                    }
                }

                // These rejections are not cached, so such a device is re-examined on every event.
                if (!TextUtils.isEmpty(cutDeviceName) && cutDeviceName.toLowerCase().contains("virtual")) {
                    return false;
                }

                if (!TextUtils.isEmpty(cutDeviceName) && (cutDeviceName.toLowerCase().contains("feizhi") || cutDeviceName.toLowerCase().contains("newgame"))) {
                    return false;
                }

                if(!TextUtils.isEmpty(cutDeviceName) && cutDeviceName.toLowerCase().contains("gamesir")){
                    //设备名包含gamesir字符串，就是成功
                    deviceCheckState.put(gEvent.getDeviceId(),1);
                    return true;
                }else {
                    //尝试通过设备列表匹配
                    LogUtil.d(GamesirUtil.LOGTAG,"CheckIsGamesir  name = "+(cutDeviceName));
                    cutDeviceName = cutDeviceName(cutDeviceName);
                    LogUtil.d(GamesirUtil.LOGTAG,"CheckIsGamesir  cutDeviceName = "+(cutDeviceName));

                    // Both ids stay -1 when the event has no device and no gInfo was given.
                    int pid = -1;
                    int vid = -1;
                    if (gEvent.getDevice() != null) {
                        pid = gEvent.getDevice().getProductId();
                        vid = gEvent.getDevice().getVendorId();
                    } else {
                        if (gInfo!= null) {
                            pid = gInfo.productId;
                            vid = gInfo.vendorId;
                        }
                    }
                    LogUtil.d(GamesirUtil.LOGTAG, "pid:" + pid + " vid:" + vid);

                    SharedPreferences prefs = mContext.getSharedPreferences("gamesir_config", Context.MODE_MULTI_PROCESS);
                    // The JSON literal is used only until requestSdkStatus has stored a server
                    // list.
                    String gamesirlist = prefs.getString("gamesir_gamesirlist",
                            "[{\"driveName\":\"Usb Joystick Usb Joystick\",\"keyName\":\"小鸡手柄-AK47\",\"vid\":\"2358\",\"pid\":\"00d3\"}," +
                                    "{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"ffff\",\"pid\":\"046d\"}," +
                                    "{\"driveName\":\"Gamesir-G2\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"ffff\",\"pid\":\"046d\"}," +
                                    "{\"driveName\":\"xiaoji Gamesir-G2\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"05ac\",\"pid\":\"033c\"}," +
                                    "{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"05ac\",\"pid\":\"022c\"}," +
                                    "{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"小鸡手柄蓝牙\",\"vid\":\"ffff\",\"pid\":\"046e\"}," +
                                    "{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"小鸡手柄(2.4G)\",\"vid\":\"05ac\",\"pid\":\"022d\"}," +
                                    "{\"driveName\":\"Gamesir-G3f\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"055a\"}," +
                                    "{\"driveName\":\"Gamesir-G3w\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"055b\"}," +
                                    "{\"driveName\":\"GameSir-G3\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"046f\"}," +
                                    "{\"driveName\":\"GameSir-G3s\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"046f\"}," +
                                    "{\"driveName\":\"GameSir-G3s\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"033d\"}" +
                                    "]");

                    LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  gamesirList = " + (gamesirlist));


                    try {
                        JSONArray jsonArray = new JSONArray(gamesirlist);
                        for (int k = 0; k < jsonArray.length(); k++) {
                            JSONObject entry = jsonArray.getJSONObject(k);


                            // The name comparison ignores case, so "gamesir-g3" matches an entry
                            // of "GameSir-G3".
                            if (cutDeviceName.equalsIgnoreCase(entry.getString("driveName"))) {
                                LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir same driveName = " + cutDeviceName);
                                deviceCheckState.put(gEvent.getDeviceId(), 1);
                                return true;
                            }

                        }

                        LogUtil.d(GamesirUtil.LOGTAG, "pid:" + pid + " vid:" + vid);

                        for (int k = 0; k < jsonArray.length(); k++) {
                            JSONObject entry = jsonArray.getJSONObject(k);

                            // Integer.toHexString gives lowercase hex without leading zeros, and
                            // indexOf tests for a substring. So pid 0x46d gives "46d", which is
                            // found in "046d". An id of -1 gives "ffffffff", which does not fit
                            // inside a four-char entry.
                            if (entry.getString("pid").indexOf(Integer.toHexString(pid)) != -1
                                    && entry.getString("vid").indexOf(Integer.toHexString(vid)) != -1
                                    ) {
                                LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir same pid = " + entry.getString("pid"));
                                deviceCheckState.put(gEvent.getDeviceId(), 1);
                                return true;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  JSONException = " + e.toString());
                        // A malformed list is cached as a failure, so that device is not checked
                        // again.
                        deviceCheckState.put(gEvent.getDeviceId(), -1);
                        return false;
                    }

                    //未匹配到设备
                    deviceCheckState.put(gEvent.getDeviceId(), -1);
                    return false;

                }

            }else {
                // Reached only when the cache holds a non-zero verdict: 1 returns true, and -1
                // falls through to false.
                if (1 == deviceCheckState.get(gEvent.getDeviceId())) {
                    LogUtil.d(GamesirUtil.LOGTAG,"deviceChecked  == 1 ");
                    return true;
                }
                if(-1 == deviceCheckState.get(gEvent.getDeviceId())){
                    //未通过
                    LogUtil.d(GamesirUtil.LOGTAG,"deviceChecked  == -1 ");
                }
            }
            return false;

        }catch (Exception e){

            LogUtil.d(GamesirUtil.LOGTAG,"CheckIsGamesir:"+e.toString());
            return false;
        }
    }

	/**
	 * Applies the same virtual, feizhi and newgame rejections, then lets GamesirUtil.isMIGU decide
	 * on the name. A pass writes 1, which CheckIsGamesir then also returns true for.
	 */
	public boolean CheckIsMiGU(InputEvent gEvent, InputDeviceInfo gInfo) {
		try {
			LogUtil.d(GamesirUtil.LOGTAG,"dispatchKeyEvent CheckIsGamesir");
			// This shares the cache with CheckIsGamesir. A -1 written there still lets the MiGU
			// name check run, and a miss here is never cached.
			if(deviceCheckState.get(gEvent.getDeviceId()) != 1){
				LogUtil.d(GamesirUtil.LOGTAG,"deviceChecked  == 0");
				String cutDeviceName = "";
				if (gEvent.getDevice() != null) {
					cutDeviceName = gEvent.getDevice().getName();
				} else {
					if (gInfo != null) {
						cutDeviceName = gInfo.name;
					}
				}
				if (!TextUtils.isEmpty(cutDeviceName) &&
						cutDeviceName.toLowerCase().contains("virtual")) {
					return false;
				}
				if (!TextUtils.isEmpty(cutDeviceName) &&
						(cutDeviceName.toLowerCase().contains("feizhi") ||
								cutDeviceName.toLowerCase().contains("newgame"))) {
					return false;
				}
				if (GamesirUtil.isMIGU(cutDeviceName)) {
					deviceCheckState.put(gEvent.getDeviceId(),1);
					return true;
				}
				return false;

			}else {
				if (1 == deviceCheckState.get(gEvent.getDeviceId())) {
					LogUtil.d(GamesirUtil.LOGTAG,"deviceChecked  == 1 ");
					return true;
				}
				if(-1 == deviceCheckState.get(gEvent.getDeviceId())){
					//未通过
					LogUtil.d(GamesirUtil.LOGTAG,"deviceChecked  == -1 ");
				}
			}
			return false;

		}catch (Exception e){

			LogUtil.d(GamesirUtil.LOGTAG,"CheckIsGamesir:"+e.toString());
			return false;
		}
	}



	/**
	 * One-shot flag shared by both dispatchKeyEvent overloads, so only the first key dispatch
	 * prints the call stack.
	 */
	private boolean keyDebugLogged = true;
	/**
	 * 响应键盘事件，比如按钮A、B、C，以及下面、左、右等
	 */
	public boolean dispatchKeyEvent(KeyEvent event, InputDeviceInfo info) {
        // Mode 0 returns handleKeyEvent for every key. Mode 1 returns true except for back, menu
        // and volume keys. Mode 2 returns false for those four keys and runs the device check for
        // the rest. Any other mode returns true.
        if(!supportModeLoaded){
            initSupportMode();
        }
    
        if(isDebug && keyDebugLogged){
        	LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent packageNameSupprotMode = "+packageNameSupprotMode);
        	GamesirUtil.printCallStack();
			keyDebugLogged = false;
        }
		if (packageNameSupprotMode == 0) {
			return handleKeyEvent(event, info);
		} else if (1 == packageNameSupprotMode) {
			return !(event.getKeyCode() == KeyEvent.KEYCODE_BACK
					|| event.getKeyCode() == KeyEvent.KEYCODE_MENU
					|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
					|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP);

		} else if (2 == packageNameSupprotMode) {
			if(!(event.getKeyCode() == KeyEvent.KEYCODE_BACK
			|| event.getKeyCode() == KeyEvent.KEYCODE_MENU
			|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
            || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)){

                // CheckIsMiGU runs only when CheckIsGamesir fails. In mode 2, BUTTON_A from an
                // unmatched device returns true with no callback.
                if(CheckIsGamesir(event, info) || CheckIsMiGU(event, info)){
					//如果是gamesir设备，就可以消耗事件
                    return handleKeyEvent(event, info);
                }
                return true;
            }
            return false;
		} else {
			return true;
		}

	}

	/**
	 * 响应键盘事件，比如按钮A、B、C，以及下面、左、右等
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
        // Same as the overload with info, but passes null info. In mode 2 it first returns false
        // for devices named "virtual", even before the back, menu and volume test.
        if(!supportModeLoaded){
            initSupportMode();
        }

        if(isDebug && keyDebugLogged){
        	LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent packageNameSupprotMode = "+packageNameSupprotMode);
        	GamesirUtil.printCallStack();
			keyDebugLogged = false;
        }
		LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent packageNameSupprotMode:"+packageNameSupprotMode);
		if (packageNameSupprotMode == 0) {
			return handleKeyEvent(event, null);
		} else if (1 == packageNameSupprotMode) {
			return !(event.getKeyCode() == KeyEvent.KEYCODE_BACK
					|| event.getKeyCode() == KeyEvent.KEYCODE_MENU
					|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
					|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP);

		} else if (2 == packageNameSupprotMode) {
			//虚拟设备的事件不处理
			if (event.getDevice() != null) {
				String name = event.getDevice().getName();
				if (!TextUtils.isEmpty(name) && name.toLowerCase().contains("virtual")) {
					LogUtil.d(GamesirUtil.LOGTAG, "Virtual device event");
					return false;
				}
			}
			if(!(event.getKeyCode() == KeyEvent.KEYCODE_BACK
			|| event.getKeyCode() == KeyEvent.KEYCODE_MENU
			|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
            || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)){

                if(CheckIsGamesir(event, null) || CheckIsMiGU(event, null)){
					LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent is gamesir keycode");
                    return handleKeyEvent(event, null);
                }
				LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent is not gamesir keycode");
                return true;
            }
            return false;
		} else {
			return true;
		}

	}

    /**
     * Builds a ButtonEvent whose key code is the GamesirButton value. Any action other than
     * ACTION_DOWN is treated as a release. A composite callback, if one matches, fires before the
     * single-button callback, and the method always returns true.
     */
    private boolean handleButtonEvent(GamesirButton button, KeyEvent event){
    	ButtonEvent buttonEvent = new ButtonEvent();
		buttonEvent.setAction(event.getAction());
		buttonEvent.setKeyCode(button.value());
		buttonEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));
		buttonEvent.setKeyEvent(event);
		if (isDebug) {
			LogUtil.d(GamesirUtil.LOGTAG,"handleKeyEventCallback  code:" + buttonEvent.getKeyCode() + ", action:"+buttonEvent.getAction());
		}
		String composite;
		CompositeButtonEvent compositeButtonEvent;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// onKeyDown returns a name only when the pressed set now equals a composite's buttons
			// exactly.
			composite = onKeyDown(GamesirIndex.getGamapadIndex(event.getDeviceId()), button);
			if (composite != null) {
				compositeButtonEvent = new CompositeButtonEvent();
				compositeButtonEvent.setCompositeName(composite);
				compositeButtonEvent.setEventTime(event.getEventTime());
				compositeButtonEvent.setAction(KeyEvent.ACTION_DOWN);
				compositeButtonEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));
				eventListener.onGamesirCompositeButtonEvent(compositeButtonEvent);
			}
		} else {
			// onKeyUp matches against the set as it was before this release, so the composite
			// being broken is the one reported.
			composite = onKeyUp(GamesirIndex.getGamapadIndex(event.getDeviceId()), button);
			if (composite != null) {
				compositeButtonEvent = new CompositeButtonEvent();
				compositeButtonEvent.setCompositeName(composite);
				compositeButtonEvent.setEventTime(event.getEventTime());
				compositeButtonEvent.setAction(KeyEvent.ACTION_UP);
				compositeButtonEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));
				eventListener.onGamesirCompositeButtonEvent(compositeButtonEvent);
			}
		}

		// With custom mapping on, the event goes to CodeReceiverHelper.keyEventInterceptor along
		// with the listener, and is not delivered here.
		if(!enableKeyCustMap){
			eventListener.onGamesirButtonEvent(buttonEvent);
		}else {
			CodeReceiverHelper.keyEventInterceptor(buttonEvent, true,eventListener);
		}
    	
    	return true;
    }


    /**
     * Maps d-pad and gamepad key codes to GamesirButton. F8 is handled only for a device
     * CheckIsMiGU accepts. Any unlisted key code returns false with no callback.
     */
    private boolean handleKeyEvent(KeyEvent event, InputDeviceInfo info){
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return handleButtonEvent(GamesirButton.BUTTON_UP, event);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return handleButtonEvent(GamesirButton.BUTTON_DOWN, event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return handleButtonEvent(GamesirButton.BUTTON_LEFT, event);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return handleButtonEvent(GamesirButton.BUTTON_RIGHT, event);
            case KeyEvent.KEYCODE_BUTTON_A:
                return handleButtonEvent(GamesirButton.BUTTON_A, event);
            case KeyEvent.KEYCODE_BUTTON_B:
                return handleButtonEvent(GamesirButton.BUTTON_B, event);
            case KeyEvent.KEYCODE_BUTTON_C:
                return handleButtonEvent(GamesirButton.BUTTON_C, event);
            case KeyEvent.KEYCODE_BUTTON_X:
                return handleButtonEvent(GamesirButton.BUTTON_X, event);
            case KeyEvent.KEYCODE_BUTTON_Y:
                return handleButtonEvent(GamesirButton.BUTTON_Y, event);
            case KeyEvent.KEYCODE_BUTTON_Z:
                return handleButtonEvent(GamesirButton.BUTTON_Z, event);
            case KeyEvent.KEYCODE_BUTTON_L1:
                return handleButtonEvent(GamesirButton.BUTTON_L1, event);
            case KeyEvent.KEYCODE_BUTTON_R1:
                return handleButtonEvent(GamesirButton.BUTTON_R1, event);
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                return handleButtonEvent(GamesirButton.BUTTON_THUMBL, event);
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                return handleButtonEvent(GamesirButton.BUTTON_THUMBR, event);
            case KeyEvent.KEYCODE_BUTTON_START:
                return handleButtonEvent(GamesirButton.BUTTON_START, event);
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return handleButtonEvent(GamesirButton.BUTTON_SELECT, event);
            case KeyEvent.KEYCODE_BUTTON_R2:
                return handleButtonEvent(GamesirButton.BUTTON_R2, event);
            case KeyEvent.KEYCODE_BUTTON_L2:
                return handleButtonEvent(GamesirButton.BUTTON_L2, event);
            case KeyEvent.KEYCODE_F8:
                if (CheckIsMiGU(event, info)) {
                    return handleButtonEvent(GamesirButton.BUTTON_MIGU, event);
                }
                return false;
        }
        return false;
	}


	/**
	 * One-shot flag shared by both dispatchGenericMotionEvent overloads.
	 */
	private boolean motionDebugLogged = true;
	/***
	 * 对手柄摇杆等事件拦截并可以进一步处理
	 * 
	 * @param event
	 */
	public boolean dispatchGenericMotionEvent(MotionEvent event, InputDeviceInfo info) {
        // Hover and scroll actions return false before the mode check. After that, mode 0 calls
        // handleMotionEvent, mode 1 returns true with no callback, mode 2 runs the device check,
        // and any other mode returns true.
        if(!supportModeLoaded){
            initSupportMode();
        }
        if(isDebug && motionDebugLogged){
        	LogUtil.d(GamesirUtil.LOGTAG, "dispatchGenericMotionEvent packageNameSupprotMode = "+packageNameSupprotMode);
			GamesirUtil.printCallStack();
            motionDebugLogged = false;
        }

		if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER ||
				event.getAction() == MotionEvent.ACTION_HOVER_MOVE ||
				event.getAction() == MotionEvent.ACTION_HOVER_EXIT ||
				event.getAction() == MotionEvent.ACTION_SCROLL) {
			return false;
		}

		if (packageNameSupprotMode == 0) {
			return handleMotionEvent(event);
		} else if (1 == packageNameSupprotMode) {
			return true;
		} else if (2 == packageNameSupprotMode) {

			// An unmatched device in mode 2 gets true with no axis callback.
			if(CheckIsGamesir(event,info) || CheckIsMiGU(event, info)){
				return handleMotionEvent(event);
			}
			LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent is not gamesir keycode");
			return true;

		} else {
			return true;
		}

	}

	/***
	 * 对手柄摇杆等事件拦截并可以进一步处理
	 * 
	 * @param event
	 */
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Same flow as the overload with info, but the device check gets null info, so an event
        // without a device cannot be matched by name or ids.
        if(!supportModeLoaded){
            initSupportMode();
        }
        if(isDebug && motionDebugLogged){
        	LogUtil.d(GamesirUtil.LOGTAG, "dispatchGenericMotionEvent packageNameSupprotMode = "+packageNameSupprotMode);
			GamesirUtil.printCallStack();
            motionDebugLogged = false;
        }

		if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER ||
				event.getAction() == MotionEvent.ACTION_HOVER_MOVE ||
				event.getAction() == MotionEvent.ACTION_HOVER_EXIT ||
				event.getAction() == MotionEvent.ACTION_SCROLL) {
			return false;
		}

		if (packageNameSupprotMode == 0) {
			return handleMotionEvent(event);
		} else if (1 == packageNameSupprotMode) {
			return true;
		} else if (2 == packageNameSupprotMode) {

			if(CheckIsGamesir(event,null) || CheckIsMiGU(event, null)){
				return handleMotionEvent(event);
			}
			return true;

		} else {
			return true;
		}

	}

    /**
     * Below 2, the range -1..1 maps to 0..512, for example 0 to 256 and 1 to 512. Otherwise it
     * maps to -512..512, so 0.5 becomes 256. The int cast truncates toward zero.
     */
    private int scaleAxis(float axis, int sdkType){
        if(sdkType < 2){
            return (int)((axis + 1) * 256);
        }else {
            return (int)(axis * 512);
        }

    }

	/**
	 * True when the hat bits are 3 or 1; with hatState 1, A holds while B and full do not.
	 */
	private boolean isHatModeA(){

	    if((hatState & hatFullMask) == hatFullMask){
	        return true;
        }else if((hatState & hatFullMask) == hatUpMask){
	        return true;
        }else {
	        return false;
        }
    }

    /**
     * True when the hat bits are 3 or 2; with hatState 2, B holds while A and full do not.
     */
    private boolean isHatModeB(){

        if((hatState & hatFullMask) == hatFullMask){
            return true;
        }else if((hatState & hatFullMask) == hatDownMask){
            return true;
        }else {
            return false;
        }
    }

    private boolean isHatModeFull(){
	     return (hatState & hatFullMask) == hatFullMask;
	}

	/**
	 * Builds one AxisEvent holding sticks with a dead zone, triggers with fallbacks, and the raw
	 * event. The hat state then decides the hat values, the delivery path and the return value.
	 */
	private boolean handleMotionEvent(MotionEvent event){
        AxisEvent axisEvent = new AxisEvent();
        axisEvent.setEventTime(event.getEventTime());
        axisEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));
        // Readings with magnitude up to 0.004 become 0, so 0.003 is sent as 0 and 0.005 is kept.
        if (Math.abs(event.getAxisValue(MotionEvent.AXIS_X)) > 0.004f) {
            axisEvent.setLeft3DX(event.getAxisValue(MotionEvent.AXIS_X));
        } else {
            axisEvent.setLeft3DX(0f);
        }
        if (Math.abs(event.getAxisValue(MotionEvent.AXIS_Y)) > 0.004f) {
            axisEvent.setLeft3DY(event.getAxisValue(MotionEvent.AXIS_Y));
        } else {
            axisEvent.setLeft3DY(0f);
        }
        if (Math.abs(event.getAxisValue(MotionEvent.AXIS_Z)) > 0.004f) {
            axisEvent.setRight3DZ(event.getAxisValue(MotionEvent.AXIS_Z));
        } else {
            axisEvent.setRight3DZ(0f);
        }
        if (Math.abs(event.getAxisValue(MotionEvent.AXIS_RZ)) > 0.004f) {
            axisEvent.setRight3DRZ(event.getAxisValue(MotionEvent.AXIS_RZ));
        } else {
            axisEvent.setRight3DRZ(0f);
        }
        // Falls back only when the first reading is exactly 0. If a pad reports only RTRIGGER 0.8,
        // gas reads GAS 0, then THROTTLE 0, then takes 0.8.
        float brake = event.getAxisValue(MotionEvent.AXIS_BRAKE);//游戏手柄的刹车踏板
        if (brake == 0)
            brake = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);//左侧扳机
        float gas = event.getAxisValue(MotionEvent.AXIS_GAS);//游戏手柄的踏板
        if (gas == 0)
            gas = event.getAxisValue(MotionEvent.AXIS_THROTTLE);//油门
        if (gas == 0)
			gas = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);//右侧扳机
        axisEvent.setL2(brake);
        axisEvent.setR2(gas);
        axisEvent.setMontionEvent(event);

        //事件回调
        if (event.getAxisValue(MotionEvent.AXIS_HAT_X) == 0
                && event.getAxisValue(MotionEvent.AXIS_HAT_Y) == 0) {

			// With the hat centred, left-stick movement past the dead zone returns
			// !axis_key_event. Right stick or trigger changes alone return false.
			if ((Math.abs(event.getAxisValue(MotionEvent.AXIS_X)) > 0.004f)
					|| (Math.abs(event.getAxisValue(MotionEvent.AXIS_Y)) > 0.004f)) {
				if(!enableKeyCustMap){
					eventListener.onGamesirAxisEvent(axisEvent);
				}else {
					CodeReceiverHelper.axisEventInterceptor(axisEvent, eventListener);
				}
				if(!axis_key_event) {
					return true;
				} else {
					return false;
				}
			} else {
				if(!enableKeyCustMap){
					eventListener.onGamesirAxisEvent(axisEvent);
				}else {
					CodeReceiverHelper.axisEventInterceptor(axisEvent, eventListener);
				}
				return false;
			}

        } else if (isHatModeFull()) {

            // In full mode the real hat values are passed on and the method returns false.
            axisEvent.setHatX(event.getAxisValue(MotionEvent.AXIS_HAT_X));
            axisEvent.setHatY(event.getAxisValue(MotionEvent.AXIS_HAT_Y));

			if(!enableKeyCustMap){
				eventListener.onGamesirAxisEvent(axisEvent);
			}else {
				CodeReceiverHelper.axisEventInterceptor(axisEvent, eventListener);
			}
            return false;

        } else if (isHatModeA() && !isHatModeFull()){

			// In mode A only (hat bits 1) the hat values are passed on and the method returns
			// true.
			axisEvent.setHatX(event.getAxisValue(MotionEvent.AXIS_HAT_X));
			axisEvent.setHatY(event.getAxisValue(MotionEvent.AXIS_HAT_Y));

			if(!enableKeyCustMap){
				eventListener.onGamesirAxisEvent(axisEvent);
			}else {
				CodeReceiverHelper.axisEventInterceptor(axisEvent, eventListener);
			}

			return true;

		} else if (isHatModeB() && !isHatModeFull()){


			//此处用模式来控制是否带有方向键的事件
            axisEvent.setHatX(0);
            // In mode B only (hat bits 2) the listener sees a centred hat, and the method returns
            // false.
            axisEvent.setHatY(0);

			if(!enableKeyCustMap){
				eventListener.onGamesirAxisEvent(axisEvent);
			}else {
				CodeReceiverHelper.axisEventInterceptor(axisEvent, eventListener);
			}

			return false;

		} else {


			// Reached only when the hat bits are 0; the real hat values are passed on and the
			// method returns false.
			axisEvent.setHatX(event.getAxisValue(MotionEvent.AXIS_HAT_X));
			axisEvent.setHatY(event.getAxisValue(MotionEvent.AXIS_HAT_Y));

			if(!enableKeyCustMap){
				eventListener.onGamesirAxisEvent(axisEvent);
			}else {
				CodeReceiverHelper.axisEventInterceptor(axisEvent, eventListener);
			}

			return false;
		}
	}

	/**
	 * 注册按钮组合功能<支持注册带手柄索引的组合按键>
	 * 
     * @param gamePadIndex 手柄索引
	 * @param name 组合按键名称，在方法onGamesirCompositeButtonEvent中返回
	 * @param gamesirButtons 手柄的按钮枚举
	 * @return 注册成功与否
	 */
	public boolean registerCompositeButtons(GamePadIndex gamePadIndex, String name, GamesirButton... gamesirButtons) {
		//初始化
		for (int i = 1; i <= maxSupportGamepadNumber; i++) {
			if (allComButtonMap.get(i) == null) {
				Map<Integer, List<String>> cButtonMap = new LinkedHashMap<Integer, List<String>>();
				allComButtonMap.put(i, cButtonMap);
			}
		}
		// A pad index outside 1..maxSupportGamepadNumber has no map, so nothing is stored, but
		// true is still returned. The new key is the map's size, so with keys 0 and 1 present the
		// entry goes under 2. Duplicate names are kept as separate entries.
		int gamepadIndex = gamePadIndex.value();
		if (name != null && allComButtonMap.get(gamepadIndex) != null) {
			List<String> cButtonList = new ArrayList<String>();
			cButtonList.add(name);
			for (GamesirButton button : gamesirButtons) {
				cButtonList.add(String.valueOf(button.value()));
			}
			int index = allComButtonMap.get(gamepadIndex).size();
			allComButtonMap.get(gamepadIndex).put(index, cButtonList);
			// The map is pushed to codeReceiverHelper, which OnDestory sets to null, so
			// registration must happen before teardown.
			codeReceiverHelper.setAllCompositeButton(allComButtonMap);
		}
		return true;
	}

	/**
	 * 注册按钮组合功能<为所有手柄索引注册组合按键>
	 * @param name 组合按键名称，在方法onGamesirCompositeButtonEvent中返回
	 * @param gamesirButtons 手柄的按钮枚举
	 * @return 注册成功与否
	 */
	public boolean registerCompositeButtons(String name, GamesirButton... gamesirButtons) {
		//初始化
		for (int i = 1; i <= maxSupportGamepadNumber; i++) {
			// Registers the same name and buttons on every pad 1..maxSupportGamepadNumber, each
			// under its own next key.
			if (allComButtonMap.get(i) == null) {
				Map<Integer, List<String>> cButtonMap = new LinkedHashMap<Integer, List<String>>();
				allComButtonMap.put(i, cButtonMap);
			}
			if (name != null && allComButtonMap.get(i) != null) {
				List<String> cButtonList = new ArrayList<String>();
				cButtonList.add(name);
				for (GamesirButton button : gamesirButtons) {
					cButtonList.add(String.valueOf(button.value()));
				}
				int index = allComButtonMap.get(i).size();
				allComButtonMap.get(i).put(index, cButtonList);
			}
		}
		// Pushed once after all pads are updated.
		codeReceiverHelper.setAllCompositeButton(allComButtonMap);
		return true;
	}

	/**
	 * 修改组合按键的按钮
	 * 
	 * @param gamePadIndex
	 *            gamepad索引
	 * @param name
	 *            组合键名称
	 * @param gamesirButtons
	 *            组合键的按钮值
	 * @return 修改成功与否
	 */
	public boolean modifyCompositeButtons(GamePadIndex gamePadIndex, String name, GamesirButton... gamesirButtons) {
		// Returns false when the pad has no map or no entry of that name exists.
		int gamepadIndex = gamePadIndex.value();
		// Works on allComButtonMap, which the registerCompositeButtons methods fill; the first
		// entry of that name is changed.
		if (name != null && allComButtonMap.get(gamepadIndex) != null) {
			int index = findCompositeKey(gamepadIndex, name);
			if (index >= 0) {
				List<String> cButtonList = new ArrayList<String>();
				cButtonList.add(name);
				for (GamesirButton button : gamesirButtons) {
					cButtonList.add(String.valueOf(button.value()));
				}
				// The entry keeps its key and takes the new buttons, so the old combination no
				// longer matches. The buttons are OR-ed on lookup, so their order does not matter.
				allComButtonMap.get(gamepadIndex).put(index, cButtonList);
				codeReceiverHelper.setAllCompositeButton(allComButtonMap);
				return true;
			}
		}
		return false;
	}

	/**
	 * 反注册组合键
	 * 
	 * @param gamePadIndex
	 *            gamepad索引
	 * @param name
	 *            组合键名称
	 */
	public void unregisterCompositeButtons(GamePadIndex gamePadIndex, String name) {
		// Removes only the first entry with that name, then pushes the updated map.
		int gamepadIndex = gamePadIndex.value();
		if (name != null && allComButtonMap.get(gamepadIndex) != null) {
			int index = findCompositeKey(gamepadIndex, name);
			if (index >= 0) {
				Map<Integer, List<String>> cButtonMap = allComButtonMap.get(gamepadIndex);
				cButtonMap.remove(index);
				// The keys are renumbered 0, 1, 2 so that the next registration's key (the map's
				// size) does not overwrite an entry.
				List<List<String>> rest = new ArrayList<List<String>>(cButtonMap.values());
				cButtonMap.clear();
				for (int i = 0; i < rest.size(); i++) {
					cButtonMap.put(i, rest.get(i));
				}
				codeReceiverHelper.setAllCompositeButton(allComButtonMap);
			}
		}
	}

	/**
	 * The key of the first composite registered under name on the pad, or -1.
	 */
	private static int findCompositeKey(int gamepadIndex, String name) {
		// Callers check that the pad's map exists before calling, since a null map would throw
		// here.
		for (Map.Entry<Integer, List<String>> entry : allComButtonMap.get(gamepadIndex).entrySet()) {
			if (name.equals(entry.getValue().get(0))) {
				return entry.getKey();
			}
		}
		return -1;
	}

	/**
	 * The name of the first composite on the pad whose buttons OR together to exactly mask, or null.
	 */
	public static String findComposite(int gamepadIndex, int mask) {
		// ORs the button values after the name. An entry ["X", "1", "2"] gives 3 and matches mask
		// 3 only; with 1, 2 and 4 pressed (7) it does not match. An entry with no buttons gives 0.
		Map<Integer, List<String>> cButtonMap = allComButtonMap.get(gamepadIndex);
		if (cButtonMap != null) {
			for (List<String> cButtonList : cButtonMap.values()) {
				int key = 0;
				for (int i = 1; i < cButtonList.size(); i++) {
					key |= Integer.parseInt(cButtonList.get(i));
				}
				if (key == mask) {
					return cButtonList.get(0);
				}
			}
		}
		return null;
	}

	/**
	 * 按下组合键
	 * 
	 * @param gamepadIndex
	 *            gamepad索引
	 * @param gamesirButton
	 *            按下的按钮
	 * @return 当前触发的组合键名称
	 */
	public String onKeyDown(int gamepadIndex, GamesirButton gamesirButton) {
        // Pad index 1 maps to slot 0 and pad 4 to slot 3; the modulo keeps an index past the
        // array's maxSupportGamepadNumber slots inside it.
        int index = gamepadIndex - 1;
        index %= buttonStates.length;
		// OR leaves the bit set if the same button reports down twice. A gamepadIndex below 1
		// gives a negative remainder in Java (0 gives -1), and the array access then throws.
		buttonStates[index] |= gamesirButton.value();
		return findComposite(gamepadIndex, buttonStates[index]);
	}

	/**
	 * 松开组合键
	 * 
	 * @param gamepadIndex
	 *            gamepad索引
	 * @param gamesirButton
	 *            松开的按钮
	 * @return 被松开的组合键名称
	 */
	public String onKeyUp(int gamepadIndex, GamesirButton gamesirButton) {
		// Returns the composite matched by the state before the release. With 3 pressed and button
		// 2 released, the slot becomes 1 but the lookup uses 3. XOR toggles the bit, so an up
		// without a matching down sets it.
		String ret = null;
		if (allComButtonMap.get(gamepadIndex) != null) {
            int[] states = buttonStates.clone();
			int index = gamepadIndex - 1;
			index %= buttonStates.length;
			buttonStates[index] ^= gamesirButton.value();
			ret = findComposite(gamepadIndex, states[index]);
		} else {
			int index = gamepadIndex - 1;
			index %= buttonStates.length;
			buttonStates[index] ^= gamesirButton.value();
		}
		return ret;
	}

	/*********************蓝牙相关******************************/
	
	/***
	 * 蓝牙搜索开始
	 */
	@Override
	public void onSearchStart() {
		LogUtil.e(GamesirUtil.LOGTAG,"InputInterceptor-->onSearchStart");
		MyWindowManager.updateConnLog("搜索设备开始...");
		// State numbers sent from these callbacks are: 1 search start, 15 search over, 4 bonded, 7
		// HID connected, 8 HID disconnected, 9 SPP connected, 10 SPP disconnected.
		StateEvent stateEvent = new StateEvent();
		stateEvent.setState(1);
		stateEvent.setFoundDevice(null);
		eventListener.onGamesirStateEvent(stateEvent);
	}

	/***
	 * 蓝牙搜索结束
	 */
	@Override
	public void onSearchOver() {
		LogUtil.e(GamesirUtil.LOGTAG,"InputInterceptor-->onSearchOver ");
		MyWindowManager.updateConnLog("搜索设备结束...");
		StateEvent stateEvent = new StateEvent();
		stateEvent.setState(15);
		stateEvent.setFoundDevice(null);
		eventListener.onGamesirStateEvent(stateEvent);
	}

	/***
	 * 发现Gamesir设备
	 */
	@Override
	public void onDeviceFound(BluetoothDevice bluetoothDevice) {
		LogUtil.d(GamesirUtil.LOGTAG,"InputInterceptor onDeviceFound "+bluetoothDevice.getName()+ "  bondState = "+bluetoothDevice.getBondState() );
		// Only names accepted by checkHidDeviceName go on. An unbonded device is paired, a bonded
		// one goes straight to onBondedSuccess, and a device still bonding is ignored.
		if(GamesirUtil.checkHidDeviceName(bluetoothDevice.getName())){
			MyWindowManager.updateConnLog("发现设备 "+bluetoothDevice.getName());
			if (BluetoothDevice.BOND_NONE == bluetoothDevice.getBondState()) {
				LogUtil.d(GamesirUtil.LOGTAG,"InputInterceptor onDeviceFound --> hidConnectUtil.pair");
				MyWindowManager.updateConnLog(bluetoothDevice.getName()+" 正在绑定...");
				hidConnectUtil.pair(bluetoothDevice);
			}else if (BluetoothDevice.BOND_BONDED == bluetoothDevice.getBondState()){
				LogUtil.d(GamesirUtil.LOGTAG,"InputInterceptor onDeviceFound --> onBonded(bluetoothdevice)");
				MyWindowManager.updateConnLog(bluetoothDevice.getName()+" 绑定成功");
				onBondedSuccess(bluetoothDevice);
			}
		}
		
	}

	/***
	 * 绑定成功
	 */
	@Override
	public void onBondedSuccess(BluetoothDevice bluetoothDevice) {
		LogUtil.d(GamesirUtil.LOGTAG,"InputInterceptor-->onBondedSuccess  "+bluetoothDevice.getName());
		if(GamesirUtil.checkHidDeviceName(bluetoothDevice.getName())){
			StateEvent stateEvent = new StateEvent();
			stateEvent.setState(4);
			stateEvent.setFoundDevice(new FoundDevice(bluetoothDevice.getName(), bluetoothDevice, 0));
			eventListener.onGamesirStateEvent(stateEvent);
			// The BluetoothInstance SPP setting decides whether a bonded device is connected over
			// SPP or HID.
			if(BluetoothInstance.getInstance().isConnSPP()){
				BluetoothInstance.getInstance().startServiceConnectToSPP(mContext, stateEvent.getFoundDevice());
			}else {
				BluetoothInstance.getInstance().connectToHid(mContext, stateEvent.getFoundDevice());
			}
		}

		
	}

	/***
	 * 绑定失败
	 */
	@Override
	public void onBondedFaild(BluetoothDevice bluetoothDevice) {
		LogUtil.e(GamesirUtil.LOGTAG,"InputInterceptor-->onBondedFaild  "+bluetoothDevice.getName());
		if(GamesirUtil.checkHidDeviceName(bluetoothDevice.getName())){
			MyWindowManager.updateConnLog(bluetoothDevice.getName()+" 绑定失败");
		}
	}

	/***
	 * 解除绑定成功
	 */
	@Override
	public void onUnBonded(BluetoothDevice bluetoothDevice) {
		LogUtil.e(GamesirUtil.LOGTAG,"InputInterceptor-->onUnBonded   "+bluetoothDevice.getName());
		if(GamesirUtil.checkHidDeviceName(bluetoothDevice.getName())){
			MyWindowManager.updateConnLog(bluetoothDevice.getName()+" 解绑成功");
		}

		
	}

	/***
	 * HID设备被连接
	 */
	@Override
	public void onHidConnected(BluetoothDevice bluetoothDevice) {

		LogUtil.d(GamesirUtil.LOGTAG, "InputInterceptor-->onHidConnected STATE_HID_CONNECTED ");
		LogUtil.o("onHidConnected name:" + bluetoothDevice.getName() + ",mac:" + bluetoothDevice.getAddress() + ",others:" + bluetoothDevice.getType());
		if (GamesirUtil.checkHidDeviceName(bluetoothDevice.getName())) {
			// Updates the shared MyWindowManager flags and UI first, then the static flag and the
			// listener, and finally reports usage if reporting is enabled.
			MyWindowManager.isHIDConnnected = true;
			MyWindowManager.conn_dev_name = bluetoothDevice.getName();
			MyWindowManager.updateHidStatus("断开");
			MyWindowManager.updateConnLog(bluetoothDevice.getName() + " HID模式连接成功");
			MyWindowManager.updateConnIcon();
			gamesirHidConnected = true;
			StateEvent stateEvent = new StateEvent();
			stateEvent.setState(7);
			eventListener.onGamesirStateEvent(stateEvent);
			LogUtil.o("onHidConnected hid connect dev  " + bluetoothDevice.getName() + bluetoothDevice.getAddress());
			report_usage(mContext, bluetoothDevice.getName(), android.os.Build.MODEL, HID_CONNECT_MODEL);
		}
	}

	/***
	 * HID设备连接断开
	 */
	@Override
	public void onHidDisConnected(BluetoothDevice bluetoothDevice) {
		LogUtil.e(GamesirUtil.LOGTAG,"InputInterceptor-->onHidDisConnected STATE_HID_DISCONNECTED ");
		if(GamesirUtil.checkHidDeviceName(bluetoothDevice.getName())){
			MyWindowManager.updateConnLog(bluetoothDevice.getName()+" HID模式断开连接");
			MyWindowManager.isHIDConnnected = false;
			// On disconnect the device name is still stored as conn_dev_name, not cleared.
			MyWindowManager.conn_dev_name = bluetoothDevice.getName();
			MyWindowManager.updateHidStatus("连接");
			MyWindowManager.updateConnIcon();
			
			gamesirHidConnected = false;
			StateEvent stateEvent = new StateEvent();
			stateEvent.setState(8);
			eventListener.onGamesirStateEvent(stateEvent);
		}

	}

	@Override
	public void onSPPConnected(BluetoothDevice gamesirBluetoothDevice) {
		LogUtil.d(GamesirUtil.LOGTAG,"6--> InputInterceptor-->onSPPConnected");
		// Mirrors onHidConnected for SPP: shared flag, status text, icon, static flag, state 9,
		// then the usage report.
		if(GamesirUtil.checkHidDeviceName(gamesirBluetoothDevice.getName())){
			MyWindowManager.updateConnLog(gamesirBluetoothDevice.getName()+" SPP模式连接成功");
			MyWindowManager.isSPPConnnected = true;
			MyWindowManager.conn_dev_name = gamesirBluetoothDevice.getName();
			MyWindowManager.updateSppStatus("断开");
			MyWindowManager.updateConnIcon();
			gamesirSppConnected = true;
			StateEvent stateEvent = new StateEvent();
			stateEvent.setState(9);
			eventListener.onGamesirStateEvent(stateEvent);
			report_usage(mContext, gamesirBluetoothDevice.getName(), android.os.Build.MODEL, SPP_CONNECT_MODEL);
		}
	}

	@Override
	public void onSPPDisConnected(BluetoothDevice gamesirBluetoothDevice) {

		LogUtil.e(GamesirUtil.LOGTAG,"dis--> 7--> InputInterceptor-->onSPPDisConnected");
		// Mirrors onHidDisConnected for SPP, sending state 10.
		if(GamesirUtil.checkHidDeviceName(gamesirBluetoothDevice.getName())){
			MyWindowManager.updateConnLog(gamesirBluetoothDevice.getName()+" SPP模式断开连接");
			MyWindowManager.isSPPConnnected = false;
			MyWindowManager.conn_dev_name = gamesirBluetoothDevice.getName();
			MyWindowManager.updateSppStatus("连接");
			MyWindowManager.updateConnIcon();
			gamesirSppConnected = false;
			StateEvent stateEvent = new StateEvent();
			stateEvent.setState(10);
			eventListener.onGamesirStateEvent(stateEvent);
		}
	}

	/**
	 * The arguments are passed unchanged to the BluetoothInstance singleton.
	 */
	public void Vibrate(int leftP,int rightP,int time) {
		Log.e("hys", "Vibrate");
		BluetoothInstance.getInstance().Vibrate(leftP,rightP,time);
	}

	public void ControlLED(int led,boolean on) {
		Log.e("hys", "ControlLED");
		BluetoothInstance.getInstance().ControlLED(led, on);
	}

	public void SetTouchMode(TouchMode mode) {
		G5TouchBtnsManager.setMode(mode);
	}

	public void SetTouchMode(int mode) {
		// mode is an ordinal into TouchMode; an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		G5TouchBtnsManager.setMode(TouchMode.values()[mode]);
	}

	/**
	 * The button is added before its position, radius, joystick ratio and jit are set on the same
	 * manager singleton.
	 */
	public void addG5Btn(G5TouchBtnsManager.G5BtnID btnID,int x,int y,int r,int rightJoystickRatio,int jit) {
		G5TouchBtnsManager manager = G5TouchBtnsManager.getInstance();
		manager.addBtn(btnID);
		manager.setXYR(btnID, x, y, r);
		manager.setRightjoystickratio(btnID, rightJoystickRatio);
		manager.setJit(btnID, jit);
	}

	/**
	 * btnID is an ordinal into G5BtnID, so an out-of-range value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void addG5Btn(int btnID,int x,int y,int r,int rightJoystickRatio,int jit) {
		addG5Btn(G5TouchBtnsManager.G5BtnID.values()[btnID], x, y, r, rightJoystickRatio, jit);
	}

	public void clearAllG5Btn() {
		G5TouchBtnsManager.getInstance().removeAll();
	}

	/**
	 * Hands the G5TouchBtnsManager singleton to CodeReceiverHelper; addG5Btn and clearAllG5Btn
	 * work on that same instance.
	 */
	public void init() {
		CodeReceiverHelper.setG5TouchBtnsManager(G5TouchBtnsManager.getInstance());
	}

	/**
	 * Supplies the name and ids when an event's getDevice() is null. It is a non-static inner
	 * class, so it is created through an instance, as interceptor.new InputDeviceInfo().
	 */
	public class InputDeviceInfo{
		public String name;
		public int vendorId;
		public int productId;
	}
	
}
