/*
 * Covers the Facebook and Google buttons on both tabs. Their visibility follows AccountServer's
 * show flags. A Facebook token for an unlinked user triggers a name prompt that repeats until the
 * name is free. A token for an OTP-protected account goes through LoginOtp, and Google One Tap
 * results, cancelled or successful, are fed to LoginFragment.onActivityResult. Provider answers
 * are built with the providers' own classes and delivered as result intents. AccountServer maps
 * each token to a provider user through socialTokens, and an account is linked through its
 * "type:id" social field.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.dorbetor.intecom.vtc.login.Authen;
import com.dorbetor.intecom.vtc.vtclogin.R;
import com.dorbetor.intecom.vtc.login.LoginOtp;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential;

import app.integrity.SdkConfig;
import server.AccountServer;
import testing.AccountScreens;
import testing.Wait;
import ui.dialogs.InputDialog;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: the provider's answer is played as the provider hands it back; the rest runs as it is. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest extends AccountScreens {

    /** Clicks the tab's Facebook button and answers as Facebook's login screen does after the user accepted. */
    private static void facebook(Authen authen, Class<? extends androidx.fragment.app.Fragment> tab, int button,
            String token) throws Exception {
        AccessToken.setCurrentAccessToken(null); // Facebook's token of an earlier test in this JVM
        view(authen, tab, button).performClick();
        // The intent sent to FacebookActivity is captured because its request must be echoed in
        // the token result.
        Intent fbIntent = started(authen, FacebookActivity.class);
        LoginClient.Request request = fbIntent.getBundleExtra(com.facebook.login.LoginFragment.REQUEST_KEY)
                .getParcelable(com.facebook.login.LoginFragment.EXTRA_REQUEST);
        // already expired, so the Facebook SDK fetches no profile from its servers
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user", List.of("public_profile"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(1000), null, null);
        // Answers with RESULT_OK and a token result under RESULT_KEY, which is the shape
        // Facebook's screen returns.
        Intent answer = new Intent().putExtra(com.facebook.login.LoginFragment.RESULT_KEY,
                LoginClient.Result.createTokenResult(request, accessToken));
        shadowOf(authen).receiveResult(fbIntent, Activity.RESULT_OK, answer);
    }

    /**
     * Waits until the newest dialog is a showing InputDialog, then types the name and presses OK;
     * it is called once per name attempt.
     */
    private static void nameDialog(String name) throws InterruptedException {
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof InputDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etxt_input)).setText(name);
        dialog.findViewById(R.id.btnOK).performClick();
    }

    @Test
    public void buttonsFollowTrackingAnswer() throws Exception {
        // The two flags are opposite in each pass, so one provider is VISIBLE and the other GONE,
        // checked on both tabs for show = 0 and show = 1.
        for (int show = 0; show <= 1; show++) {
            AccountServer.showFacebookButton = show;
            AccountServer.showGoogleButton = 1 - show;
            Authen authen = openAuthen();
            int facebook = show == 1 ? View.VISIBLE : View.GONE;
            int google = show == 1 ? View.GONE : View.VISIBLE;
            assertEquals(facebook, view(authen, LoginFragment.class, R.id.btn_LoginFacebook).getVisibility());
            assertEquals(google, view(authen, LoginFragment.class, R.id.btn_LoginGoogle).getVisibility());
            assertEquals(facebook, view(authen, RegisterFragment.class, R.id.btn_Login_Facebook).getVisibility());
            assertEquals(google, view(authen, RegisterFragment.class, R.id.btn_Login_Google).getVisibility());
        }
    }

    @Test
    public void facebookNewAccountAsksNameUntilFreeThenLogsIn() throws Exception {
        AccountServer.showFacebookButton = 1;
        // fb-token-1 maps to fb-user-1, which has no account, so a name is asked for; "taken2" is
        // refused and the dialog returns for "fbplayer1".
        AccountServer.socialTokens.put("fb-token-1", "fb-user-1");
        AccountServer.addAccount("taken2", AccountServer.md5("pass123"));
        Authen authen = openAuthen();
        facebook(authen, LoginFragment.class, R.id.btn_LoginFacebook, "fb-token-1");
        nameDialog("taken2");
        nameDialog("fbplayer1");
        String done = finishToUnity(authen);
        assertTrue(done, done.contains("\"code\":0") && done.contains("\"accountName\":\"fbplayer1\""));
        // The new account is linked as "3:fb-user-1"; 3 is the Facebook type, while the Google
        // account below uses 2.
        assertEquals("3:fb-user-1", AccountServer.accounts.get("fbplayer1").social);
        // The login request must carry both the Facebook token and the chosen name.
        assertTrue(AccountServer.requests.stream().anyMatch(r -> r.path.equals("/sdk/login")
                && "fb-token-1".equals(r.params.get("access_token")) && "fbplayer1".equals(r.params.get("username"))));
    }

    @Test
    public void registerTabFacebookResultReachesLoginHandler() throws Exception {
        AccountServer.showFacebookButton = 1;
        AccountServer.socialTokens.put("fb-token-2", "fb-user-2");
        // The account has no password hash, is linked to fb-user-2 and needs OTP, so a
        // Register-tab Facebook result must end up in the login flow and open LoginOtp.
        AccountServer.Account account = AccountServer.addAccount("fbplayer2", "");
        account.social = "3:fb-user-2";
        account.otpRequired = true;
        Authen authen = openAuthen();
        facebook(authen, RegisterFragment.class, R.id.btn_Login_Facebook, "fb-token-2");
        Intent otpIntent = started(authen, LoginOtp.class);
        LoginOtp otp = Robolectric.buildActivity(LoginOtp.class, otpIntent).setup().get();
        ((EditText) otp.findViewById(R.id.edit_OTP_Code)).setText(AccountServer.otpCodes.get("fbplayer2"));
        otp.findViewById(R.id.btn_Confirm).performClick();
        // Hands LoginOtp's result back to Authen before reading what reached Unity.
        shadowOf(authen).receiveResult(otpIntent, shadowOf(otp).getResultCode(), shadowOf(otp).getResultIntent());
        String done = finishToUnity(authen);
        assertTrue(done, done.contains("\"code\":0") && done.contains("\"accountName\":\"fbplayer2\""));
    }

    @Test
    public void googleButtonWithoutAppSecretOpensOneTapAndCancelClosesProgress() throws Exception {
        AccountServer.showGoogleButton = 1;
        // The game is started and the secret is blanked before vtcLogin, so Authen opens with an
        // empty secret.
        startGame();
        SdkConfig.GOOGLE_CLIENT_SECRET = ""; // One Tap needs only the client id
        main.vtcLogin();
        Authen authen = next(main, Authen.class);
        view(authen, LoginFragment.class, R.id.btn_LoginGoogle).performClick();
        // The click shows a progress dialog while One Tap runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent cancelled = new Intent();
        // A cancelled Status is serialized under "status" and passed with RESULT_CANCELED; the
        // progress dialog must close and Authen must stay open.
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_CANCELED, cancelled, "status");
        tab(authen, LoginFragment.class).onActivityResult(0, Activity.RESULT_CANCELED, cancelled);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(authen.isFinishing());
    }

    @Test
    public void googleOneTapTokenLogsIn() throws Exception {
        AccountServer.showGoogleButton = 1;
        AccountServer.socialTokens.put("google-id-token-3", "google-user-3");
        AccountServer.addAccount("ggplayer3", "").social = "2:google-user-3";
        Authen authen = openAuthen();
        // The SignInCredential constructor is fetched with getDeclaredConstructor and made
        // accessible; the seventh argument is the Google ID token, and every other argument except
        // the email is null.
        Constructor<SignInCredential> made = SignInCredential.class.getDeclaredConstructor(String.class, String.class,
                String.class, String.class, Uri.class, String.class, String.class, String.class, PublicKeyCredential.class);
        made.setAccessible(true);
        Intent oneTap = new Intent();
        // The success Status and the credential are placed under the "status" and
        // "sign_in_credential" extras that the One Tap result is read from.
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, oneTap, "status");
        SafeParcelableSerializer.serializeToIntentExtra(made.newInstance("gg@example.com", null, null, null, null, null,
                "google-id-token-3", null, null), oneTap, "sign_in_credential");
        // Request code 0 is passed straight to the tab's onActivityResult, and the token maps to
        // the account linked as "2:google-user-3".
        tab(authen, LoginFragment.class).onActivityResult(0, Activity.RESULT_OK, oneTap);
        String done = finishToUnity(authen);
        assertTrue(done, done.contains("\"code\":0") && done.contains("\"accountName\":\"ggplayer3\""));
    }
}
