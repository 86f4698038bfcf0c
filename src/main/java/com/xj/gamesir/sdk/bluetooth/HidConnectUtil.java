/*
 * Finds, connects, disconnects, pairs and renames Bluetooth HID game controllers, and lists
 * matching USB HID devices. Connecting, disconnecting and (below API 28) listing are asynchronous:
 * a public method stores its target device or listener in a field, then requests a profile proxy
 * for the HID host profile, and the matching ServiceListener acts once the proxy arrives.
 * Framework methods not reachable through the public API are called by reflection, and every
 * failure is caught and then printed, logged or ignored. The device and listener fields are
 * shared, so a later call replaces the target that an earlier pending callback will read.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.xj.gamesir.sdk.usb.UsbHidDevice;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class HidConnectUtil {

    private static final String TAG = "HidConnectUtil";
    Context context;
    /**
     * Shared by listListener and connectListener: listListener clears it before refilling,
     * connectListener only appends, and this same list object is what callers receive.
     */
    ArrayList<BluetoothDevice> connectedDevices =new ArrayList<>();
    Method reflectedMethod;
    /**
     * Target of the latest connect, disconnect, pair, unPair or rename call; the proxy listeners
     * read it when their callback fires.
     */
    private BluetoothDevice device;

    public HidConnectUtil(Context context) {
        this.context = context;
    }


    /**
     * Finds the HID host profile id by name among BluetoothProfile's public static final fields,
     * accepting HID_HOST or INPUT_DEVICE, whichever getFields yields first; returns -1 when
     * neither exists or reading fails.
     */
    public static int getInputDeviceHiddenConstant() {
        Field[] fields = BluetoothProfile.class.getFields();
        for (Field field : fields) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod) && Modifier.isPublic(mod) &&
                    Modifier.isFinal(mod)) {
                try {
                       if (field.getName().equals("HID_HOST")) {
                       // A null receiver works here because only static fields pass the modifier
                       // check.
                       return field.getInt(null);
                    }else if(field.getName().equals("INPUT_DEVICE")){
                     return field.getInt(null);
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        return -1;
    }

    /**
     * Receives the supported controllers that are currently connected.
     */
    public interface GetHidConnectListListener {
        void getSuccess(ArrayList<BluetoothDevice> list);
    }
    /**
     * Only records the device and requests the proxy; the connect itself happens later in
     * connectListener.onServiceConnected.
     */
    public void connect(BluetoothDevice device) {
        this.device=device;
        try {
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, connectListener, getInputDeviceHiddenConstant());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same deferred pattern as connect, routed through disconnectListener.
     */
    public void disconnect(BluetoothDevice device) {
        this.device=device;
        try {
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, disconnectListener, getInputDeviceHiddenConstant());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Unlike unPair, this leaves the shared device field untouched and logs failures under the
     * "ble" tag.
     */
    public void unpairDevice(BluetoothDevice device) {
        try {
            Method removeBond;
            removeBond = device.getClass().getMethod("removeBond", (Class[]) null);

            removeBond.setAccessible(true);
            removeBond.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("ble", e.toString());
        }
    }

    /**
     * Starts bonding through the createBond method looked up by reflection; its boolean result is
     * discarded.
     */
    public void pair(BluetoothDevice device){
        this.device=device;
        try {
            Method createBondMethod=BluetoothDevice.class.getMethod("createBond");
            createBondMethod.invoke(this.device);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void unPair(BluetoothDevice device){
        this.device=device;
        try {
            Method removeBondMethod=BluetoothDevice.class.getMethod("removeBond");
            removeBondMethod.invoke(this.device);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns setAlias's own result, or false when the lookup or call throws.
     */
    public Boolean rename(BluetoothDevice device,String newName){
        this.device=device;
        try {
            Method setAliasMethod=BluetoothDevice.class.getMethod("setAlias",String.class);
           return (Boolean) setAliasMethod.invoke(this.device,newName);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
   /**
    * Holds the caller's callback on the pre-API-28 path until listListener fires.
    */
   GetHidConnectListListener listener;
    public void getHidConnectList(GetHidConnectListListener listListener){
        // From API 28 the list is built synchronously and delivered on the calling thread; a null
        // listener is then skipped.
        if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
           ArrayList<BluetoothDevice> connect_List= getConnectedHidDevices(context);
            if (listListener!=null){
                listListener.getSuccess(connect_List);
            }
        }else{
            this.listener=listListener;
            try {
                // The this. prefix selects the ServiceListener field, since the parameter has the
                // same name.
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, this.listListener, getInputDeviceHiddenConstant());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private BluetoothProfile.ServiceListener listListener=new  BluetoothProfile.ServiceListener(){
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            try {
                LogUtil.d(GamesirUtil.LOGTAG,"onServiceConnected getlist");
                if (profile == getInputDeviceHiddenConstant()) { //HID_HOST
                    // Clearing first keeps only devices reported by this proxy, filtered by
                    // GamesirUtil.isDeviceSupport.
                    connectedDevices.clear();
                    List<BluetoothDevice> devices =  proxy.getConnectedDevices();
                    for (BluetoothDevice connectedDevice : devices) {
                        LogUtil.d(GamesirUtil.LOGTAG,"getlist connectedDevices  name = "+connectedDevice.getName());
                      boolean isSuppot=GamesirUtil.isDeviceSupport(connectedDevice.getName());
                        if (isSuppot){
                            connectedDevices.add(connectedDevice);
                            LogUtil.d(GamesirUtil.LOGTAG,"getlist connectedDevices add  "+connectedDevice.getName());
                        }
                    }
                }
              // Called even when the profile id did not match, delivering whatever the shared list
              // holds.
              listener.getSuccess(connectedDevices);
            }catch (Exception e){

            }
        }
        @Override
        public void onServiceDisconnected(int profile) {
        }
    };

    private BluetoothProfile.ServiceListener connectListener=new  BluetoothProfile.ServiceListener(){
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            try {
                if (profile == getInputDeviceHiddenConstant()) { //HID_HOST
                    List<BluetoothDevice> devices =  proxy.getConnectedDevices();
                    for (BluetoothDevice connectedDevice : devices) {
                        // A name is kept if, after trimming, it contains "Gamesir", or if it
                        // equals "SKY-001" exactly; for example "Gamesir-G4 " matches, but
                        // "SKY-001 " does not, because equals compares the untrimmed name.
                        String englishname="Gamesir";
                        // getName can return null for a device whose name is not cached; such a
                        // device is not added.
                        if ((connectedDevice.getName() != null && connectedDevice.getName().trim().contains(englishname))||"SKY-001".equals(connectedDevice.getName())){
                            connectedDevices.add(connectedDevice);
                        }
                    }
                    // With no stored device, the callback only gathers matching devices.
                    if(device!=null){
                        LogUtil.d(GamesirUtil.LOGTAG,"proxy name = "+proxy.getClass().getName());
                        // connect is looked up on the proxy's runtime class, since the
                        // BluetoothProfile interface does not declare it.
                        Method connect = proxy.getClass().getMethod("connect", BluetoothDevice.class);
                        connect.invoke(proxy, device);
                    }
                }
            }catch (Exception e){

            }
        }
        @Override
        public void onServiceDisconnected(int profile) {

            LogUtil.d(GamesirUtil.LOGTAG,"------- onServiceDisconnected");
        }
    };
    /**
     * Mirrors connectListener but only invokes the proxy's disconnect on the stored device,
     * without touching connectedDevices.
     */
    private BluetoothProfile.ServiceListener disconnectListener=new  BluetoothProfile.ServiceListener(){
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            try {
                if (profile == getInputDeviceHiddenConstant()) { //HID_HOST
                    if(device!=null){
                        LogUtil.d(GamesirUtil.LOGTAG,"disconnect proxy name = "+proxy.getClass().getName());
                        Method disconnect = proxy.getClass().getMethod("disconnect", BluetoothDevice.class);
                        disconnect.invoke(proxy, device);
                    }
                }
            }catch (Exception e){

            }
        }
        @Override
        public void onServiceDisconnected(int profile) {
            LogUtil.d(GamesirUtil.LOGTAG,"disconnect ------- onServiceDisconnected");
        }
    };

    /**
     * Only when the adapter-wide connection state equals STATE_CONNECTED are bonded devices
     * scanned; each is kept if its isConnected method returns true and GamesirUtil.isDeviceSupport
     * accepts its name. Returns an empty list when the adapter is not connected, or the devices
     * gathered so far if a reflective call throws.
     */
    private static ArrayList<BluetoothDevice> getConnectedHidDevices(Context context) {
        ArrayList<BluetoothDevice> connectDevices=new ArrayList<>();
        BluetoothManager manager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter mBluetoothAdapter = manager.getAdapter();
        try {
            final Method getConnectionState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            getConnectionState.setAccessible(true);
            // getConnectionState is declared on BluetoothAdapter but called by reflection, so it
            // is made accessible first.
            int state = (int) getConnectionState.invoke(mBluetoothAdapter);

            if (state == BluetoothAdapter.STATE_CONNECTED) {
                LogUtil.i(TAG, "BluetoothAdapter.STATE_CONNECTED");
                // Only bonded devices are candidates, so a connected but unbonded controller is
                // never listed.
                final Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
                LogUtil.i(TAG, "devices:" + devices.size());
                for (BluetoothDevice device : devices) {
                    Method isConnected = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    getConnectionState.setAccessible(true);
                    boolean isconnected= (boolean) isConnected.invoke(device);
                    if (isconnected){
                        boolean isSuppot=GamesirUtil.isDeviceSupport(device.getName());
                        if (isSuppot){
                            connectDevices.add(device);
                            LogUtil.i(TAG, "get HidDevice,deviceName:" + device.getName());
                        }

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return connectDevices;
    }
    /**
     * Keeps enumerated USB HID devices whose product name equals "GameSir-X2 Type-C" ignoring
     * case, since both sides are lowercased; a null product name throws inside the try, so the
     * list gathered before it is returned.
     */
    static  ArrayList<UsbHidDevice> getUsbHidDevices(Context context){
        ArrayList<UsbHidDevice> usbHidDeviceArrayList=new ArrayList<>();
        try {
            UsbHidDevice[] usbHidDeviceArray= UsbHidDevice.enumerate(context, 0,0);
            if (usbHidDeviceArray.length>0){
                for (UsbHidDevice usbHidDevice : usbHidDeviceArray) {
                    if (usbHidDevice!=null&&usbHidDevice.getUsbDevice()!=null&&"GameSir-X2 Type-C".toLowerCase().equals(usbHidDevice.getUsbDevice().getProductName().toLowerCase())){
                        usbHidDeviceArrayList.add(usbHidDevice);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return  usbHidDeviceArrayList;
    }
}
