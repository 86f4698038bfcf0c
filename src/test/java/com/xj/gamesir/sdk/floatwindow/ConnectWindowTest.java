/*
 * Checks the connect window: it lists the log and the HID and SPP states built from the library's
 * callbacks, its SPP buttons start a connection or stop GamesirService, and closing it removes the
 * window.
 */
package com.xj.gamesir.sdk.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirService;

import org.junit.Test;

public class ConnectWindowTest extends PadWindowTestBase {

    @Test
    public void windowShowsLogAndStatusAndItsButtonsConnectAndDisconnect() {
        ii.onSPPDisConnected(pad("Gamesir-G3s")); // labels come from the library's callbacks
        ii.onHidConnected(pad("Gamesir-G3s"));
        ii.openConnectDialog();
        idle();
        assertEquals(1, windows().size());
        View window = windows().get(0);
        String text = text(window);
        assertTrue(text, text.contains("Gamesir-G3s HID模式连接成功") && text.contains("HID 断开") && text.contains("SPP 连接"));

        // Cleared first, so the next assertion proves the click itself chose SPP.
        BluetoothInstance.getInstance().setConnSPP(false);
        find(window, "SPP 连接").performClick();
        assertTrue(BluetoothInstance.getInstance().isConnSPP()); // autoConnectToSPP chose SPP
        ii.onSPPConnected(pad("Gamesir-G3s"));
        idle();
        find(window, "SPP 断开").performClick();
        // The disconnect button's effect shows as GamesirService in the shadow application's
        // record of stopped services.
        assertEquals(GamesirService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        ii.closeConnectDialog();
        idle();
        assertEquals(0, windows().size());
    }
}
