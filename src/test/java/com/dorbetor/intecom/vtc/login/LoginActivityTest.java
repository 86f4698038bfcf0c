/*
 * Tests the Login activity that SDKManager.changeAccount and SDKManager.Register open. The tests
 * cover password then OTP login reaching Unity, a Facebook token surviving into the OTP retry from
 * both Login and RegisterNew, and the change-password link's success popup. Screens are walked
 * with next, click, type and back from AccountScreens. What was sent is read back from
 * AccountServer.requests, with lastLogin giving the secure type, code and token of the latest
 * login call.
 */
package com.dorbetor.intecom.vtc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.login.changepassword.ChangePassword;
import com.dorbetor.intecom.vtc.login.register.Register;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.vtclogin.R;
import com.unity3d.player.UnityPlayer;

import app.core.AppConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.AccountServer;
import testing.AccountScreens;
import testing.Wait;

/** The Login activity that SDKManager.changeAccount and SDKManager.Register open. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AccountScreens {

    /** Types the code the stand-in "sent" into LoginOtp and hands the result back to Login; returns the code. */
    private String secondFactor(Activity login, String account) throws InterruptedException {
        // Waits for the guide text, then confirms empty to see the empty-code message, types the
        // real code, confirms again and hands the result to the caller with back.
        LoginOtp otp = next(login, LoginOtp.class);
        TextView guide = otp.findViewById(R.id.tv_Otp_Guide);
        assertTrue(Wait.until(() -> guide.getText().toString().endsWith("from SMS or from the authenticator app")));
        click(otp, R.id.btn_Confirm);
        assertTrue(shows(otp, otp.getString(R.string.sdk_popup_loginotp_empty_otp)));
        String code = AccountServer.otpCodes.get(account);
        type(otp, R.id.edit_OTP_Code, code);
        click(otp, R.id.btn_Confirm);
        back(login, otp);
        return code;
    }

    private String lastLogin() {
        AccountServer.Request last = null;
        // Scans a snapshot of the requests and keeps the last /sdk/login one; missing params
        // concatenate as "null", for example "1:123456:null".
        for (AccountServer.Request each : AccountServer.requests.toArray(new AccountServer.Request[0])) {
            last = each.path.equals("/sdk/login") ? each : last;
        }
        return last.params.get("secure_type") + ":" + last.params.get("secure_code") + ":" + last.params.get("access_token");
    }

    @Test
    public void passwordThenOtpLogsInAndTheGameGetsTheUser() throws Exception {
        startGame();
        AccountServer.addAccount("otp_player", AccountServer.md5("otp-pass")).otpRequired = true;
        SDKManager.changeAccount(main, 666);
        Login login = next(main, Login.class);
        // An empty form is refused on the client with the local error string.
        click(login, R.id.btn_Login);
        assertTrue(shows(login, login.getString(R.string.sdk_login_error_user_or_pass)));
        type(login, R.id.txt_UserName, "otp_player");
        type(login, R.id.txt_Password, "bad-pass");
        click(login, R.id.btn_Login);
        assertTrue(shows(login, "Wrong account name or password"));
        type(login, R.id.txt_Password, "otp-pass");
        click(login, R.id.btn_Login);
        String code = secondFactor(login, "otp_player");
        assertTrue(Wait.until(login::isFinishing));
        // The retry after the password step sends secure type 1 with the code and no access token.
        assertEquals("1:" + code + ":null", lastLogin());
        back(main, login);
        // The (?s) flag lets .* cross the joined lines, so OnLoginDone with code 0 must appear
        // somewhere before otp_player.
        assertTrue(String.join("\n", UnityPlayer.messages).matches("(?s).*\"OnLoginDone\",\"code\":0.*otp_player.*"));
    }

    @Test
    public void otpRetryAfterASocialLoginSendsTheSocialToken() throws Exception {
        startGame();
        AccountServer.socialTokens.put("fb-token-otp", "fb-user-7");
        AccountServer.Account account = AccountServer.addAccount("fb_player", "");
        account.social = "3:fb-user-7";
        account.otpRequired = true;
        SDKManager.Register(main, 666);
        Login login = next(main, Login.class);
        // After SDKManager.Register opens Login, AppConstants.openRegisterFirst reads 0.
        assertEquals(0, AppConstants.openRegisterFirst);
        socialOtpLogin(login);
        // the same retry in RegisterNew (the Login activity's register link), its Register from "fast register"
        SDKManager.changeAccount(main, 666);
        Login again = next(main, Login.class);
        click(again, R.id.tv_Register);
        RegisterNew registerNew = next(again, RegisterNew.class);
        // The fast-register button of RegisterNew opens Register, just as Login's own path did.
        click(registerNew, R.id.btn_RegisterFast);
        socialOtpLogin(registerNew);
    }

    /** The Register screen "screen" opened ends with a Facebook token; the OTP retry must send that token. */
    private void socialOtpLogin(Activity screen) throws InterruptedException {
        // The next started activity must be Register; its intent is the one the result is
        // delivered against.
        Intent register = shadowOf(screen).getNextStartedActivity();
        assertEquals(Register.class.getName(), register.getComponent().getClassName());
        // Register's Facebook button ends with result 1 and the provider's token (Register.finishWithToken)
        Intent social = new Intent().putExtra("accesToken", "fb-token-otp").putExtra("socialType", "3").putExtra("authenLogin", "1");
        // RESULT_FIRST_USER carries the Facebook token and social type 3 back to the screen.
        shadowOf(screen).receiveResult(register, Activity.RESULT_FIRST_USER, social);
        String code = secondFactor(screen, "fb_player");
        assertTrue(Wait.until(screen::isFinishing));
        // The OTP retry must send secure type 1, the typed code and the Facebook token.
        assertEquals("1:" + code + ":fb-token-otp", lastLogin());
        // The screen ends with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void changePasswordLinkOpensAndSuccessIsConfirmed() throws Exception {
        startGame();
        SDKManager.changeAccount(main, 666);
        Login login = next(main, Login.class);
        click(login, R.id.tv_Change_Password);
        ChangePassword change = next(login, ChangePassword.class);
        // ChangePassword is answered with RESULT_OK and no data, and Login must then show the
        // success popup.
        shadowOf(login).receiveResult(change.getIntent(), Activity.RESULT_OK, null);
        assertTrue(shows(login, login.getString(R.string.sdk_popup_change_pass_success)));
    }
}
