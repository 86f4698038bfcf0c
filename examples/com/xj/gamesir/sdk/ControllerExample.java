/*
 * Exercises the controller library from the game's side under Robolectric. GameActivity creates an
 * InputInterceptor in onCreate, registers an "A+B" composite on pad 1, forwards its resume,
 * destroy, key and generic-motion calls to it, and prints every listener callback. The test builds
 * the activity, feeds it key and joystick events that key, stick and fromPad tie to the simulated
 * PAD device, drains the main looper so posted callbacks print, then tears the activity down.
 */
package com.xj.gamesir.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.model.GamePadIndex;
import com.xj.gamesir.sdk.model.GamesirButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;

import server.StatsServer;

/**
 * The game's part of using the controller library: an activity that creates the interceptor,
 * forwards its input events and prints what the listener gets. A simulated pad (an input device
 * named like a supported pad) presses A and B together, moves the left stick and pulls R2.
 * Run: mvn test -Dtest=ControllerExample
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerExample {

    /**
     * The activity is passed to InputInterceptor twice, once as its Activity and once as the
     * IGameSirEventListener that receives the callbacks below.
     */
    public static class GameActivity extends Activity implements IGameSirEventListener {
        /**
         * Set only in onCreate, so onResume, onDestroy and both dispatch methods rely on onCreate
         * having run first.
         */
        InputInterceptor interceptor;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            interceptor = new InputInterceptor(this, this);
            // Registered before any event arrives; "A+B" is the name onGamesirCompositeButtonEvent
            // later prints.
            interceptor.registerCompositeButtons(GamePadIndex.GAMEPAD_1, "A+B", GamesirButton.BUTTON_A, GamesirButton.BUTTON_B);
        }

        @Override
        protected void onResume() {
            super.onResume();
            // The interceptor is resumed after super.onResume, and in onDestroy it is released
            // before super.onDestroy.
            interceptor.onResume();
        }

        @Override
        protected void onDestroy() {
            interceptor.onDestroy();
            super.onDestroy();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // The short-circuit means that when the interceptor returns true, super is never
            // called and the event stops here; false falls back to normal dispatch.
            return interceptor.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return interceptor.dispatchGenericMotionEvent(event) || super.dispatchGenericMotionEvent(event);
        }

        public void onGamesirButtonEvent(ButtonEvent e) {
            // Only ACTION_DOWN prints " down"; every other action prints " up".
            System.out.println("button " + e.getKeyCode() + (e.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up") + ", pad " + e.getGamepadIndex());
        }

        public void onGamesirAxisEvent(AxisEvent e) {
            System.out.println("axis left " + e.getLeft3DX() + "," + e.getLeft3DY() + " right " + e.getRight3DZ() + "," + e.getRight3DRZ()
                    + " L2 " + e.getL2() + " R2 " + e.getR2() + ", pad " + e.getGamepadIndex());
        }

        public void onGamesirCompositeButtonEvent(CompositeButtonEvent e) {
            System.out.println("composite " + e.getCompositeName() + (e.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
        }

        public void onGamesirStateEvent(StateEvent e) {
            System.out.println("state " + e.getState());
        }
    }

    /** The simulated pad: a supported name, vendor and product id. */
    static final InputDevice PAD = new InputDevice.Builder().setId(7).setName("Gamesir-G3s")
            .setVendorId(0x05ac).setProductId(0x046f).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();

    @Test
    public void run() throws Exception {
        // Set before setup(), because setup() runs onCreate and onResume, where the interceptor is
        // created and resumed.
        System.setProperty("robolectric.bindRealServices", "true"); // bindService runs the library's own services
        StatsServer.start(); // the statistics stand-in that the manifest's gamesir_stats_url names
        // setup() drives the activity through create, start and resume.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();

        // A goes down, then B goes down, so both are held between these lines and the "A+B"
        // composite can see them together; they are released in reverse order.
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
        game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        // Left stick at x 0.5 and y -1 (Android's full up), with R2 pulled to 0.8.
        game.dispatchGenericMotionEvent(stick(0.5f, -1f, 0.8f));
        // A tiny x of 0.002 with the stick and trigger otherwise at rest.
        game.dispatchGenericMotionEvent(stick(0.002f, 0f, 0f));
        // Runs whatever the library posted to the main thread, so those callbacks print before
        // teardown.
        shadowOf(Looper.getMainLooper()).idle();
        // Reaching destroy is what calls interceptor.onDestroy.
        controller.pause().stop().destroy();
    }

    static KeyEvent key(int action, int code) {
        // Zero down and event times, no repeat, meta state, scan code or flags, and PAD's id as
        // the device id; fromPad then attaches the device itself.
        return fromPad(new KeyEvent(0, 0, action, code, 0, 0, PAD.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    /** A joystick MotionEvent of the pad: left stick x/y and the R2 trigger (AXIS_GAS). */
    static MotionEvent stick(float x, float y, float gas) {
        // One pointer with default properties; its coordinates carry the three axis values.
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        coords.setAxisValue(MotionEvent.AXIS_GAS, gas);
        // ACTION_MOVE with one pointer, precisions of 1, PAD's device id and the joystick source.
        return fromPad(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{props},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, PAD.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    /**
     * Attaches PAD through the Robolectric shadow, so the event's getDevice() yields PAD's name,
     * vendor and product.
     */
    static <T extends InputEvent> T fromPad(T event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(PAD);
        // The same event comes back with its own type, so callers keep a KeyEvent or MotionEvent.
        return event;
    }
}
