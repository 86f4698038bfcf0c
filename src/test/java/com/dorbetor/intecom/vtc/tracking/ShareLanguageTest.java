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
import android.widget.Spinner;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.login.Authen;
import com.dorbetor.intecom.vtc.vtclogin.R;
import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.core.LanguageManager;

/** Facebook sharing, the success popup and the language preset, called as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class ShareLanguageTest extends GameRun {

    @Test
    public void photoShareWithoutFacebookAppSaysNotInstalled() throws Exception {
        startGame(null);
        SDKManager.shareFacebook(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.dont_installed_facebook), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkShareOpensFacebookFeedDialog() throws Exception {
        startGame(null);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drops what the start itself opened
        }
        // granted at install on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
        SDKManager.shareFacebook("https://example.com/game");
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("https://example.com/game", share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")
                .getBundle("params").getString("link"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupShowsTextAndEitherButtonClosesIt() throws Exception {
        startGame(null);
        for (int button : new int[]{R.id.btnOK, R.id.btn_Exit}) {
            SDKManager.showPopupSuccess("You received 100 gold");
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            assertEquals("You received 100 gold", ((TextView) popup.getContentView().findViewById(R.id.tv_Vang)).getText().toString());
            popup.getContentView().findViewById(button).performClick();
            assertFalse(popup.isShowing());
        }
    }

    private Authen openAccountScreens() {
        main.vtcLogin();
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(Authen.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void languagePresetIsTheAccountScreensLanguage() throws Exception {
        startGame(null);
        // none set: Vietnamese on both tabs
        Authen screen = openAccountScreens();
        assertEquals("Đổi mật khẩu", ((TextView) screen.findViewById(R.id.tv_Change_Password)).getText().toString());
        assertEquals("Đăng ký", ((TextView) screen.findViewById(R.id.btn_Register)).getText().toString());

        SDKManager.setDefaultLanguage("ENG");
        screen = openAccountScreens();
        assertEquals(1, ((Spinner) screen.findViewById(R.id.spLanguage)).getSelectedItemPosition());
        assertEquals("Register", ((TextView) screen.findViewById(R.id.btn_Register)).getText().toString());

        // anything but "vi" / "eng" is Vietnamese
        SDKManager.setDefaultLanguage("fr");
        assertEquals("vi", LanguageManager.getLanguage(main).getCode());
    }
}
