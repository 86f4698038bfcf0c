package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.vtclogin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's UI language (0 Vietnamese, 1 English), kept in the app's preferences and applied to
 * the resources as their locale.
 */
public class LanguageManager {
    private static final String LANGUAGE_KEY = "sdk_language_index";

    public static List<Language> getLanguages(Context context) {
        List<Language> languages = new ArrayList<>();
        languages.add(new Language(0, context.getString(R.string.language_vietnamese), context.getString(R.string.language_vietnamese_code)));
        languages.add(new Language(1, context.getString(R.string.language_english), context.getString(R.string.language_english_code)));
        return languages;
    }

    /**
     * The kept choice; Vietnamese when none was made.
     */
    public static Language getLanguage(Context context) {
        List<Language> languages = getLanguages(context);
        String stored = Common.getPreferenceUtil(context).getString(LANGUAGE_KEY);
        return "1".equals(stored) ? languages.get(1) : languages.get(0);
    }

    /**
     * Keeps the choice and switches the context's resources to it ("eng" is the locale "en").
     */
    public static void setLanguage(Language language, Context context) {
        Common.getPreferenceUtil(context).putString(LANGUAGE_KEY, String.valueOf(language.getIndex()));
        Locale locale = new Locale(language.getIndex() == 1 ? "en" : "vi");
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static boolean isEnglish(Context context) {
        return getLanguage(context).getIndex() == 1;
    }

    /**
     * A message box with an OK button, shown on the UI thread (billing answers arrive off it).
     */
    public static void showAlert(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.sdk_dialog_message_title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    public static void showLocalizedAlert(Activity activity, String vietnamese, String english) {
        showAlert(activity, isEnglish(activity) ? english : vietnamese);
    }
}
