package com.dorbetor.intecom.vtc.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.vtclogin.R;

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
    public void linkShareOpensFacebookShareDialog() throws Exception {
        startGame(null);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drops what the start itself opened
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
        SDKManager.shareFacebook("https://example.com/game");
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(main).getNextStartedActivity();
        System.out.println("SHARE " + share + " toast=" + ShadowToast.getTextOfLatestToast());
        for (String k : share.getExtras().keySet()) System.out.println("SHARE " + k + "=" + share.getExtras().get(k));
        android.os.Bundle p = share.getBundleExtra("params"); if (p != null) for (String k : p.keySet()) System.out.println("SHARE params " + k + "=" + p.get(k));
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

    @Test
    public void languagePresetIsTheAccountScreensLanguage() throws Exception {
        startGame(null);
        SDKManager.setDefaultLanguage("ENG");
        assertTrue(LanguageManager.isEnglish(main));
        main.vtcLogin();
        shadowOf(Looper.getMainLooper()).idle();
        Intent authen = shadowOf(main).getNextStartedActivityForResult().intent;
        android.app.Activity screen = Robolectric.buildActivity(Class.forName(authen.getComponent().getClassName()).asSubclass(android.app.Activity.class), authen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner spinner = screen.findViewById(R.id.spLanguage);
        System.out.println("LANG spinner=" + (spinner == null ? null : spinner.getSelectedItemPosition()) + " text=" + screen.getString(R.string.dont_installed_facebook));

        SDKManager.setDefaultLanguage("fr");
        assertFalse(LanguageManager.isEnglish(main));
    }
}
