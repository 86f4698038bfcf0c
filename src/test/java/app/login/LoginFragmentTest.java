/*
 * Drives the Authen account screen under Robolectric against AccountServer, covering password
 * login with and without a saved password, local and server-side login errors, the OTP second
 * step, the remembered-session ReLogin prompt and logout. Each test seeds an account on
 * AccountServer, opens Authen through openAuthen, fills the form with logIn, and reads either what
 * reached Unity through finishToUnity or what the preferences hold. Screens that Authen starts,
 * such as LoginOtpNew and ReLogin, are built from the captured intent. Their result is handed back
 * with receiveResult, so control returns to Authen in the same order as on a device.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.PreferenceUtil;
import com.dorbetor.intecom.vtc.login.LoginOtpNew;
import com.dorbetor.intecom.vtc.login.ReLogin;
import com.dorbetor.intecom.vtc.login.Authen;
import com.dorbetor.intecom.vtc.vtclogin.R;
import com.unity3d.player.UnityPlayer;

import app.core.AppConstants;
import app.integrity.SdkConfig;
import server.AccountServer;
import testing.AccountScreens;
import testing.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1, 3, 4 and 12 of the account screens, started as the game starts them. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest extends AccountScreens {

    /**
     * Types the name, moves focus to the password field as a user's tap would, types the password,
     * sets the save box and clicks login.
     */
    private static void logIn(Authen authen, String name, String password, boolean save) {
        type(authen, R.id.txt_UserName, name);
        authen.findViewById(R.id.txt_Password).requestFocus();
        type(authen, R.id.txt_Password, password);
        ((CheckBox) authen.findViewById(R.id.checkBox_SavePassword)).setChecked(save);
        authen.findViewById(R.id.btn_Login).performClick();
    }

    @Test
    public void passwordLoginReachesUnityAndSavePasswordKeepsIt() throws Exception {
        // The account is seeded with the MD5 of its password, and the same hash is later expected
        // in the saved preferences.
        AccountServer.addAccount("keeper1", AccountServer.md5("secret1"));
        Authen authen = openAuthen();
        logIn(authen, "keeper1", "secret1", true);
        // finishToUnity returns the text sent to Unity, which must report OnLoginDone with code 0
        // for this account.
        String done = finishToUnity(authen);
        assertTrue(done, done.contains("\"callbackType\":\"OnLoginDone\",\"code\":0") && done.contains("\"accountName\":\"keeper1\""));
        // Scans every recorded request; at least one /sdk/login call must have carried
        // game_version 1.0.0.
        assertTrue(AccountServer.requests.stream().anyMatch(r -> r.path.equals("/sdk/login") && "1.0.0".equals(r.params.get("game_version"))));
        // With save checked, two copies are kept: the MD5 under PASSWORD_PARAM_KEY and an
        // encrypted form whose second field after decryptAndSplit is the plain password.
        PreferenceUtil prefs = Common.getPreferenceUtil(main);
        assertEquals(AccountServer.md5("secret1"), prefs.getString(SdkConfig.PASSWORD_PARAM_KEY));
        assertEquals("secret1", AppConstants.decryptAndSplit(prefs.getString(SdkConfig.PASSWORD_ENCRYPT_PARAM_KEY))[1]);

        // Only the token is dropped, so the next opening has no session to offer and must show the
        // form prefilled from the saved name and password.
        prefs.remove(SdkConfig.ACCESS_TOKEN_PARAM_KEY);
        Authen again = openAuthen();
        assertEquals("keeper1", ((TextView) again.findViewById(R.id.txt_UserName)).getText().toString());
        assertEquals("secret1", ((TextView) again.findViewById(R.id.txt_Password)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBox_SavePassword)).isChecked());
        ((CheckBox) again.findViewById(R.id.checkBox_SavePassword)).setChecked(false);
        // Logging in again with save unchecked must wipe both stored password forms, which then
        // read back as empty strings.
        again.findViewById(R.id.btn_Login).performClick();
        assertTrue(finishToUnity(again).contains("\"code\":0"));
        assertEquals("", prefs.getString(SdkConfig.PASSWORD_PARAM_KEY));
        assertEquals("", prefs.getString(SdkConfig.PASSWORD_ENCRYPT_PARAM_KEY));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndEmptyFieldsSendNothing() throws Exception {
        AccountServer.addAccount("keeper2", AccountServer.md5("secret2"));
        Authen authen = openAuthen();
        // Snapshot of the request count, so the empty-password attempt can be shown to send
        // nothing.
        int sent = AccountServer.requests.size();
        logIn(authen, "keeper2", "", false);
        // An empty password is rejected on the client with the local error string.
        assertTrue(shows(authen, authen.getString(R.string.sdk_login_error_user_or_pass)));
        assertEquals(sent, AccountServer.requests.size());
        logIn(authen, "keeper2", "wrong22", false);
        // A wrong password reaches the server, its message is shown, and Authen stays open.
        assertTrue(shows(authen, "Wrong account name or password"));
        assertFalse(authen.isFinishing());
    }

    @Test
    public void secondFactorOpensOtpScreenAndRightCodeLogsIn() throws Exception {
        AccountServer.Account account = AccountServer.addAccount("keeper3", AccountServer.md5("secret3"));
        // With otpRequired set, the server answers the password step with a second-factor demand,
        // so Authen starts LoginOtpNew instead of finishing.
        account.otpRequired = true;
        account.mobile = "0912345678";
        Authen authen = openAuthen();
        logIn(authen, "keeper3", "secret3", false);
        Intent otpIntent = started(authen, LoginOtpNew.class);

        LoginOtpNew otp = Robolectric.buildActivity(LoginOtpNew.class, otpIntent).setup().get();
        // Only the last three digits of the seeded mobile appear, masked, next to the account
        // name.
        assertTrue(shows(otp, "***678 for keeper3"));
        String saved = AccountServer.md5("saved-pass3"); // kept by an earlier login with "remember"
        // A saved hash is planted so the log check below can prove it is never written to the log.
        Common.getPreferenceUtil(otp).putString(SdkConfig.PASSWORD_PARAM_KEY, saved);
        otp.findViewById(R.id.btn_Confirm).performClick();
        // Confirming with an empty code shows the empty-OTP message.
        assertTrue(shows(otp, otp.getString(R.string.sdk_popup_loginotp_empty_otp)));
        String code = AccountServer.otpCodes.get("keeper3");
        ((TextView) otp.findViewById(R.id.edit_OTP_Code)).setText(code.equals("123456") ? "654321" : "123456");
        otp.findViewById(R.id.btn_Confirm).performClick();
        assertTrue(shows(otp, "Wrong OTP code"));
        ((TextView) otp.findViewById(R.id.edit_OTP_Code)).setText(code);
        otp.findViewById(R.id.btn_Confirm).performClick();
        // Wait.until polls until the right code makes the OTP screen finish.
        assertTrue(Wait.until(otp::isFinishing));
        ShadowActivity otpShadow = shadowOf(otp);
        // The result intent carries the user JSON under "jsonUser"; its accessToken is taken for
        // the log check.
        String token = new JSONObject(otpShadow.getResultIntent().getStringExtra("jsonUser")).getString("accessToken");
        // No log line may contain the planted hash, and no "Login Response" line may contain the
        // token.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(saved)
                || log.msg.startsWith("Login Response") && log.msg.contains(token)));
        Common.getPreferenceUtil(otp).remove(SdkConfig.PASSWORD_PARAM_KEY);
        // Hands LoginOtpNew's result code and intent back to Authen, as the system would.
        shadowOf(authen).receiveResult(otpIntent, otpShadow.getResultCode(), otpShadow.getResultIntent());
        assertTrue(finishToUnity(authen).contains("\"accountName\":\"keeper3\""));

        // what LoginOtpNew kept (name, token) is what the next opening's auto-login and ReLogin read
        ReLogin reLogin = Robolectric.buildActivity(ReLogin.class, started(openAuthen(), ReLogin.class)).setup().get();
        assertEquals("keeper3", ((TextView) reLogin.findViewById(R.id.tv_UserName)).getText().toString());
    }

    @Test
    public void rememberedSessionAcceptLogsInCancelForgets() throws Exception {
        // A normal login stores a token; removing it from the server's sessions makes the next
        // opening start no ReLogin, and it is then restored.
        AccountServer.addAccount("keeper4", AccountServer.md5("secret4"));
        Authen first = openAuthen();
        logIn(first, "keeper4", "secret4", false);
        finishToUnity(first);
        String token = Common.getPreferenceUtil(main).getString(SdkConfig.ACCESS_TOKEN_PARAM_KEY);
        AccountServer.sessions.remove(token);
        assertEquals(null, started(openAuthen(), ReLogin.class)); // ended on the server: the form
        AccountServer.sessions.put(token, "keeper4");

        // Runs twice, first accepting the remembered session (accept = 1) and then cancelling it
        // (accept = 0).
        for (int accept = 1; accept >= 0; accept--) {
            Authen authen = openAuthen();
            Intent reLoginIntent = started(authen, ReLogin.class);
            ReLogin reLogin = Robolectric.buildActivity(ReLogin.class, reLoginIntent).setup().get();
            assertEquals("keeper4", ((TextView) reLogin.findViewById(R.id.tv_UserName)).getText().toString());
            reLogin.findViewById(accept == 1 ? R.id.btn_Accept : R.id.btn_Cancel).performClick();
            shadowOf(authen).receiveResult(reLoginIntent, shadowOf(reLogin).getResultCode(), shadowOf(reLogin).getResultIntent());
            if (accept == 1) {
                String done = finishToUnity(authen);
                // Accepting sends Unity the same token that the first login stored.
                assertTrue(done, done.contains("\"token\":\"" + token + "\""));
            } else {
                // Cancelling keeps Authen open and clears the stored token, so the session is
                // forgotten.
                assertFalse(authen.isFinishing());
                assertEquals("", Common.getPreferenceUtil(main).getString(SdkConfig.ACCESS_TOKEN_PARAM_KEY));
            }
        }
    }

    @Test
    public void logoutClearsSessionAndTellsUnity() throws Exception {
        AccountServer.addAccount("keeper5", AccountServer.md5("secret5"));
        Authen authen = openAuthen();
        logIn(authen, "keeper5", "secret5", false);
        finishToUnity(authen);
        // vtcLogout must send onLogoutDone with code 0 to GameManager, clear the token and leave
        // no session for ReLogin at the next opening.
        main.vtcLogout();
        // Wait.until polls for this exact message among those sent to Unity.
        assertTrue(Wait.until(() -> UnityPlayer.messages.contains("[GameManager].OnSdkMsgCallback {\"callbackType\":\"onLogoutDone\",\"code\":0}")));
        assertEquals("", Common.getPreferenceUtil(main).getString(SdkConfig.ACCESS_TOKEN_PARAM_KEY));
        assertEquals(null, started(openAuthen(), ReLogin.class));
    }
}
