package com.xj.gamesir.sdk.floatwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * What the floating connection window shows: the connection log, the label of the BLE, HID and SPP
 * buttons ("连接" connect / "断开" disconnect) and whether a pad is connected (the icon), with the
 * connection flags the library keeps per kind. While FloatWindowService runs it also shows them in
 * overlay windows added through the service's WindowManager: the connection window (log and one
 * button per kind, pressing it connects or disconnects that kind), the connection icon (a small
 * square, green while a pad is connected, grey otherwise) and the custom key map view. Views are
 * touched on the main thread only; every update posts a redraw there.
 */
public class MyWindowManager {
    private static final int MAX_LOG_LINES = 50;

    public static String conn_dev_name = "";
    public static boolean isBLEConnnected = false;
    public static boolean isUSBGCMConnnected = false;
    public static boolean isHIDConnnected = false;
    public static boolean isSPPConnnected = false;

    public static final List<String> connLog = new ArrayList<String>();
    public static String bleStatus = "连接";
    public static String hidStatus = "连接";
    public static String sppStatus = "连接";
    public static boolean padConnected = false;

    private static final String DISCONNECT = "断开";
    private static final int[] ICON_GRAVITY = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
            Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT};
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Context context;
    private static WindowManager windowManager;
    private static LinearLayout dialog;
    private static TextView logView;
    private static Button bleButton, hidButton, sppButton;
    private static TextView icon;
    private static CustomKeyMapView keyMapView;

    /** Adds a line to the connection log, keeping the last MAX_LOG_LINES. */
    public static void updateConnLog(String line) {
        LogUtil.d(GamesirUtil.LOGTAG, "connLog: " + line);
        synchronized (connLog) {
            connLog.add(line);
            if (connLog.size() > MAX_LOG_LINES) {
                connLog.remove(0);
            }
        }
        refresh();
    }

    public static void updateBleStatus(String text) {
        bleStatus = text;
        refresh();
    }

    public static void updateHidStatus(String text) {
        hidStatus = text;
        refresh();
    }

    public static void updateSppStatus(String text) {
        sppStatus = text;
        refresh();
    }

    /** A pad counts as connected over any kind, or while the system lists a supported pad. */
    public static void updateConnIcon() {
        padConnected = isBLEConnnected || isUSBGCMConnnected || isHIDConnnected || isSPPConnnected
                || !InputDeviceUtil.gamepadNames.isEmpty();
        refresh();
    }

    /** FloatWindowService.onCreate: windows go through the service's WindowManager from now on. */
    static void attach(Context service) {
        context = service;
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        refresh();
    }

    /** FloatWindowService.onDestroy (main thread): removes every window. */
    static void detach() {
        remove(icon);
        remove(dialog);
        remove(keyMapView);
        icon = null;
        dialog = null;
        keyMapView = null;
        windowManager = null;
        context = null;
    }

    /** Redraws the open windows on the main thread (and shows, moves or hides the icon). */
    public static void refresh() {
        handler.post(MyWindowManager::render);
    }

    public static void openDialog() {
        handler.post(() -> {
            if (windowManager == null || dialog != null) {
                return;
            }
            dialog = new LinearLayout(context);
            dialog.setOrientation(LinearLayout.VERTICAL);
            dialog.setBackgroundColor(Color.WHITE);
            dialog.setPadding(24, 24, 24, 24);
            logView = new TextView(context);
            logView.setTextColor(Color.BLACK);
            dialog.addView(logView);
            BluetoothInstance bt = BluetoothInstance.getInstance();
            bleButton = addButton(v -> {
                if (DISCONNECT.equals(bleStatus)) bt.disConnectBLE(context); else bt.autoConnectToBLE(context);
            });
            hidButton = addButton(v -> {
                if (DISCONNECT.equals(hidStatus)) bt.disConnectHID(context); else bt.autoConnectToHID(context);
            });
            sppButton = addButton(v -> {
                if (DISCONNECT.equals(sppStatus)) bt.disConnectSPP(context); else bt.autoConnectToSPP(context);
            });
            addButton(v -> closeDialog()).setText("关闭");
            if (!add(dialog, params(Gravity.CENTER))) {
                dialog = null;
            }
            render();
        });
    }

    public static void closeDialog() {
        handler.post(() -> {
            remove(dialog);
            dialog = null;
        });
    }

    public static void openKeyMapView() {
        handler.post(() -> {
            if (windowManager != null && keyMapView == null) {
                keyMapView = new CustomKeyMapView(context);
                if (!add(keyMapView, params(Gravity.CENTER))) {
                    keyMapView = null;
                }
                render();
            }
        });
    }

    public static void closeKeyMapView() {
        handler.post(() -> {
            remove(keyMapView);
            keyMapView = null;
        });
    }

    private static Button addButton(View.OnClickListener listener) {
        Button button = new Button(context);
        button.setOnClickListener(listener);
        dialog.addView(button);
        return button;
    }

    private static void render() {
        if (windowManager == null) {
            return;
        }
        if (FloatWindowConfig.isDisplayConnectIcon()) {
            int loc = FloatWindowConfig.ICON_LOCATION;
            WindowManager.LayoutParams lp = params(ICON_GRAVITY[loc >= 0 && loc < 4 ? loc : 0]);
            lp.height = (int) (24 * context.getResources().getDisplayMetrics().density);
            lp.width = lp.height * 3 / 2;
            if (icon == null) {
                icon = new TextView(context);
                icon.setText("Pad");
                icon.setTextSize(11);
                icon.setGravity(Gravity.CENTER);
                icon.setOnClickListener(v -> openDialog());
                if (!add(icon, lp)) {
                    icon = null;
                }
            } else {
                windowManager.updateViewLayout(icon, lp);
            }
            if (icon != null) {
                icon.setBackgroundColor(padConnected ? 0xFF2E7D32 : 0xFF9E9E9E);
                icon.setTextColor(padConnected ? Color.WHITE : Color.BLACK);
            }
        } else {
            remove(icon);
            icon = null;
        }
        if (dialog != null) {
            synchronized (connLog) {
                logView.setText(TextUtils.join("\n", connLog.subList(Math.max(0, connLog.size() - 10), connLog.size())));
            }
            bleButton.setText("BLE " + bleStatus);
            hidButton.setText("HID " + hidStatus);
            sppButton.setText("SPP " + sppStatus);
        }
        if (keyMapView != null) {
            keyMapView.refresh();
        }
    }

    private static WindowManager.LayoutParams params(int gravity) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        lp.gravity = gravity;
        return lp;
    }

    /** False when the system refuses the window (no overlay permission). */
    private static boolean add(View view, WindowManager.LayoutParams lp) {
        try {
            windowManager.addView(view, lp);
            return true;
        } catch (RuntimeException e) {
            LogUtil.e(GamesirUtil.LOGTAG, "overlay refused (SYSTEM_ALERT_WINDOW not granted?): " + e);
            return false;
        }
    }

    private static void remove(View view) {
        if (view != null && windowManager != null) {
            windowManager.removeView(view);
        }
    }
}
