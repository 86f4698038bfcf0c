/*
 * Checks the floating connect icon: its text, corner gravity, text colour and background colour
 * follow setIconLocation and the HID callbacks, and hiding it removes its window.
 */
package com.xj.gamesir.sdk.floatwindow;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;

public class ConnectIconTest extends PadWindowTestBase {

    @Test
    public void iconShowsAtItsCornerInTheColourOfTheConnection() {
        ii.setIconLocation(IconLocation.RIGHT_BOTTOM);
        ii.setDisplayConnectIcon();
        idle();
        TextView icon = (TextView) windows().get(0);
        assertEquals("Pad", icon.getText().toString());
        assertEquals(Color.BLACK, icon.getCurrentTextColor());
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((WindowManager.LayoutParams) icon.getLayoutParams()).gravity);
        assertEquals(0xFF9E9E9E, ((ColorDrawable) icon.getBackground()).getColor());

        // A HID connection changes the background and turns the text white, and location 0 moves
        // the icon to the top left. Both changes appear only after idle() runs the main looper.
        ii.onHidConnected(pad("Gamesir-G3s"));
        ii.setIconLocation(0);
        idle();
        assertEquals(0xFF2E7D32, ((ColorDrawable) icon.getBackground()).getColor());
        assertEquals(Color.WHITE, icon.getCurrentTextColor());
        assertEquals(Gravity.TOP | Gravity.LEFT, ((WindowManager.LayoutParams) icon.getLayoutParams()).gravity);
        ii.onHidDisConnected(pad("Gamesir-G3s"));
        idle();
        assertEquals(0xFF9E9E9E, ((ColorDrawable) icon.getBackground()).getColor());

        ii.setHiddenConnectIcon();
        idle();
        assertEquals(0, windows().size());
    }
}
