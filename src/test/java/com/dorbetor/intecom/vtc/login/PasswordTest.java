/*
 * Drives the forgotten-password and change-password screens through Robolectric against
 * AccountServer, moving between activities with the AccountScreens helpers (click, type, next,
 * back, shows, alerts). Each reset or change test seeds an account on AccountServer and fills the
 * form one field at a time, so that each press of Confirm trips the next check in turn. It then
 * compares the MD5 hash stored on the server with the expected one. openReset is the shared route
 * for both reset tests, going from Authen through ResetPassword and ResetPasswordType to
 * ResetPasswordOTP. The footer test instead unwinds that chain back to Authen.
 */
package com.dorbetor.intecom.vtc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.login.changepassword.ChangePassword;
import com.dorbetor.intecom.vtc.login.resetpassword.ResetPassword;
import com.dorbetor.intecom.vtc.login.resetpassword.ResetPasswordOTP;
import com.dorbetor.intecom.vtc.login.resetpassword.ResetPasswordType;
import com.dorbetor.intecom.vtc.vtclogin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.AccountServer;
import testing.AccountScreens;
import testing.Wait;

/** Forgotten password and change password, from LoginFragment's links. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends AccountScreens {

    /**
     * kind is the view id of the method button on ResetPasswordType (R.id.btn_Phone or
     * R.id.btn_Email), so the caller chooses phone or email. Confirm is pressed once before the
     * name is typed, so each caller also checks the empty-account popup.
     */
    private ResetPasswordOTP openReset(Authen authen, String account, int kind) throws InterruptedException {
        click(authen, R.id.tv_ResetPassword);
        ResetPassword reset = next(authen, ResetPassword.class);
        click(reset, R.id.btn_Confirm);
        // The popup must appear while edit_UserName is still empty. The second Confirm, after
        // typing, is the one expected to open ResetPasswordType.
        assertTrue(shows(reset, reset.getString(R.string.sdk_popup_reset_password_empty_account)));
        type(reset, R.id.edit_UserName, account);
        click(reset, R.id.btn_Confirm);
        ResetPasswordType type = next(reset, ResetPasswordType.class);
        click(type, kind);
        // next(type, ...) reads the activity that ResetPasswordType started, so it must come after
        // the method click.
        return next(type, ResetPasswordOTP.class);
    }

    @Test
    public void resetByPhoneChecksEachFieldThenSetsTheNewPassword() throws Exception {
        Authen authen = openAuthen();
        // addAccount returns the account record, and the mobile number is set on it directly. The
        // guide is expected to mask the number to its last three digits, so 0912345678 appears as
        // ***678.
        AccountServer.addAccount("reset_phone", AccountServer.md5("old-pass")).mobile = "0912345678";
        ResetPasswordOTP otp = openReset(authen, "reset_phone", R.id.btn_Phone);
        TextView guide = otp.findViewById(R.id.tv_Otp_Guide);
        // The guide text is checked by polling with Wait.until rather than read once.
        assertTrue(Wait.until(() -> guide.getText().toString().contains("***678 for reset_phone")));

        // From here the form is completed one field per press: empty password, then empty
        // confirmation, then a mismatch (new-pass1 against new-pass2), then an empty code. Each
        // press must fail on exactly that rule before the server is asked.
        click(otp, R.id.btn_Confirm);
        assertTrue(alerts(otp.getString(R.string.sdk_reset_pw_otp_empty_pass)));
        type(otp, R.id.edit_New_Password, "new-pass1");
        click(otp, R.id.btn_Confirm);
        assertTrue(alerts(otp.getString(R.string.sdk_reset_pw_otp_empty_pass_confirm)));
        type(otp, R.id.edit_New_Password_Confirm, "new-pass2");
        click(otp, R.id.btn_Confirm);
        assertTrue(alerts(otp.getString(R.string.sdk_reset_pw_otp_pass_incorrect)));
        type(otp, R.id.edit_New_Password_Confirm, "new-pass1");
        click(otp, R.id.btn_Confirm);
        assertTrue(alerts(otp.getString(R.string.sdk_reset_pw_otp_empty_otp)));
        // The code contains a letter, so it differs from the code AccountServer holds for
        // reset_phone. The alert therefore carries the server's English message rather than a
        // string resource.
        type(otp, R.id.edit_OTP_Code, "000000x");
        click(otp, R.id.btn_Confirm);
        assertTrue(alerts("Wrong OTP code"));

        // AccountServer.otpCodes holds the code it issued, keyed by account name, so the test can
        // type the real one.
        type(otp, R.id.edit_OTP_Code, AccountServer.otpCodes.get("reset_phone"));
        click(otp, R.id.btn_Confirm);
        assertTrue(shows(otp, otp.getString(R.string.sdk_popup_reset_password_success)));
        // The server stores passwords as MD5, so hashes are compared and not plain text.
        assertEquals(AccountServer.md5("new-pass1"), AccountServer.accounts.get("reset_phone").passwordMd5);
    }

    @Test
    public void resetByEmailNeedsTheAccountsAddress() throws Exception {
        // In email mode, the account's stored address plays the part of the code.
        Authen authen = openAuthen();
        AccountServer.addAccount("reset_mail", AccountServer.md5("old-pass")).email = "me@example.org";
        ResetPasswordOTP otp = openReset(authen, "reset_mail", R.id.btn_Email);
        click(otp, R.id.btn_Confirm);
        assertTrue(alerts(otp.getString(R.string.sdk_reset_pw_otp_empty_email)));
        // In email mode, edit_OTP_Code carries an address, and only the address on the account is
        // accepted.
        type(otp, R.id.edit_OTP_Code, "other@example.org");
        click(otp, R.id.btn_Confirm);
        assertTrue(alerts("The e-mail is not the one of the account"));
        type(otp, R.id.edit_OTP_Code, "me@example.org");
        click(otp, R.id.btn_Confirm);
        assertTrue(shows(otp, otp.getString(R.string.sdk_popup_reset_password_success)));
        // The test types no new password in email mode, so it only checks that the old hash was
        // replaced.
        assertNotEquals(AccountServer.md5("old-pass"), AccountServer.accounts.get("reset_mail").passwordMd5);
    }

    @Test
    public void registerFooterComesBackThroughTheChainAndOpensRegisterNew() throws Exception {
        // The account name is typed without seeding any account, and the chain still reaches the
        // OTP screen.
        Authen authen = openAuthen();
        click(authen, R.id.tv_ResetPassword);
        ResetPassword reset = next(authen, ResetPassword.class);
        type(reset, R.id.edit_UserName, "anyone");
        click(reset, R.id.btn_Confirm);
        ResetPasswordType type = next(reset, ResetPasswordType.class);
        click(type, R.id.btn_Email);
        ResetPasswordOTP otp = next(type, ResetPasswordOTP.class);
        // The register footer makes each screen close. back() is then called from the innermost
        // screen outwards: OTP to type, type to reset, reset to Authen.
        click(otp, R.id.tv_Register_Footer);
        back(type, otp);
        back(reset, type);
        // ResetPassword ends with result code 2 once the footer result has passed through. After
        // it reaches Authen, RegisterNew is the next activity Authen starts.
        assertEquals(2, shadowOf(reset).getResultCode());
        back(authen, reset);
        next(authen, RegisterNew.class);
    }

    @Test
    public void changePasswordChecksTheFormThenTheServerAndLoginScreenConfirms() throws Exception {
        Authen authen = openAuthen();
        AccountServer.addAccount("changer", AccountServer.md5("old-pass"));
        click(authen, R.id.tv_Change_Password);
        ChangePassword change = next(authen, ChangePassword.class);
        // The form checks run in order: missing fields, then two new passwords that differ, then
        // no OTP method chosen. Only after these pass do the server's English messages appear.
        click(change, R.id.btn_Confirm);
        assertTrue(shows(change, "Nhập thông tin chưa đầy đủ"));
        type(change, R.id.edit_UserName, "changer");
        type(change, R.id.edit_Current_Password, "bad-pass");
        type(change, R.id.edit_New_Password, "new-pass1");
        type(change, R.id.edit_New_Password_2, "new-pass2");
        type(change, R.id.edit_Code, "123456");
        click(change, R.id.btn_Confirm);
        assertTrue(shows(change, "Mật khẩu không trùng nhau."));
        type(change, R.id.edit_New_Password_2, "new-pass1");
        click(change, R.id.btn_Confirm);
        assertTrue(shows(change, "Chưa chọn phương thức xác thực"));

        ((Spinner) change.findViewById(R.id.sp_Otp_Type)).setSelection(1);
        // With spinner entry 1 chosen, the request reaches the server, which first refuses the
        // wrong current password bad-pass.
        click(change, R.id.btn_Confirm);
        assertTrue(alerts("Wrong account name or current password"));
        type(change, R.id.edit_Current_Password, "old-pass");
        click(change, R.id.btn_Confirm);
        // The right password with the wrong code 123456 makes the server issue a fresh code. That
        // is why otpCodes is read only after this step.
        assertTrue(alerts("Wrong OTP code, a new one was sent"));
        type(change, R.id.edit_Code, AccountServer.otpCodes.get("changer"));
        click(change, R.id.btn_Confirm);
        // On success, ChangePassword finishes itself. The success popup is expected on Authen only
        // after back(authen, change).
        assertTrue(Wait.until(change::isFinishing));
        assertEquals(AccountServer.md5("new-pass1"), AccountServer.accounts.get("changer").passwordMd5);
        back(authen, change);
        assertTrue(shows(authen, authen.getString(R.string.sdk_popup_change_pass_success)));
    }
}
