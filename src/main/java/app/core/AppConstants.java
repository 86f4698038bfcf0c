package app.core;

import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Run-time state shared by the SDK screens, and the encryption of the saved password.
 * LoginFragment imports these names statically beside SdkConfig's, so none may repeat one there.
 */
public class AppConstants {
    /** 1 when the manifest's direct-download flag is "yes". */
    public static int directDownload = 0;
    public static int statusCode = 0;
    /** 1 opens the register screen first. */
    public static int openRegisterFirst = 0;
    /** 1 shows the Facebook button, from the tracking-id answer. */
    public static int showFacebookButton = 0;
    /** 1 shows the Google button, from the tracking-id answer. */
    public static int showGoogleButton = 0;
    /** SDKManager.setAllowChangeAccount. */
    public static int allowChangeAccount = 0;
    /** SDKManager.setEnviroment. */
    public static int environment = 0;
    /** The app's versionName. */
    public static String appVersionName = "";
    /** The game version the server gave at login. */
    public static String serverGameVersion = "";
    /** The reCAPTCHA site key from the tracking-id answer; "" skips the reCAPTCHA step. */
    public static String recaptchaSiteKey = "";
    /** Server codes of a session that is no longer valid. */
    public static String errorCodeAuth = "401";
    public static String errorCodeForbidden = "403";

    /** Activity types, as TypeActionHitActivity numbers them. */
    public static int activityFirstOpen = 1;
    public static int activityOpenApp = 2;
    public static int activityCloseApp = 3;
    public static int activityCrash = 4;
    public static int activityInstalled = 7;

    private static final String SEPARATOR = "\u0000";
    private static final int IV_LENGTH = 12;

    /**
     * The device's build description, sent as "deviceDetail".
     */
    public static String buildFingerprint() {
        return Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.DEVICE + "|" + Build.PRODUCT
                + "|" + Build.HARDWARE + "|" + Build.VERSION.RELEASE + "|" + Build.VERSION.SDK_INT + "|" + Build.FINGERPRINT;
    }

    /**
     * Account name and password encrypted together (AES-GCM, so a changed text fails to decrypt)
     * under a key bound to this device; Base64 of the IV and the sealed text. "" if it fails.
     */
    public static String encryptSignedPayload(String accountName, String password) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deviceKey(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal((accountName + SEPARATOR + password).getBytes(StandardCharsets.UTF_8));
            byte[] payload = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, payload, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, payload, IV_LENGTH, sealed.length);
            return Base64.encodeToString(payload, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    /**
     * {accountName, password} from encryptSignedPayload's text, or null when the text is empty,
     * altered or sealed on another device.
     */
    public static String[] decryptAndSplit(String payloadText) {
        if (payloadText == null || payloadText.isEmpty()) {
            return null;
        }
        try {
            byte[] payload = Base64.decode(payloadText, Base64.NO_WRAP);
            if (payload.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deviceKey(), new GCMParameterSpec(128, payload, 0, IV_LENGTH));
            String text = new String(cipher.doFinal(payload, IV_LENGTH, payload.length - IV_LENGTH), StandardCharsets.UTF_8);
            String[] parts = text.split(SEPARATOR, 2);
            return parts.length == 2 ? parts : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static SecretKeySpec deviceKey() throws GeneralSecurityException {
        String material = "sdk-saved-password|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE + "|" + Build.BOARD + "|" + Build.HARDWARE;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
