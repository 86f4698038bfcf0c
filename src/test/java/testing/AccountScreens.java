package testing;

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

import androidx.fragment.app.Fragment;

import java.time.Duration;

import com.dorbetor.intecom.vtc.login.Authen;
import com.unity3d.player.UnityPlayer;
import com.weltabex.football.MainActivity;

import app.core.AppConstants;
import app.integrity.SdkConfig;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import server.AccountServer;

/** Drives the account screens as a user does: from the game's start, each screen built from the intent the previous one started. */
public abstract class AccountScreens {

    protected MainActivity main;
    /** The reCAPTCHA site key the stand-in gives the app at the start ("" = no reCAPTCHA step). */
    protected String siteKey = "";

    /** The game's start: MainActivity, vtcInitSDK(1), then vtcLogin() opens Authen. */
    protected Authen openAuthen() throws InterruptedException {
        startGame();
        main.vtcLogin();
        return next(main, Authen.class);
    }

    protected void startGame() throws InterruptedException {
        AccountServer.start();
        AccountServer.recaptchaSiteKey = siteKey;
        UnityPlayer.messages.clear();
        Crouton.cancelAllCroutons();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.vtcInitSDK(1);
        Wait.until(() -> !SdkConfig.GA_TRACKING_ID.isEmpty());
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drops what the start itself opened
        }
    }

    /** Each test's MainActivity ends with it (StartupActivity checks UnityPlayer.currentActivity). */
    @After
    public void leaveGame() {
        AccountServer.recaptchaSiteKey = "";
        AppConstants.recaptchaSiteKey = "";
        UnityPlayer.currentActivity = null;
    }

    /** Waits for the screen that "from" starts (some start after a server answer) and builds it from that intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Wait.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The finished child's result goes back to the activity that started it. */
    protected static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen shows a text holding this one (a crouton or a view), then clears the croutons. */
    protected static boolean shows(Activity screen, String text) throws InterruptedException {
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

    /** The next activity that "from" started for a result that is of the given class, or null. */
    protected static Intent started(Activity from, Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        Wait.until(() -> {
            for (ShadowActivity.IntentForResult next; found[0] == null
                    && (next = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
                found[0] = type.getName().equals(next.intent.getComponent() == null ? null
                        : next.intent.getComponent().getClassName()) ? next.intent : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The fragment of Authen's tab of the given class (LoginFragment or RegisterFragment). */
    protected static <F extends Fragment> F tab(Authen authen, Class<F> type) {
        for (Fragment fragment : authen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** A view of the given tab (both tabs hold views under the same ids). */
    protected static <T extends View> T view(Authen authen, Class<? extends Fragment> type, int id) {
        return tab(authen, type).requireView().findViewById(id);
    }

    /** Hands Authen's result to MainActivity, as Android does when Authen finishes; returns Unity's last message. */
    protected String finishToUnity(Authen authen) throws InterruptedException {
        Wait.until(authen::isFinishing);
        shadowOf(main).receiveResult(authen.getIntent(), shadowOf(authen).getResultCode(), shadowOf(authen).getResultIntent());
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    private static boolean find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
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
    protected static boolean alerts(String message) throws InterruptedException {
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
