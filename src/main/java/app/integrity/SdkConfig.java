/*
 * Holds the SDK's shared string settings as public static fields, with no methods and no instance
 * state. There are three groups: names that values are stored or sent under, fixed values such as
 * version strings and the platform label, and runtime fields that begin empty and are meant to be
 * assigned while the app runs. None of the fields is final, so other classes read them at run time
 * instead of copying them in at compile time, and any class can reassign them.
 */
package app.integrity;

/**
 * Static configuration keys and values used by the Android SDK.
 */
public class SdkConfig {

   /**
    * The keys in this block use camelCase. String lookups are case-sensitive, so a reader must use
    * exactly the same spelling and case as the writer.
    */
   public static String ACCOUNT_ID_KEY                   = "accountId";
   public static String PLACEHOLDER_B                = "";
   /**
    * VALUE_FOUR and VALUE_ONE are strings, not ints. Compare them with equals, because == on a
    * String parsed from input is generally false even when the text is "4".
    */
   public static String VALUE_FOUR                        = "4";

   /**
    * VERSION_1_0 and SDK_VERSION are separate fields, so changing one never changes the other.
    */
   public static String VERSION_1_0                       = "1.0";
   public static String SDK_VERSION                       = "2.0.25";
   public static String PLACEHOLDER_F                = "";
   public static String ACCOUNT_NAME_KEY              = "accountName";
   public static String ACCESS_TOKEN_KEY               = "accessToken";
   public static String SECURE_CODE_KEY               = "secureCode";
   public static String SECURE_TYPE_KEY               = "secureType";
   public static String GAME_VERSION_KEY               = "gameVersion";
   public static String VALUE_ONE                         = "1";
   public static String FIRST_LOGIN_KEY               = "firstLogin";
   /**
    * These two keys use upper case with underscores, unlike their camelCase neighbours. Any code
    * that reads them must use this exact form.
    */
   public static String VIA_FB_LOGIN_KEY               = "LOGIN_VIA_FB";
   public static String ACTIVE_OTP_CODE_KEY            = "ACTIVE_OTP_CODE";

   /**
    * RECEIVED_STATUS and CLICKED_STATUS are status values to be stored under a key, not key names
    * themselves.
    */
   public static String RECEIVED_STATUS               = "RECEIVED";
   public static String CLICKED_STATUS                 = "CLICKED";
   /**
    * Every notification key shares the prefix "sdkNoti", which keeps these entries apart from the
    * plain accountId and accountName keys above.
    */
   public static String NOTI_ACCOUNT_ID_KEY       = "sdkNotiAccountId";
   public static String NOTI_ACCOUNT_NAME_KEY       = "sdkNotiAccountName";
   public static String NOTI_TIME_KEY               = "sdkNotiTime";
   public static String NOTI_ID_KEY               = "sdkNotiId";
   public static String NOTI_CLIENT_ID_KEY       = "sdkNotiClientId";

   /**
    * These names are lower-case snake case and mostly start with "sdk_", the form used for
    * configuration entries as opposed to the camelCase keys above. The one exception is
    * enable_auto_login.
    */
   public static String FACEBOOK_APP_ID_KEY                  = "sdk_facebook_app_id";

   public static String FACEBOOK_CLIENT_TOKEN_KEY                  = "sdk_facebook_client_token";
   public static String ONESIGNAL_APP_ID_KEY               = "sdk_onesignal_app_id";
   public static String GOOGLE_CLIENT_ID_KEY                  = "sdk_google_client_id";
   public static String PLACEHOLDER_LOWER_A                = "";
   public static String GOOGLE_CLIENT_SECRET_KEY               = "sdk_google_client_secret";
   public static String PLACEHOLDER_LOWER_B                = "";
   public static String GCM_ID_KEY                  = "sdk_gcm_id";
   public static String PLACEHOLDER_LOWER_C                = "";
   public static String APPSFLYER_DEV_KEY_KEY                  = "sdk_appsflyer_dev_key";
   public static String PLACEHOLDER_LOWER_D                = "";
   public static String CLIENT_ID_KEY                 = "sdk_client_id";
   public static String PLACEHOLDER_LOWER_E                = "";
   public static String CLIENT_ID_EN_KEY                 = "sdk_client_id_en";
   public static String PLACEHOLDER_LOWER_F                = "";
   public static String AUTO_LOGIN_ENABLED_KEY       = "enable_auto_login";
   public static String PLACEHOLDER_LOWER_G                = "";
   public static String CLIENT_SECRET_KEY_KEY                 = "sdk_client_secret_key";
   public static String PLACEHOLDER_LOWER_H                = "";
   public static String DIRECT_DOWNLOAD_KEY                 = "sdk_direct_download";
   public static String PLACEHOLDER_LOWER_I                = "";
   public static String UTM_KEY                 = "sdk_utm";
   public static String PLACEHOLDER_LOWER_J                = "";
   public static String NOTIFICATION_KEY                 = "sdk_notification";
   public static String PLACEHOLDER_LOWER_K           = "";
   public static String PLACEHOLDER_K0         = "";
   public static String PLACEHOLDER_LOWER_L                = "";
   public static String PLACEHOLDER_L0                = "";
   public static String PLACEHOLDER_LOWER_M                       = "";
   public static String PLACEHOLDER_M0                = "";
   public static String PLACEHOLDER_LOWER_N                       = "";
   public static String PLACEHOLDER_N0       = "";
   public static String PLACEHOLDER_LOWER_O                       = "";
   public static String PLACEHOLDER_O0    = "";
   public static String PLACEHOLDER_LOWER_P                       = "";
   public static String PLACEHOLDER_P0        = "";
   public static String PLACEHOLDER_LOWER_Q                       = "";
   public static String PLACEHOLDER_Q0              = "";
   public static String PLACEHOLDER_LOWER_R                       = "";
   /**
    * PLATFORM_ANDROID and OPERATING_SYSTEM both hold "Android" but are independent fields.
    * Reassigning one leaves the other unchanged, so code that compares the two can start to
    * disagree.
    */
   public static String PLATFORM_ANDROID                   = "Android";
   public static String PLACEHOLDER_LOWER_T                = "";
   /**
    * Request parameter names. Most are snake case, but authenType is camelCase, so a receiving
    * side that expects one convention for every name would miss it.
    */
   public static String ACCESS_TOKEN_PARAM_KEY              = "access_token";
   public static String USERNAME_PARAM_KEY                 = "username";
   public static String PASSWORD_PARAM_KEY             = "password";
   public static String PASSWORD_ENCRYPT_PARAM_KEY     = "password_encrypt";
   public static String LOGIN_PASSWORD_PARAM_KEY           = "login_password";
   public static String AUTHEN_TYPE_PARAM_KEY               = "authenType";

   /**
    * The runtime values start with no content. Since the fields are not final, any code that reads
    * them gets whatever value was last assigned, which depends on the order in which the setup
    * code runs and the reads happen.
    */
   public static String CLIENT_ID                        = "";
   public static String CLIENT_SECRET                    = "";
   public static String BUNDLE_ID                        = "";
   public static String INSTALL_URL                      = "";
   public static String UTM_DIRECT                       = "";
   public static String FACEBOOK_APP_ID                  = "";
   public static String FACEBOOK_CLIENT_TOKEN            = "";
   public static String GOOGLE_CLIENT_ID                 = "";
   public static String GOOGLE_CLIENT_SECRET             = "";
   public static String GCM_ID                           = "";
   public static String APPSFLYER_DEV_KEY                = "";
   public static String GA_TRACKING_ID                   = "";
   public static String GA_CLIENT_ID                     = "";
   public static String ADS_ID                           = "";
   public static String CLIENT_IP                        = "";
   public static String DEVICE_TOKEN                     = "";
   public static String MANUFACTURER                     = "";
   public static String MODEL_NAME                       = "";
   public static String OS_VERSION                       = "";
   public static String SCREEN_RESOLUTION                = "";
   public static String GAME_VERSION                     = "";
   public static String SERVER_GAME                      = "";
   public static String EXTEND_DATA                      = "";
   public static String APP_SIGNATURE                    = "";
   public static String APP_VERSION                      = "";
   public static String ROOT_STATUS                      = "";
   /**
    * These four names break the upper-case pattern used by the other fields. They have to be
    * referenced with exactly this spelling.
    */
   public static String dexHashes                        = "";
   public static String armeabiMonoHash                  = "";
   public static String x86MonoHash                      = "";
   public static String assemblyHash                     = "";
   /**
    * DEVICE_TYPE holds "4", the same text as VALUE_FOUR, but the two are separate fields that can
    * diverge if either one is reassigned.
    */
   public static String DEVICE_TYPE                      = "4";
   public static String OPERATING_SYSTEM                 = "Android";
}
