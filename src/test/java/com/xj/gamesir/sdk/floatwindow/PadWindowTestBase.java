/*
 * Base for the floating-window tests. Before each test it resets the library's static window and
 * connection state, creates FloatWindowService and registers its binder so bindService returns it,
 * then starts a resumed InputInterceptor whose listener records button events. After each test it
 * destroys both and restores reporting. The helpers idle the main looper, list the views added to
 * the window manager, make a named shadow Bluetooth device, and read or search a window's texts.
 */
package com.xj.gamesir.sdk.floatwindow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xj.gamesir.sdk.AxisEvent;
import com.xj.gamesir.sdk.ButtonEvent;
import com.xj.gamesir.sdk.CompositeButtonEvent;
import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.StateEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's side: an InputInterceptor with a listener, resumed, with FloatWindowService bound
 * (the shadow binds the running service), no statistics requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PadWindowTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final List<ButtonEvent> buttons = new ArrayList<>();
    protected final IGameSirEventListener listener = new IGameSirEventListener() {
        public void onGamesirButtonEvent(ButtonEvent e) { buttons.add(e); }
        public void onGamesirAxisEvent(AxisEvent e) { }
        public void onGamesirCompositeButtonEvent(CompositeButtonEvent e) { }
        public void onGamesirStateEvent(StateEvent e) { }
    };
    protected InputInterceptor ii;
    private ServiceController<FloatWindowService> service;

    @Before
    public void startGame() {
        // Marks the library's first run as done, with now as its last time, in its own preferences
        // file.
        app.getSharedPreferences("gamesir_config", 0).edit().putBoolean("gamesir_isFirst", false)
                .putLong("gamesir_lastTime", System.currentTimeMillis()).commit();
        // Static, so stopGame turns it back on for other tests.
        InputInterceptor.setReportEnabled(false);
        // the library's static state, as in a fresh process
        FloatWindowConfig.setDisplayConnectIcon(false);
        FloatWindowConfig.ICON_LOCATION = 0;
        MyWindowManager.isBLEConnnected = MyWindowManager.isHIDConnnected = MyWindowManager.isSPPConnnected = false;
        MyWindowManager.updateConnIcon();
        // The service's binder is handed to the shadow application, which returns it to any
        // bindService call for FloatWindowService.
        service = Robolectric.buildService(FloatWindowService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FloatWindowService.class), service.get().onBind(null));
        restartGame();
    }

    /** A new interceptor, as after a restart of the game. */
    protected void restartGame() {
        // The old interceptor is destroyed first, so two instances never hold the service or the
        // windows at once.
        if (ii != null) {
            ii.onDestroy();
        }
        ii = new InputInterceptor(app, listener);
        ii.onResume();
        idle();
    }

    @After
    public void stopGame() {
        ii.onDestroy();
        service.destroy();
        idle();
        InputInterceptor.setReportEnabled(true);
    }

    protected static void idle() {
        // Runs the tasks posted to the main thread, such as window adds and updates, before a test
        // reads the windows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected List<View> windows() {
        // The shadow window manager's list of added views; a window that was removed no longer
        // appears.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    protected static BluetoothDevice pad(String name) {
        // The same address on every call, so a connect and a later disconnect refer to the same
        // device; only the name is set.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        return device;
    }

    /** The texts of a window, joined with "|". */
    protected static String text(View view) {
        // Depth first. Every child adds '|', even a leaf with no text, so a group holding a
        // TextView "A" and an ImageView gives "A||".
        if (view instanceof ViewGroup) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((ViewGroup) view).getChildAt(i))).append('|');
            }
            return sb.toString();
        }
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    protected static View find(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Exact match on the text's characters, and the first match in depth-first order wins.
        // Returns null when no TextView matches.
        return view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? view : null;
    }
}
