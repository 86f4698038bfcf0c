package com.xj.gamesir.sdk.floatwindow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;

import com.xj.gamesir.sdk.AxisEvent;
import com.xj.gamesir.sdk.G5TouchBtnsManager.G5BtnID;
import com.xj.gamesir.sdk.model.GamesirButton;
import com.xj.gamesir.sdk.model.TouchMode;

import org.junit.Test;

public class G5TouchButtonsTest extends PadWindowTestBase {

    /** A G5 report with KEY_TOUCH [touching, x, y, press], as the BLE service broadcasts it; returns the right stick the game got. */
    private float[] touch(int touching, int x, int y) {
        app.sendBroadcast(new Intent("KEY_CODE_FROM_SERVICE_SDK").putExtra("KEY_INDEX", 100)
                .putExtra("KEY_3D", new float[] {0, 0, 0.9f, 0.9f, 0, 0, 0, 0}).putExtra("KEY_TOUCH", new int[] {touching, x, y, 0}));
        idle();
        AxisEvent last = axes.get(axes.size() - 1);
        return new float[] {last.getRight3DZ(), last.getRight3DRZ()};
    }

    @Test
    public void aTouchInAButtonCirclePressesItAndAimsTheRightStick() {
        ii.init();
        ii.SetTouchMode(TouchMode.TOUCH.ordinal());
        ii.addG5Btn(G5BtnID.BUTTON_A.ordinal(), 300, 300, 100, 50, 10); // ratio 50%, jitter 10

        float[] sticks = touch(1, 360, 280); // offset (60, -20) of r 100, times 50%
        assertArrayEquals(new float[] {0.3f, -0.1f}, sticks, 1e-6f);
        assertEquals(1, buttons.size());
        assertEquals(GamesirButton.BUTTON_A.value(), buttons.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, buttons.get(0).getAction());
        sticks = touch(1, 305, 900); // still held: x within the jitter, y past the circle
        assertArrayEquals(new float[] {0, 1}, sticks, 1e-6f);
        touch(0, 0, 0);
        assertEquals(KeyEvent.ACTION_UP, buttons.get(1).getAction());

        assertEquals(0.9f, touch(1, 600, 600)[0], 1e-6f); // outside every circle: untouched
        touch(0, 0, 0);
        ii.clearAllG5Btn();
        touch(1, 300, 300);
        ii.addG5Btn(G5BtnID.BUTTON_A.ordinal(), 300, 300, 100, 50, 10);
        ii.SetTouchMode(TouchMode.NORMAL.ordinal());
        touch(1, 300, 300);
        assertEquals(2, buttons.size());
        ii.clearAllG5Btn();
    }
}
