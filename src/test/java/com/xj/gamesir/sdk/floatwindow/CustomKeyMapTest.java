/*
 * Checks custom key mapping: keys listed for a type reach the game as that type, up to the maximum
 * skill count. The mapping view lists the entries with their tags, and disabling or resetting
 * changes what the game gets and what the view shows.
 */
package com.xj.gamesir.sdk.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.xj.gamesir.sdk.InputInterceptor;

import org.junit.Test;

public class CustomKeyMapTest extends PadWindowTestBase {

    /** A key press from a GameSir pad; returns the key code the game gets. */
    private int press(int keyCode) {
        // InputDeviceInfo is an inner class, so it is created through ii.
        InputInterceptor.InputDeviceInfo info = ii.new InputDeviceInfo();
        info.name = "Gamesir-G3s";
        // Cleared so that index 0 holds this press's event.
        buttons.clear();
        // A down event with device id 7; the info's name is the GameSir one.
        ii.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 7, 0), info);
        return buttons.get(0).getKeyCode();
    }

    @Test
    public void mappedKeysReachTheGameAsTheirTypeAndTheViewListsThem() {
        ii.setMaxSkillNum(2);
        // Library key codes joined by '&'. With the limit at 2, only 64 and 128 (BUTTON_A and
        // BUTTON_B, as the asserts show) map to 1, and 256 keeps its code.
        ii.setCustKeyMap(1, "64&128&256");
        ii.setCustKeyTag(64, "Jump");
        ii.enableCustKeyMap(true);
        // The mapping is checked on a new interceptor, as after a game restart.
        restartGame();
        assertEquals(1, press(KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(1, press(KeyEvent.KEYCODE_BUTTON_B));
        assertEquals(256, press(KeyEvent.KEYCODE_BUTTON_X)); // past the limit of 2: not mapped

        ii.openCustKeyMapView();
        idle();
        String text = text(windows().get(0));
        assertTrue(text, text.contains("Key map: on\n1: BUTTON_A (Jump), BUTTON_B") && !text.contains("BUTTON_X"));

        ii.enableCustKeyMap(false);
        // With mapping off, BUTTON_A comes through as its own code, 64.
        assertEquals(64, press(KeyEvent.KEYCODE_BUTTON_A));
        ii.resetCustKeyMap();
        ii.resetCustKeyTag();
        idle();
        assertEquals("Key map: off", text(windows().get(0)));
        ii.closeCustKeyMapView();
        idle();
        assertEquals(0, windows().size());
    }
}
