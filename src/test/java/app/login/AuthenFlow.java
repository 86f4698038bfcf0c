package app.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorbetor.intecom.vtc.login.Authen;
import com.unity3d.player.UnityPlayer;
import com.weltabex.football.MainActivity;

import app.integrity.SdkConfig;
import server.AccountServer;
import testing.Wait;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.concurrent.TimeUnit;

/** The game's way into the account screens: MainActivity, vtcInitSDK, vtcLogin, then Authen from the intent it started. */
public final class AuthenFlow {
    MainActivity main;
    Intent authenIntent;
    Authen authen;

    /** Base of the tests: each test's MainActivity ends with it (StartupActivity checks UnityPlayer.currentActivity). */
    public abstract static class Base {
        @After
        public void leaveGame() {
            UnityPlayer.currentActivity = null;
        }
    }

    static AuthenFlow open() throws Exception {
        AccountServer.start();
        Crouton.cancelAllCroutons();
        UnityPlayer.messages.clear();
        AuthenFlow flow = new AuthenFlow();
        flow.main = Robolectric.buildActivity(MainActivity.class).setup().get();
        flow.main.vtcInitSDK(1);
        Wait.until(() -> !SdkConfig.GA_TRACKING_ID.isEmpty());
        while (shadowOf(flow.main).getNextStartedActivity() != null) {
            // drops what the start itself opened
        }
        flow.main.vtcLogin();
        flow.authenIntent = shadowOf(flow.main).getNextStartedActivityForResult().intent;
        flow.authen = Robolectric.buildActivity(Authen.class, flow.authenIntent).setup().get();
        return flow;
    }

    /** The activity comes to show the text in its window (Crouton messages land there; time runs on for their queue). */
    static boolean shows(Activity activity, String text) throws InterruptedException {
        return Wait.until(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return find(activity.getWindow().getDecorView(), text);
        });
    }

    /** The next activity the given one started for a result that is of the given class, or null. */
    static Intent started(Activity activity, Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        Wait.until(() -> {
            for (ShadowActivity.IntentForResult next; found[0] == null
                    && (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                found[0] = type.getName().equals(next.intent.getComponent() == null ? null
                        : next.intent.getComponent().getClassName()) ? next.intent : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (find(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    <T extends View> T view(int id) {
        return authen.findViewById(id);
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** The fragment of the given tab (LoginFragment or RegisterFragment). */
    <F extends Fragment> F tab(Class<F> type) {
        for (Fragment fragment : authen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** A view of the given tab (both tabs hold views under the same ids). */
    <T extends View> T view(Class<? extends Fragment> type, int id) {
        return tab(type).requireView().findViewById(id);
    }

    /** Hands Authen's result to MainActivity, as Android does when Authen finishes; returns Unity's last message. */
    String finishToUnity() throws Exception {
        Wait.until(authen::isFinishing);
        ShadowActivity shadow = shadowOf(authen);
        shadowOf(main).receiveResult(authenIntent, shadow.getResultCode(), shadow.getResultIntent());
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }
}
