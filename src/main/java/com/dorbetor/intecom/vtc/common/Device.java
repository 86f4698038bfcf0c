package com.dorbetor.intecom.vtc.common;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * What the SDK reports about the device it runs on.
 */
public class Device {
    public static final String manufacturer = Build.MANUFACTURER;
    public static final String modelName = Build.MODEL;
    public static final String osVersion = Build.VERSION.RELEASE;

    /**
     * The Google advertising id, or "" when Google Play services cannot give it. Blocks, so it
     * must not run on the main thread.
     */
    public static String getAdsId(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return info.getId() == null ? "" : info.getId();
        } catch (Exception e) {
            Common.showLog("getAdsId: " + e);
            return "";
        }
    }

    /**
     * The device's first IPv4 address that is not a loopback one, or "" when it has none.
     */
    public static String getIpAddress(Context context) throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces == null) {
            return "";
        }
        for (NetworkInterface networkInterface : Collections.list(interfaces)) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                    return address.getHostAddress();
                }
            }
        }
        return "";
    }
}
