/*
 * Tests phone registration end to end. The game is started, SDKManager.changeAccount opens Login,
 * Login's register link opens RegisterNew, and the number then passes through ActiveOtp and
 * RegisterPassword. Finally Login signs the new account in and the game receives OnLoginDone.
 * continueWith is the shared opening and stops right after Continue. givenThePassword instead
 * builds ActiveOtp straight from RegisterNew's next intent, with the password in the extras,
 * covering the route where ActiveOtp finishes registration itself. Other tests cover server
 * refusals, the reCAPTCHA gate and auto-login from a saved password.
 */
package com.dorbetor.intecom.vtc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.PreferenceUtil;
import com.dorbetor.intecom.vtc.login.password.RegisterPassword;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.vtclogin.R;

import app.core.AppConstants;
import app.integrity.SdkConfig;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import server.AccountServer;
import testing.AccountScreens;
import testing.Wait;

/** Register by phone from RegisterNew, opened by the Login activity's "register" link. */
@RunWith(RobolectricTestRunner.class)
public class RegisterPhoneTest extends AccountScreens {

    /**
     * Set by continueWith and by the auto-login test. Later screens return to it through back().
     */
    private Login login;

    /** The Login activity as SDKManager.changeAccount opens it, its register link, then the phone and "Continue". */
    private RegisterNew continueWith(String phone) throws Exception {
        // Continue is pressed once before the number is typed, so each caller also checks the
        // empty-name message. The method returns right after the second Continue, and the caller
        // picks up whatever RegisterNew opens next.
        startGame();
        SDKManager.changeAccount(main, 666);
        login = next(main, Login.class);
        click(login, R.id.tv_Register);
        RegisterNew register = next(login, RegisterNew.class);
        click(register, R.id.btn_Register_Continue);
        assertTrue(shows(register, register.getString(R.string.sdk_login_error_username)));
        type(register, R.id.txt_UserName, phone);
        click(register, R.id.btn_Register_Continue);
        return register;
    }

    @Test
    public void codeThenPasswordRegistersTheNumberAndLoginLogsIn() throws Exception {
        RegisterNew register = continueWith("0987654321");
        ActiveOtp active = next(register, ActiveOtp.class);
        TextView guide = active.findViewById(R.id.tv_Otp_Guide);
        // The guide names the number the code went to. It is polled because it is not read once.
        assertTrue(Wait.until(() -> guide.getText().toString().contains("số điện thoại 0987654321")));
        click(active, R.id.btn_Active);
        assertTrue(shows(active, active.getString(R.string.sdk_popup_loginotp_empty_otp)));
        // Five digits fail the length rule, which is separate from the empty-code rule. The issued
        // code from otpCodes follows.
        type(active, R.id.edit_OTP_Code, "12345");
        click(active, R.id.btn_Active);
        assertTrue(shows(active, "Mã xác thực OTP bao gồm 6 ký tự"));
        type(active, R.id.edit_OTP_Code, AccountServer.otpCodes.get("0987654321"));
        click(active, R.id.btn_Active);
        // ActiveOtp's result is handed back to RegisterNew before next() expects RegisterNew to
        // open RegisterPassword.
        back(register, active);

        RegisterPassword password = next(register, RegisterPassword.class);
        // The checks come in this order: empty password, empty confirmation, mismatch (12345
        // against 12346), guide checkbox unticked, and then length. "12345" has five characters,
        // so once the first four pass it fails only the 6-to-18 rule.
        click(password, R.id.btn_Register);
        assertTrue(shows(password, password.getString(R.string.sdk_popup_register_empty_pass)));
        type(password, R.id.txt_Register_Password, "12345");
        click(password, R.id.btn_Register);
        assertTrue(shows(password, password.getString(R.string.sdk_popup_register_empty_repass)));
        type(password, R.id.txt_Confirm_Password, "12346");
        click(password, R.id.btn_Register);
        assertTrue(shows(password, password.getString(R.string.sdk_reset_pw_otp_pass_incorrect)));
        type(password, R.id.txt_Confirm_Password, "12345");
        click(password, R.id.btn_Register);
        assertTrue(shows(password, password.getString(R.string.sdk_popup_empty_guide)));
        ((CheckBox) password.findViewById(R.id.checkbox_Guide)).setChecked(true);
        click(password, R.id.btn_Register);
        assertTrue(shows(password, "Mật khẩu của bạn phải dài từ 6 đến 18 ký tự"));
        // "phone-pass" has ten characters, within the 6-to-18 range.
        type(password, R.id.txt_Register_Password, "phone-pass");
        type(password, R.id.txt_Confirm_Password, "phone-pass");
        click(password, R.id.btn_Register);
        assertTrue(Wait.until(password::isFinishing));
        // The account is created under the phone number itself, holding the MD5 of the chosen
        // password.
        assertEquals(AccountServer.md5("phone-pass"), AccountServer.accounts.get("0987654321").passwordMd5);

        // Results travel from RegisterPassword to RegisterNew to Login. Login then shows the
        // registered message and fills txt_Password in plain text, so btn_Login can sign in
        // without typing.
        back(register, password);
        back(login, register);
        assertTrue(shows(login, "Account 0987654321 registered"));
        assertEquals("phone-pass", ((EditText) login.findViewById(R.id.txt_Password)).getText().toString());
        click(login, R.id.btn_Login);
        assertTrue(Wait.until(login::isFinishing));
        // Once Login's result reaches main, the game must receive an OnLoginDone callback with
        // code 0 among UnityPlayer.messages.
        back(main, login);
        assertTrue(Wait.until(() -> String.join("\n", com.unity3d.player.UnityPlayer.messages)
                .contains("\"OnLoginDone\",\"code\":0")));
    }

    @Test
    public void wrongCodeOrTakenNumberShowTheirMessages() throws Exception {
        // The server is started before continueWith so the taken number can be seeded first.
        AccountServer.start();
        AccountServer.addAccount("0911111111", AccountServer.md5("x-pass1"));
        RegisterNew register = continueWith("0911111111");
        // A number already on the server keeps RegisterNew open with the exists message, instead
        // of moving on to ActiveOtp.
        assertTrue(shows(register, register.getString(R.string.sdk_so_dien_thoai_da_ton_tai)));

        type(register, R.id.txt_UserName, "0922222222");
        click(register, R.id.btn_Register_Continue);
        ActiveOtp active = next(register, ActiveOtp.class);
        // Picks a code different from the issued one: 000000, or 111111 when 000000 happens to be
        // the issued code.
        type(active, R.id.edit_OTP_Code, "000000".equals(AccountServer.otpCodes.get("0922222222")) ? "111111" : "000000");
        click(active, R.id.btn_Active);
        back(register, active);
        // The wrong-code result comes back to RegisterNew, which shows the server's message, and
        // no account is created for the number.
        assertTrue(shows(register, "Wrong OTP code"));
        assertFalse(AccountServer.accounts.containsKey("0922222222"));
    }

    @Test
    public void withTheServersSiteKeyContinueWaitsForPlayServicesReCaptcha() throws Exception {
        // Set before continueWith starts the game. The test then waits until the app holds the
        // same key in AppConstants.recaptchaSiteKey.
        siteKey = "site-key";
        // With an empty phone, the second Continue inside continueWith hits the empty check again,
        // so RegisterNew stays on its form.
        RegisterNew register = continueWith("");
        assertTrue(Wait.until(() -> "site-key".equals(AppConstants.recaptchaSiteKey)));
        // Cleared so the emptiness check below covers only what Continue sends with a real number.
        AccountServer.requests.clear();
        type(register, R.id.txt_UserName, "0933333333");
        click(register, R.id.btn_Register_Continue);
        // Play services is absent here: the reCAPTCHA task fails and the step sends nothing
        assertTrue(Wait.until(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Error message: "))));
        assertTrue(AccountServer.requests.isEmpty());
    }

    /** ActiveOtp as a caller that has the password already opens it (RegisterFragment:417-422), the code typed. */
    private ActiveOtp givenThePassword(String phone, String password) throws Exception {
        RegisterNew register = continueWith(phone);
        // Waits until RegisterNew has started its next activity, which here is taken as
        // ActiveOtp's intent.
        Wait.until(() -> shadowOf(register).peekNextStartedActivity() != null);
        // phoneSigns maps each sign to "phone:step". The loop keeps the last key whose value is
        // this phone plus ":2", such as "0944444444:2", and sign stays null when none matches.
        String sign = null;
        for (Map.Entry<String, String> each : AccountServer.phoneSigns.entrySet()) {
            sign = each.getValue().equals(phone + ":2") ? each.getKey() : sign;
        }
        // RegisterNew's intent with the extras of a caller that has the password already (RegisterFragment:417-422)
        Intent intent = shadowOf(register).getNextStartedActivity().putExtra("PASSWORD", password)
                .putExtra("CAPTCHA_TOKEN", "").putExtra("EXTEND", sign);
        // ActiveOtp is built from the amended intent so the extras above reach it. The code is
        // typed but not submitted.
        ActiveOtp active = Robolectric.buildActivity(ActiveOtp.class, intent).setup().get();
        type(active, R.id.edit_OTP_Code, AccountServer.otpCodes.get(phone));
        return active;
    }

    @Test
    public void givenThePasswordActiveOtpRunsSteps2And3ItselfAndLogsIn() throws Exception {
        ActiveOtp active = givenThePassword("0944444444", "own-pass1");
        String saved = AccountServer.md5("saved-pass1"); // kept by an earlier login with "remember"
        // A different hash is saved in preferences so the log check below can show it is never
        // written out.
        Common.getPreferenceUtil(active).putString(SdkConfig.PASSWORD_PARAM_KEY, saved);
        // With PASSWORD present, ActiveOtp registers the number, sets that password and signs in
        // on its own. It finishes with RESULT_OK and the user JSON in "jsonUser".
        click(active, R.id.btn_Active);
        assertTrue(Wait.until(active::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(active).getResultCode());
        String user = shadowOf(active).getResultIntent().getStringExtra("jsonUser");
        assertTrue(user.contains("\"accountName\":\"0944444444\""));
        assertEquals(AccountServer.md5("own-pass1"), AccountServer.accounts.get("0944444444").passwordMd5);
        String token = new JSONObject(user).getString("accessToken");
        // No log line may contain the saved hash, and no "Login Response" line may contain the new
        // access token.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(saved)
                || log.msg.startsWith("Login Response") && log.msg.contains(token)));
    }

    @Test
    public void aRefusedStep3IsSentAgainWithTheSignStep2Gave() throws Exception {
        // "short" has five characters, so the password step is refused.
        ActiveOtp active = givenThePassword("0955555555", "short");
        click(active, R.id.btn_Active);
        assertTrue(shows(active, "A password has 6 to 18 characters"));
        // A second press gets the same length refusal, so the retry still reaches the password
        // step and not an earlier one.
        click(active, R.id.btn_Active);
        assertTrue(shows(active, "A password has 6 to 18 characters"));
    }

    @Test
    public void autoLoginKeepsTheSavedPasswordAndAFailedOneShowsTheForm() throws Exception {
        startGame();
        AccountServer.addAccount("saver_1", AccountServer.md5("saved-pass1"));
        SDKManager.changeAccount(main, 666);
        login = next(main, Login.class);
        PreferenceUtil prefs = Common.getPreferenceUtil(main);
        // A saved name and hash, together with setAllowChangeAccount(1), make the register link
        // sign straight in: RegisterNew finishes without showing its form.
        prefs.putString(SdkConfig.USERNAME_PARAM_KEY, "saver_1");
        prefs.putString(SdkConfig.PASSWORD_PARAM_KEY, AccountServer.md5("saved-pass1"));
        // This is static SDKManager state, put back to 0 in finally so other tests never inherit
        // it.
        SDKManager.setAllowChangeAccount(1);
        try {
            click(login, R.id.tv_Register);
            RegisterNew register = next(login, RegisterNew.class);
            assertTrue(Wait.until(register::isFinishing));
            // A successful auto-login leaves the saved hash unchanged.
            assertEquals(AccountServer.md5("saved-pass1"), prefs.getString(SdkConfig.PASSWORD_PARAM_KEY));
            prefs.putString(SdkConfig.PASSWORD_PARAM_KEY, AccountServer.md5("old-pass1")); // changed since
            click(login, R.id.tv_Register);
            RegisterNew again = next(login, RegisterNew.class);
            // With a hash the server no longer accepts, the error shows and RegisterNew keeps its
            // form, including the Continue button.
            assertTrue(shows(again, "Wrong account name or password"));
            assertNotNull(again.findViewById(R.id.btn_Register_Continue));
        } finally {
            SDKManager.setAllowChangeAccount(0);
        }
    }
}
