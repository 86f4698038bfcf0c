/*
 * Drives SDKManager's Facebook share and success popup on a started game, called the way the Unity
 * side calls them, and checks what the user sees. A photo share without the Facebook app gives a
 * toast, a link share starts FacebookActivity with the link in its arguments, and the popup is
 * closed by either of its two buttons.
 */
package com.dorbetor.intecom.vtc.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.vtclogin.R;
import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Facebook sharing and the success popup, called as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class ShareLanguageTest extends GameRun {

    @Test
    public void photoShareWithoutFacebookAppSaysNotInstalled() throws Exception {
        startGame(null);
        // An 8 by 8 bitmap is enough for the photo path. No Facebook app is installed in
        // Robolectric's package manager, so that path ends in the "not installed" toast.
        SDKManager.shareFacebook(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The toast is only there after the main looper has run the queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.dont_installed_facebook), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkShareOpensFacebookFeedDialog() throws Exception {
        startGame(null);
        // Drains the starts queued by startGame, so the next getNextStartedActivity call returns
        // the share start and nothing earlier.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drops what the start itself opened
        }
        // granted at install on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
        SDKManager.shareFacebook("https://example.com/game");
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        // The link sits two levels deep: the METHOD_ARGS bundle extra, then its "params" bundle,
        // then "link".
        assertEquals("https://example.com/game", share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")
                .getBundle("params").getString("link"));
        // A link share works without the Facebook app, so no toast may appear.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupShowsTextAndEitherButtonClosesIt() throws Exception {
        startGame(null);
        // Each pass shows a fresh popup and closes it with a different button, so both buttons are
        // checked against an open popup.
        for (int button : new int[]{R.id.btnOK, R.id.btn_Exit}) {
            SDKManager.showPopupSuccess("You received 100 gold");
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            assertEquals("You received 100 gold", ((TextView) popup.getContentView().findViewById(R.id.tv_Vang)).getText().toString());
            popup.getContentView().findViewById(button).performClick();
            assertFalse(popup.isShowing());
        }
    }
}
