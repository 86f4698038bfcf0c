/*
 * Drives the Register tab of Authen. A valid form creates the account on AccountServer and logs
 * straight in to Unity. Each invalid form shows its own message without sending a request, while a
 * taken name reaches the server and shows the server's message. The tab's login link returns the
 * pager to the login tab. The register helper clears earlier croutons before each attempt, so
 * every message check sees only that attempt's popup.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorbetor.intecom.vtc.login.Authen;
import com.dorbetor.intecom.vtc.vtclogin.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import app.core.AppConstants;
import server.AccountServer;
import testing.AccountScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2 (register on the Register tab) and its "login" link. */
@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest extends AccountScreens {

    /**
     * Fills the three register fields and clicks Register; a null message skips the check and
     * returns true.
     */
    private static boolean register(Authen authen, String name, String password, String confirm, String message)
            throws InterruptedException {
        // Leftover croutons are cleared so shows() can only match this attempt's message.
        Crouton.cancelAllCroutons();
        ((TextView) view(authen, RegisterFragment.class, R.id.txt_Register_UserName)).setText(name);
        ((TextView) view(authen, RegisterFragment.class, R.id.txt_Register_Password)).setText(password);
        ((TextView) view(authen, RegisterFragment.class, R.id.txt_Register_Confirm_Password)).setText(confirm);
        view(authen, RegisterFragment.class, R.id.btn_Register).performClick();
        return message == null || shows(authen, message);
    }

    @Test
    public void validFormRegistersLogsInAndReachesUnity() throws Exception {
        // The server's site key is emptied, and after Authen opens AppConstants.recaptchaSiteKey
        // must be empty too, so registering runs with no captcha key in force.
        AccountServer.recaptchaSiteKey = "";
        Authen authen = openAuthen();
        assertEquals("", AppConstants.recaptchaSiteKey);
        ((ViewPager) authen.findViewById(R.id.viewpager)).setCurrentItem(1);
        register(authen, "newbie1", "pass123", "pass123", null);
        String done = finishToUnity(authen);
        assertTrue(done, done.contains("\"code\":0") && done.contains("\"accountName\":\"newbie1\""));
        // The server stored the MD5 of the typed password.
        assertEquals(AccountServer.md5("pass123"), AccountServer.accounts.get("newbie1").passwordMd5);
    }

    @Test
    public void formRulesShowTheirMessagesAndTakenNameTheServers() throws Exception {
        AccountServer.recaptchaSiteKey = "";
        AccountServer.addAccount("taken1", AccountServer.md5("pass123"));
        Authen authen = openAuthen();
        // None of the six rejected forms below may send a request; the count must still equal this
        // snapshot.
        int sent = AccountServer.requests.size();
        assertTrue(register(authen, "", "pass123", "pass123", authen.getString(R.string.sdk_popup_register_empty_account)));
        assertTrue(register(authen, "newbie2", "", "", authen.getString(R.string.sdk_popup_register_empty_pass)));
        // Lengths 5 and 19 both get the same length message, while the seven-character "pass123"
        // is accepted elsewhere.
        assertTrue(register(authen, "newbie2", "12345", "12345", "Mật khẩu của bạn phải dài từ 6 đến 18 ký tự"));
        assertTrue(register(authen, "newbie2", "x".repeat(19), "x".repeat(19), "Mật khẩu của bạn phải dài từ 6 đến 18 ký tự"));
        assertTrue(register(authen, "newbie2", "pass123", "", authen.getString(R.string.sdk_popup_register_empty_repass)));
        assertTrue(register(authen, "newbie2", "pass123", "pass124", authen.getString(R.string.sdk_popup_register_error_repass)));
        assertEquals(sent, AccountServer.requests.size());
        // A taken name passes the client rules, so the server's message is shown and Authen stays
        // open.
        assertTrue(register(authen, "taken1", "pass123", "pass123", "The account name taken1 already exists"));
        assertFalse(authen.isFinishing());
    }

    @Test
    public void loginLinkSwitchesToLoginTab() throws Exception {
        Authen authen = openAuthen();
        ViewPager pager = authen.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        // The Register tab's login link must move the pager back to index 0 without closing
        // Authen.
        view(authen, RegisterFragment.class, R.id.tv_login).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(authen.isFinishing());
    }
}
