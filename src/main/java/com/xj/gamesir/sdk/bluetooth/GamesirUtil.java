/*
 * Static helpers that classify Bluetooth device names by case-insensitive substring, log the first
 * missing manifest permission or service declaration, and log a short call stack.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;

import java.util.List;

public class GamesirUtil
{
	public static String LOGTAG = "gamesir";
    /**
     * Accepts a supported name unless it also contains "ble" or "gcm" in any case; isDeviceSupport
     * rejects a null or empty name before toLowerCase runs here.
     */
    public static boolean checkHidDeviceName(String name) {
		return isDeviceSupport(name) && !name.toLowerCase().contains("ble") && !name.toLowerCase().contains("gcm");
	}
 
    public static boolean isDeviceSupport(String name) {
		return isGamesirDevice(name) || isMIGU(name);
	}

	private static boolean isGamesirDevice(String name) {
		return !TextUtils.isEmpty(name) && name.toLowerCase().contains("Gamesir".toLowerCase());
	}

	/**
	 * True for names containing any of the three listed model substrings, compared in lower case;
	 * null or empty names give false.
	 */
	public static boolean isMIGU(String name) {
		return !TextUtils.isEmpty(name) && (name.toLowerCase().contains("MIGU-MGV".toLowerCase()) 
				|| name.toLowerCase().contains("mgv2100".toLowerCase())
				|| name.toLowerCase().contains("mgv2110".toLowerCase()));
	}
	/**
	 * Stops at the first missing permission or unregistered service and logs only that one. It
	 * neither throws nor returns a result, so later checks run only once every earlier one passes.
	 */
	public static void checkIntegrationSDK(Context context) {
		if (!hasPermission(context, Manifest.permission.BLUETOOTH)) {
			Log.e(LOGTAG, "has not get " + Manifest.permission.BLUETOOTH);
			return;
		}

		if (!hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)) {
			Log.e(LOGTAG, "has not get " + Manifest.permission.BLUETOOTH_ADMIN);
			return;
		}

		if (!hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			Log.e(LOGTAG, "has not get " + Manifest.permission.ACCESS_COARSE_LOCATION);
			return;
		}

		if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
			Log.e(LOGTAG, "has not get " + Manifest.permission.ACCESS_FINE_LOCATION);
			return;
		}

		if (!hasPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
			Log.e(LOGTAG, "has not get " + Manifest.permission.SYSTEM_ALERT_WINDOW);
			return;
		}

		if (!hasPermission(context, Manifest.permission.INTERNET)) {
			Log.e(LOGTAG, "has not get " + Manifest.permission.INTERNET);
			return;
		}

		if (!isServiceRegistered(context, GamesirService.class)) {
			Log.e(LOGTAG, "has not get " + GamesirService.class.getName());
			return;
		}

		if (!isServiceRegistered(context, FloatWindowService.class)) {
			Log.e(LOGTAG, "has not get " + FloatWindowService.class.getName());
			return;
		}

		if (!isServiceRegistered(context, BluetoothBLeService.class)) {
			LogUtil.e(LOGTAG, "has not get " + BluetoothBLeService.class.getName());
			return;
		}
	}
	
	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Resolves an explicit intent for the class against the installed package; a service not
	 * declared in the manifest yields an empty list and so false.
	 */
	private static boolean isServiceRegistered(Context context, final Class service) {
		final PackageManager pm = context.getPackageManager();
		final Intent intent = new Intent(context, service);
		final List resolveInfo = pm.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfo.size() > 0;
	}
	
	public static void printCallStack() {
		StackTraceElement[] elements = new Throwable().getStackTrace();
		if (elements != null) {
			// Frame 0 is printCallStack itself, so the loop from 1 logs at most four frames: the
			// caller and up to three above it.
			int len = 5;
			if (len > elements.length) {
				len = elements.length;
			}
			int i;
			String stacktrace = "callstack:\n";
			for (i = 1; i < len; i += 1) {
				stacktrace += elements[i].getClassName() + "/" + elements[i].getFileName() + "/" + elements[i]
						.getMethodName() + "\n";
			}
			LogUtil.d(LOGTAG, stacktrace);
		}
	}
}
