/*
 * Checks the language spinner on the login tab and the language the game presets. It also checks
 * that the terms and privacy links on both tabs open a PolicyFragment sheet that closes from its
 * icon. Language is read through the login button's label, and reopening Authen shows whether the
 * choice was kept. SDKManager.setDefaultLanguage decides the language Authen opens in and the code
 * that LanguageManager reports.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorbetor.intecom.vtc.login.Authen;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.vtclogin.R;

import app.core.LanguageManager;
import testing.AccountScreens;
import testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 9 (language, and the game's preset of it) and 10 (terms and privacy). */
@RunWith(RobolectricTestRunner.class)
public class ScreenOptionsTest extends AccountScreens {

    /**
     * Sets the spinner index, then calls Wait.until with a condition that is already true before
     * the relabelled texts are read.
     */
    private static void choose(Authen authen, int language) throws InterruptedException {
        ((Spinner) view(authen, LoginFragment.class, R.id.spLanguage)).setSelection(language);
        Wait.until(() -> true);
    }

    private static String loginText(Authen authen) {
        return ((Button) view(authen, LoginFragment.class, R.id.btn_Login)).getText().toString();
    }

    @Test
    public void languageSwitchesTextsAndIsKept() throws Exception {
        Authen authen = openAuthen();
        // Index 0 gives the Vietnamese label and index 1 gives "Log in".
        assertEquals("Đăng nhập", loginText(authen));
        choose(authen, 1);
        assertEquals("Log in", loginText(authen));

        // A fresh Authen opens at index 1 with English texts, so the choice was kept; switching
        // back to 0 restores Vietnamese.
        Authen again = openAuthen();
        assertEquals(1, ((Spinner) view(again, LoginFragment.class, R.id.spLanguage)).getSelectedItemPosition());
        assertEquals("Log in", loginText(again));
        choose(again, 0);
        assertEquals("Đăng nhập", loginText(again));
    }

    @Test
    public void languagePresetIsTheAccountScreensLanguage() throws Exception {
        Authen authen = openAuthen(); // none set: Vietnamese on both tabs
        assertEquals("Đổi mật khẩu", ((TextView) authen.findViewById(R.id.tv_Change_Password)).getText().toString());
        assertEquals("Đăng ký", ((TextView) authen.findViewById(R.id.btn_Register)).getText().toString());

        // The uppercase code "ENG" is accepted: the Authen opened through vtcLogin starts at index
        // 1 with the English register label.
        SDKManager.setDefaultLanguage("ENG");
        main.vtcLogin();
        authen = next(main, Authen.class);
        assertEquals(1, ((Spinner) authen.findViewById(R.id.spLanguage)).getSelectedItemPosition());
        assertEquals("Register", ((TextView) authen.findViewById(R.id.btn_Register)).getText().toString());

        // anything but "vi" / "eng" is Vietnamese
        SDKManager.setDefaultLanguage("fr");
        // An unknown code such as "fr" falls back to "vi".
        assertEquals("vi", LanguageManager.getLanguage(main).getCode());
    }

    @Test
    public void termsAndPolicyOpenPageSheetThatCloses() throws Exception {
        Authen authen = openAuthen();
        // Two tabs times two links gives four sheets, each opened and closed in turn.
        for (Class<? extends Fragment> tab : java.util.List.of(LoginFragment.class, RegisterFragment.class)) {
            for (int link : new int[] {R.id.tvTerms, R.id.tvPolicy}) {
                view(authen, tab, link).performClick();
                Wait.until(() -> true);
                // The sheet is the first child fragment of the tab that opened it.
                PolicyFragment sheet = (PolicyFragment) tab(authen, tab).getChildFragmentManager().getFragments().get(0);
                assertTrue(sheet.getDialog().isShowing());
                String url = shadowOf((WebView) sheet.getDialog().findViewById(R.id.webViewPolicy)).getLastLoadedUrl();
                // The URL must contain one of the two slugs for the clicked link, so a terms click
                // can never pass with a privacy page.
                assertTrue(url, link == R.id.tvTerms ? url.matches(".*(terms-of-use|dieu-khoan).*")
                        : url.matches(".*(privacy-policy|chinh-sach).*"));
                WebView page = sheet.getDialog().findViewById(R.id.webViewPolicy);
                // Reports the page as finished through the sheet's own WebViewClient before the
                // close icon is clicked.
                shadowOf(page).getWebViewClient().onPageFinished(page, url); // a page with no sub-resource to load
                sheet.getDialog().findViewById(R.id.ivClosePolicy).performClick();
                Wait.until(() -> true);
                // After the close click the sheet is no longer attached.
                assertFalse(sheet.isAdded());
            }
        }
    }
}
