/*
 * Checks how InputInterceptor turns key and motion events of simulated devices into listener
 * events, depending on the support mode cached by Pads.interceptor. In mode 2 only recognised pads
 * produce events, in mode 0 any device does, and in mode 1 none does. Pad numbers follow the order
 * in which devices first send input. Other tests cover motion-to-axis conversion, the
 * rocker-as-d-pad switch, and composite buttons that fire while all their buttons are held,
 * including pad 4's separate held state.
 */
package com.xj.gamesir.sdk;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_BUTTON_A;
import static android.view.KeyEvent.KEYCODE_BUTTON_B;
import static android.view.KeyEvent.KEYCODE_BUTTON_X;
import static android.view.KeyEvent.KEYCODE_BUTTON_Y;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;
import static android.view.MotionEvent.AXIS_BRAKE;
import static android.view.MotionEvent.AXIS_GAS;
import static android.view.MotionEvent.AXIS_HAT_X;
import static android.view.MotionEvent.AXIS_LTRIGGER;
import static android.view.MotionEvent.AXIS_RZ;
import static android.view.MotionEvent.AXIS_X;
import static android.view.MotionEvent.AXIS_Y;
import static android.view.MotionEvent.AXIS_Z;
import static com.xj.gamesir.sdk.Pads.key;
import static com.xj.gamesir.sdk.Pads.motion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;

import com.xj.gamesir.sdk.model.GamePadIndex;
import com.xj.gamesir.sdk.model.GamesirButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Key and motion events of pads as the game forwards them. */
@RunWith(RobolectricTestRunner.class)
public class GamepadInputTest {
    /**
     * Shared by every interceptor in a test; each game.interceptor call resets the library's
     * static state first.
     */
    private final Pads game = new Pads();
    /**
     * Its vendor and product ids make it a recognised pad in mode 2, unlike the keyboard's.
     */
    private final InputDevice pad = Pads.device(7, "Gamesir-G3s", 0x05ac, 0x046f);
    private final InputDevice keyboard = Pads.device(8, "USB Keyboard", 0x1111, 0x2222);

    @Test
    public void keysOfRecognisedPadsBecomeButtonEventsAsTheSupportModeSays() {
        InputInterceptor ii = game.interceptor(2); // only recognised pads
        assertTrue(ii.dispatchKeyEvent(key(pad, ACTION_DOWN, KEYCODE_BUTTON_A)));
        assertTrue(ii.dispatchKeyEvent(key(pad, ACTION_UP, KEYCODE_BUTTON_A)));
        // Back produces no event and returns false, so it still reaches the system.
        assertFalse(ii.dispatchKeyEvent(key(pad, ACTION_DOWN, KEYCODE_BACK)));
        assertTrue(ii.dispatchKeyEvent(key(keyboard, ACTION_DOWN, KEYCODE_BUTTON_A))); // consumed, no event
        // Only the pad produced events: its A maps to button 64, and it became pad 1 as the first
        // device to send input.
        assertEquals("[button 64 down pad 1, button 64 up pad 1]", game.take());
        InputDevice migu = Pads.device(9, "MIGU-MGV2100", 0x9999, 0x9999); // recognised by name, not in the Gamesir list
        assertTrue(ii.dispatchKeyEvent(key(migu, ACTION_DOWN, KEYCODE_BUTTON_X)));
        // The MIGU device gets the next index, pad 2, and X maps to 256.
        assertEquals("[button 256 down pad 2]", game.take());

        // The new interceptor resets static state, so the keyboard becomes pad 1 here.
        ii = game.interceptor(0); // all devices
        assertTrue(ii.dispatchKeyEvent(key(keyboard, ACTION_DOWN, KEYCODE_BUTTON_B)));
        ii.dispatchKeyEvent(key(keyboard, ACTION_UP, KEYCODE_BUTTON_B));
        assertEquals("[button 128 down pad 1, button 128 up pad 1]", game.take());

        ii = game.interceptor(1); // none: everything but back, menu and volume is swallowed
        assertTrue(ii.dispatchKeyEvent(key(pad, ACTION_DOWN, KEYCODE_BUTTON_A)));
        assertFalse(ii.dispatchKeyEvent(key(pad, ACTION_DOWN, KEYCODE_VOLUME_UP)));
        assertEquals("[]", game.take());
    }

    @Test
    public void joystickMotionBecomesOneAxisEvent() {
        InputInterceptor ii = game.interceptor(2);
        // Returns false: the motion is not consumed while the sticks still double as the d-pad. Z
        // and RZ become the right stick and GAS becomes R2, and AXIS_Y 0.003 comes out as 0.0 in
        // the asserted line.
        assertFalse(ii.dispatchGenericMotionEvent(motion(pad, AXIS_X, 0.5f, AXIS_Y, 0.003f, AXIS_Z, -0.25f, AXIS_RZ, 1, AXIS_GAS, 0.75f)));
        ii.dispatchGenericMotionEvent(motion(pad, AXIS_BRAKE, 0, AXIS_LTRIGGER, 0.5f)); // L2 falls back to LTRIGGER
        // A hat x of 1 shows only in the axis line's hat field; no button line appears for it
        // here.
        ii.dispatchGenericMotionEvent(motion(pad, AXIS_HAT_X, 1));
        assertEquals("[axis 0.5,0.0 -0.25,1.0 L2 0.0 R2 0.75 hat 0.0,0.0 pad 1, axis 0.0,0.0 0.0,0.0 L2 0.5 R2 0.0 hat 0.0,0.0 pad 1,"
                + " axis 0.0,0.0 0.0,0.0 L2 0.0 R2 0.0 hat 1.0,0.0 pad 1]", game.take());

        ii.disableRockerWithDpad(); // stick motion no longer reaches the system as d-pad keys
        // Stick motion is consumed now, but 0.001 counts as zero, as 0.003 did above, so it is
        // returned false.
        assertTrue(ii.dispatchGenericMotionEvent(motion(pad, AXIS_X, 0.5f)));
        assertFalse(ii.dispatchGenericMotionEvent(motion(pad, AXIS_X, 0.001f)));
    }

    @Test
    public void compositeButtonsAreRegisteredModifiedAndRemoved() {
        InputInterceptor ii = game.interceptor(2);
        // AB fires on pad 1 once both A and B are held.
        ii.registerCompositeButtons(GamePadIndex.GAMEPAD_1, "AB", GamesirButton.BUTTON_A, GamesirButton.BUTTON_B);
        press(ii, KEYCODE_BUTTON_A, KEYCODE_BUTTON_B);
        // The composite is reported when B's press completes it, between the two button-down
        // lines, and it ends at the first release.
        assertEquals("[button 64 down pad 1, composite AB down pad 1, button 128 down pad 1,"
                + " composite AB up pad 1, button 128 up pad 1, button 64 up pad 1]", game.take());

        // Modify returns true for an existing name and rebinds AB to X and Y. Of the two presses,
        // only X+Y now fires, which gives exactly one down and one up.
        assertTrue(ii.modifyCompositeButtons(GamePadIndex.GAMEPAD_1, "AB", GamesirButton.BUTTON_X, GamesirButton.BUTTON_Y));
        press(ii, KEYCODE_BUTTON_A, KEYCODE_BUTTON_B);
        press(ii, KEYCODE_BUTTON_X, KEYCODE_BUTTON_Y);
        assertEquals(2, game.take().split("composite AB").length - 1);

        ii.unregisterCompositeButtons(GamePadIndex.GAMEPAD_1, "AB");
        // After unregistering, modify finds no AB and returns false.
        assertFalse(ii.modifyCompositeButtons(GamePadIndex.GAMEPAD_1, "AB", GamesirButton.BUTTON_A));
        press(ii, KEYCODE_BUTTON_X, KEYCODE_BUTTON_Y);
        assertFalse(game.take().contains("composite"));
    }

    @Test
    public void padFourHasItsOwnHeldButtons() {
        InputInterceptor ii = game.interceptor(2);
        ii.registerCompositeButtons(GamePadIndex.GAMEPAD_4, "B4", GamesirButton.BUTTON_B);
        // onKeyDown returns the name of a composite the press completes, or null; A on pad 1
        // completes none.
        assertNull(ii.onKeyDown(1, GamesirButton.BUTTON_A)); // pad 1 holds A
        // Pad 4 keeps its own held buttons, so the A held on pad 1 does not affect B4, and the
        // release also returns B4.
        assertEquals("B4", ii.onKeyDown(4, GamesirButton.BUTTON_B));
        assertEquals("B4", ii.onKeyUp(4, GamesirButton.BUTTON_B));
        ii.onKeyUp(1, GamesirButton.BUTTON_A);
    }

    /** Presses the keys in order, then releases them in reverse order. */
    private void press(InputInterceptor ii, int first, int second) {
        ii.dispatchKeyEvent(key(pad, ACTION_DOWN, first));
        ii.dispatchKeyEvent(key(pad, ACTION_DOWN, second));
        ii.dispatchKeyEvent(key(pad, ACTION_UP, second));
        ii.dispatchKeyEvent(key(pad, ACTION_UP, first));
    }
}
