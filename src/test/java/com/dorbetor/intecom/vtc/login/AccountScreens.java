package com.dorbetor.intecom.vtc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import com.unity3d.player.UnityPlayer;
import com.weltabex.football.MainActivity;

import app.core.AppConstants;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import server.AccountServer;
import testing.Wait;

/** Drives the account screens as a user does: from the game's start, each screen built from the intent the previous one started. */
abstract class AccountScreens {

    MainActivity main;
    /** The reCAPTCHA site key the stand-in gives the app at the start ("" = no reCAPTCHA step). */
    String siteKey = "";

    /** The game's start: MainActivity, vtcInitSDK(1), then vtcLogin() opens Authen. */
    Authen openAuthen() throws InterruptedException {
        startGame();
        main.vtcLogin();
        return next(main, Authen.class);
    }

    void startGame() {
        AccountServer.start();
        AccountServer.recaptchaSiteKey = siteKey;
        UnityPlayer.messages.clear();
        Crouton.cancelAllCroutons();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.vtcInitSDK(1);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drops what the start itself opened
        }
    }

    /** Waits for the screen that "from" starts (some start after a server answer) and builds it from that intent. */
    @After
    public void noSiteKey() {
        AccountServer.recaptchaSiteKey = "";
        AppConstants.lastRequestTag = "";
    }

    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Wait.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The finished child's result goes back to the activity that started it. */
    static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen shows the text (a crouton or a view), then clears the croutons. */
    static boolean shows(Activity screen, String text) throws InterruptedException {
        boolean shown = false;
        for (int i = 0; i < 200 && !shown; i++) {
            // a crouton waits for the ones queued before it (on any screen) to leave
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown = find(screen.getWindow().getDecorView(), text);
            Thread.sleep(shown ? 0 : 25);
        }
        Crouton.cancelAllCroutons();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    private static boolean find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (find(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for an alert dialog with the message, then dismisses it and the croutons. */
    static boolean alerts(String message) throws InterruptedException {
        boolean shown = Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        ShadowAlertDialog.reset();
        Crouton.cancelAllCroutons();
        return shown;
    }
}
