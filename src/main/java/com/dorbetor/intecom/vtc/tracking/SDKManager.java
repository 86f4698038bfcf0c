/*
 * Acts as the Android application class and the static entry point of a game SDK. The host calls
 * initStartSDK from its first activity. It loads config values into the shared SdkConfig fields,
 * builds the shared RequestSender, and sets up Google sign-in, Facebook, AppsFlyer and a
 * device-token receiver before asking the server for tracking settings. When that receiver fires,
 * initFacebook resolves the install URL, either from a stored preference or from a deferred app
 * link. The URL then passes through checkInstallUrl and checkInstalled to onInstallChecked, which
 * sends the first-open, install and open-app events. Events go to one lazily built Analytics
 * tracker, to the server's activity path as JSON, or to both, and server replies come back through
 * the ActionCallback methods. Most state is static, so onCreate must run before methods that use
 * mContext, and initStartSDK before those that use apiRequester or currentActivity.
 */
package com.dorbetor.intecom.vtc.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.signing.ApkHasher;
import app.signing.RootDetector;

import app.integrity.SdkConfig;

import network.QueryBuilder;
import network.RequestSender;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.onesignal.OneSignal;
import com.dorbetor.intecom.vtc.VTCModel.Conversion;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.Device;
import com.dorbetor.intecom.vtc.common.UserModel;
import com.dorbetor.intecom.vtc.enums.TypeActionHitActivity;
import com.dorbetor.intecom.vtc.login.Authen;
import com.dorbetor.intecom.vtc.login.Login;
import com.dorbetor.intecom.vtc.payment.Payment;
import com.dorbetor.intecom.vtc.service.RegistrationService;
import com.dorbetor.intecom.vtc.vtclogin.R;

import callbacks.ActionCallback;

import model.types.ActionType;

import push.notification.PushNotificationHelper;

import app.core.AppConstants;
import app.core.Language;
import app.core.LanguageManager;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate sets the static mContext and responseListener, while initStartSDK sets currentActivity,
 * apiRequester and mGoogleApiClient. Replies to every request built with responseListener come
 * back into this instance's onPostExecuteSuccess and onPostExecuteError.
 */
public class SDKManager extends MultiDexApplication implements ActionCallback {

    /**
     * Language keys compared case-insensitively by setDefaultLanguage; any other key falls back to
     * Vietnamese.
     */
    public final static String VI = "vi";
    public final static String ENG = "eng";
    /**
     * Values for setEnviroment, which stores whatever int it is given without comparing it to
     * these.
     */
    public final static int ENVIRONMENT_SANDBOX = 0;
    public final static int ENVIRONMENT_PRODUCT = 1;
    public final static int ALLOW_CHANGE_ACCOUNT = 0;
    public static UserModel userModel = new UserModel();
    /**
     * Filled from the "conversion" object of the tracking-settings reply in onPostExecuteSuccess.
     */
    public static Conversion conversion = new Conversion();
    /**
     * Guard for the first-install query: false while a query is waiting, set back to true by
     * either reply handler, so a second call meanwhile sends nothing.
     */
    private static boolean checkInstalled = true;
    /**
     * Built once by getDefaultTracker; the tracking ID in effect at that first call stays with it
     * for the process.
     */
    private static Tracker defaultTracker;
    /**
     * Scratch values the Analytics*Event methods set just before building a hit from them.
     */
    private static String category = "", action = "";
    /**
     * The application instance from onCreate; initFacebook casts it to Application and registers
     * the receiver on it.
     */
    private static Context mContext;
    private static GoogleApiClient mGoogleApiClient;
    private static RequestSender apiRequester;
    private static ActionCallback responseListener;
    /**
     * The activity passed to initStartSDK, used as context for preferences, dialogs, popups and
     * the request sender.
     */
    private static Activity currentActivity;
    /**
     * Kept so a later initStartSDK can unregister the previous receiver before registering a new
     * one.
     */
    private static BroadcastReceiver deviceTokenReceiver;
    private static ApkHasher appSignatureHelper;
    private static RootDetector rootDetector;
    public static onSignOutCallBack onSignOutCallBack;
    public static DidPurchaseSuccessfully didPurchaseSuccessfully;
    /**
     * Starts true; a server answer of "0" sets it false, and onInstallChecked then sends the
     * installed event once and sets it back.
     */
    private static boolean installed = true;
    private static int maxFireTry = 500;
    private Context appContext;


    /**
     * Android creates the application through this no-argument constructor; onInstallChecked also
     * makes a throwaway instance here to reach trackFirstOpenOnce.
     */
    public SDKManager() {
    }

    /**
     * Sends the server hit first, with the int turned into text (5 becomes "5"), then the
     * Analytics event with campaign fields taken from INSTALL_URL. The server hit goes through the
     * static apiRequester, so initStartSDK must have run.
     */
    public static void AnalyticsAppEvent(Context context, String category, String action, String label, int value, int typeActionHitActivity) {
        sendInAppEvent(context, category, action, label, String.valueOf(value), typeActionHitActivity);
        getDefaultTracker(context, SdkConfig.GA_TRACKING_ID).send(new HitBuilders.EventBuilder().setCampaignParamsFromUrl(SdkConfig.INSTALL_URL).setCategory(category).setAction(action).setLabel(label).setValue(value).build());
    }

    /**
     * The string type goes to activityTypeExtend, upper-cased (e.g. "buy" becomes "BUY"), while
     * activityType is sent as 0.
     */
    public static void AnalyticsAppEvent(Context context, String category, String action, String label, int value, String typeActionHitActivity) {
        sendActivityHit(null, context, category, action, label, String.valueOf(value), 0, typeActionHitActivity);
        getDefaultTracker(context, SdkConfig.GA_TRACKING_ID).send(new HitBuilders.EventBuilder().setCampaignParamsFromUrl(SdkConfig.INSTALL_URL).setCategory(category).setAction(action).setLabel(label).setValue(value).build());
    }

    /**
     * Uses mContext rather than a passed context, so onCreate must have run; it overwrites the
     * shared category and action.
     */
    public static void AnalyticsLoginEvent(String label, String mUrl) {
        setCategory("authen");
        setAction("Login");
        getDefaultTracker(mContext, SdkConfig.GA_TRACKING_ID).send(new HitBuilders.EventBuilder().setCampaignParamsFromUrl(mUrl).setCategory(getCategory()).setAction(getAction()).setLabel(label).build());
    }

    /**
     * value must parse as a long: "10.5" or null makes Long.parseLong throw before either hit is
     * sent. The server hit uses a fixed category and action and reads the account name and id from
     * preferences.
     */
    public static void AnalyticsPaymentEvent(Context context, String action, String label, String value, String mUrl, String typeActionHitActivity) {
        setCategory("payment");
        getDefaultTracker(context, SdkConfig.GA_TRACKING_ID).send(new HitBuilders.EventBuilder().setCampaignParamsFromUrl(mUrl).setCategory(getCategory()).setAction(action).setLabel(label).setValue(Long.parseLong(value)).build());
        sendActivityHitWithAccount(null, context, "topupVcoin", "vtcPay", label, value, TypeActionHitActivity.TYPE_ACTION_PAYMENT.getValuesTypeAction(), typeActionHitActivity);
    }

    public static void AnalyticsRegisterEvent(Context context, String label, String mUrl) {
        setCategory("authen");
        setAction("Register");
        getDefaultTracker(context, SdkConfig.GA_TRACKING_ID).send(new HitBuilders.EventBuilder().setCampaignParamsFromUrl(mUrl).setCategory(getCategory()).setAction(getAction()).setLabel(label).build());
    }

    /**
     * A null requestSender makes sendActivityHit fall back to the static apiRequester; label and
     * value are null, so those keys are left out of the JSON.
     */
    public static void AnalyticsStopAppEvent(RequestSender requestSender, Context context, String mUrl) {
        getDefaultTracker(context, SdkConfig.GA_TRACKING_ID).send(new HitBuilders.EventBuilder().setCampaignParamsFromUrl(mUrl).setCategory("inappEvent").setAction("closeApp").setLabel("closeApp").build());
        sendActivityHit(requestSender, context, "inappEvent", "closeApp", null, null, AppConstants.activityCloseApp, "");
    }

    /**
     * Wraps whatever handler is the default at call time, so the Analytics reporter passes each
     * crash on to that earlier handler. onInstallChecked calls this once per install-check pass.
     */
    public static void AnalyticsUncaughtExceptionsEvent() {
        Tracker analyticsTracker = getDefaultTracker(mContext, SdkConfig.GA_TRACKING_ID);
        ExceptionReporter exceptionReporter = new ExceptionReporter(analyticsTracker, Thread.getDefaultUncaughtExceptionHandler(), mContext);
        exceptionReporter.setExceptionParser(new StandardExceptionParser(mContext, null) {
            @Override
            public String getDescription(String threadName, Throwable t) {
                // The description is the thread name in braces followed by the stack trace, e.g.
                // "{main} java.lang...". The same text is sent as the label of a server crash hit
                // before it is returned.
                String stackTrace = "{" + threadName + "} " + Log.getStackTraceString(t);
                Common.showLog("Crash Game");
                sendInAppEvent(mContext, "inappEvent", "crash", stackTrace, null, AppConstants.activityCrash);
                return "{" + threadName + "} " + Log.getStackTraceString(t);
            }
        });
        Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
    }

    public static void CompleteTutorial(Context context) {
        // The event name doubles as the only key in the value map, with 1 as its value.
        String eventName = "af_tutorial_completion";
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(eventName, 1);
        hitActivityAppsFlyer(context, eventName, eventValue);
    }

    public static void closeShop() {
        Payment.closeCurrent();
    }

    public static void LevelAchieved(Context context) {
        String eventName = "af_level_achieved";
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(eventName, 1);
        hitActivityAppsFlyer(context, eventName, eventValue);
    }

    /**
     * Opens the login screen. It also sets the shared openRegisterFirst to 1, which the Authen path in
     * SignIn does not do.
     */
    public static void Register(Activity activity, int requestCode) {
        Intent login = new Intent(activity, Login.class);
        activity.startActivityForResult(login, requestCode);
        AppConstants.openRegisterFirst = 1;
    }

    /**
     * The result comes back to the caller's onActivityResult under requestCode.
     */
    public static void SignIn(Activity activity, int requestCode) {
        Intent authen = new Intent(activity, Authen.class);
        activity.startActivityForResult(authen, requestCode);
    }

    /**
     * Does nothing, not even the callback, when there is no current activity or it is finishing.
     * Otherwise it clears the stored token, auth type and account id, logs out of Facebook, and
     * signs out of Google only when the client is connected. initStartSDK must have built
     * mGoogleApiClient, and a callback must be set through setOnSignOutCallBack.
     */
    public static void Signout() {
        if (currentActivity != null && !currentActivity.isFinishing()) {
            Common.getPreferenceUtil(currentActivity).remove(SdkConfig.ACCESS_TOKEN_PARAM_KEY);
            Common.getPreferenceUtil(currentActivity).remove(SdkConfig.AUTHEN_TYPE_PARAM_KEY);
            Common.getPreferenceUtil(currentActivity).remove(SdkConfig.ACCOUNT_ID_KEY);
            // The Facebook SDK is initialised before LoginManager is used, because this path can
            // run before any other Facebook call in the process.
            FacebookSdk.sdkInitialize(currentActivity.getApplicationContext());
            LoginManager.getInstance().logOut();

            if (mGoogleApiClient.isConnected()) {
                signOutGoogle(mGoogleApiClient);
            }

            getOnSignOutCallBack().onSignout();
        }

    }

    /**
     * Package-private hook called from the deferred-link callback, whether or not a link was
     * found.
     */
    static void onDeepLinkResolved() {
        checkInstallUrl();
    }

    /**
     * Drops only the Facebook-login flag and the stored password; the access token and account id
     * stay in place.
     */
    public static void changeAccount(Activity activity, int requestCode) {
        Common.getPreferenceUtil(activity).remove(SdkConfig.VIA_FB_LOGIN_KEY);
        Common.getPreferenceUtil(activity).remove(SdkConfig.PASSWORD_PARAM_KEY);
        Intent login = new Intent(activity, Login.class);
        activity.startActivityForResult(login, requestCode);
    }

    /**
     * Reads preferences through currentActivity, not the activity argument, so initStartSDK must
     * have run. Authen opens only when a stored access token is non-empty; otherwise nothing
     * happens and no result is delivered.
     */
    public static void checkAutoLogin(Activity activity, int requestCode) {
        if (!Common.getPreferenceUtil(currentActivity).getString(SdkConfig.ACCESS_TOKEN_PARAM_KEY).isEmpty()) {
            Intent authen = new Intent(activity, Authen.class);
            activity.startActivityForResult(authen, requestCode);
        }
    }

    private static String getAction() {
        return action;
    }

    private static String getCategory() {
        return category;
    }

    /**
     * A cached INSTALLED_FLAG skips the network and goes straight to onInstallChecked. Without it,
     * one query is sent; if a query is already waiting, the call does nothing and the reply
     * handler continues the chain.
     */
    private static void checkInstalled() {
        //Cache Check
        if (Common.getPreferenceUtil(mContext).getString("INSTALLED_FLAG").equals("")) {

            //Query Check
            if (checkInstalled) {
                // Cleared before sending so that repeated receiver broadcasts during the wait add
                // no second query.
                checkInstalled = false;

                Common.showLog("initCheckInstalled");

                Map<String, String> params = new HashMap<>();
                params.put("ads_id", SdkConfig.ADS_ID);
                params.put("client_id", SdkConfig.CLIENT_ID);
                params.put("bundle_id", SdkConfig.BUNDLE_ID);
                // directDownload is 1 when the manifest direct-download flag is "yes", otherwise
                // whatever value it already had.
                params.put("direct", String.valueOf(AppConstants.directDownload));
                String query = QueryBuilder.buildQuery(params);


                // The reply arrives in onPostExecuteSuccess or onPostExecuteError tagged
                // TYPE_ACTION_GET_IS_INSTALLED, and both lead on to onInstallChecked.
                apiRequester.send(ActionType.TYPE_ACTION_GET_IS_INSTALLED, "/sdk/app/firstinstall" + query, false, "");
            }
        } else {
            Common.showLog("CACHE_INSTALLED_FLAG: " + Common.getPreferenceUtil(mContext).getString("INSTALLED_FLAG"));
            onInstallChecked();
        }
    }

    /**
     * Synchronized lazy singleton. The tracking ID argument matters only on the first call, so a
     * GA_TRACKING_ID that arrives later from requestGaInfo does not change an already built
     * tracker.
     */
    public static synchronized Tracker getDefaultTracker(Context context, String strAnalytics) {
        if (defaultTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            defaultTracker = analytics.newTracker(strAnalytics);
            defaultTracker.enableExceptionReporting(true);
            defaultTracker.enableAdvertisingIdCollection(true);
            defaultTracker.enableAutoActivityTracking(true);
        }

        return defaultTracker;
    }

    public static DidPurchaseSuccessfully getDidPurchaseSuccessfully() {
        return didPurchaseSuccessfully;
    }

    public static onSignOutCallBack getOnSignOutCallBack() {
        return onSignOutCallBack;
    }

    /**
     * Returns the current activity, not mContext; initFacebook passes it to the Facebook SDK.
     */
    public static Activity getmContext() {
        return currentActivity;
    }

    /**
     * Encodes INSTALL_URL at most once: if decoding leaves it unchanged, it is treated as raw and
     * encoded. "a b=c" decodes to itself and becomes "a+b%3Dc", while "a%20b" decodes to "a b",
     * differs, and is kept. A stray percent as in "50%" makes decode throw
     * IllegalArgumentException, which this catch does not cover.
     */
    private static void checkInstallUrl() {
        Common.showLog("initCheckURL");
        try {
            String url = URLDecoder.decode(SdkConfig.INSTALL_URL, "UTF-8");

            if (SdkConfig.INSTALL_URL.equals(url)) {
                SdkConfig.INSTALL_URL = URLEncoder.encode(SdkConfig.INSTALL_URL, "UTF-8");
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Persisting the URL makes later initFacebook runs take the stored-URL branch and skip the
        // deferred-link fetch.
        Common.getPreferenceUtil(mContext).putString("url_install", SdkConfig.INSTALL_URL);
        checkInstalled();
    }

    /**
     * Same hit with amount 0.
     */
    public static void hitActivity(TypeActionHitActivity typeActionHitActivity, String accountName, int accountId, String activityTypeExtend) {
        hitActivity(typeActionHitActivity, accountName, accountId, activityTypeExtend, 0);
    }

    /**
     * The category argument is used as the AppsFlyer event name.
     */
    public static void hitActivityAppsFlyer(Context context, String category, Map<String, Object> eventValue) {
        AppsFlyerLib.getInstance().logEvent(context, category, eventValue);
    }

    /**
     * Runs on each device-token broadcast. On the first run no url_install is stored, so it
     * fetches the deferred link; later runs, and direct-download starts where initStartSDK stored
     * UTM_DIRECT, reuse the stored URL. Both branches end in checkInstalled. The cast needs
     * mContext to be this application, set in onCreate.
     */
    private static void initFacebook() {

        FacebookSdk.sdkInitialize(getmContext());
        AppEventsLogger.activateApp((Application) mContext, SdkConfig.FACEBOOK_APP_ID);

        if (Common.getPreferenceUtil(mContext).getString("url_install").isEmpty()) {
            Common.showLog("initStartSDK: FACEBOOK_APP_ID" + SdkConfig.FACEBOOK_APP_ID);
            fetchDeferredLink(mContext);
        } else {
            Common.showLog("PreferenceUtil.URL_INSTALL is not Empty");
            SdkConfig.INSTALL_URL = Common.getPreferenceUtil(mContext).getString("url_install");
            checkInstalled();
        }
    }

    /**
     * Needs initServices to have built the helpers first. Any exception, including a
     * NullPointerException when the helpers or currentActivity are missing, is only printed, and
     * the fields keep their earlier values.
     */
    public static void initContent() {
        try {

            SdkConfig.APP_SIGNATURE = appSignatureHelper.getSignature(currentActivity.getPackageName(), true);
            SdkConfig.APP_VERSION = appSignatureHelper.getVersion(currentActivity.getPackageName());
            appSignatureHelper.collectApkHashes();

            // Stored as the text "Yes" or "No", which pushContent sends as "root".
            SdkConfig.ROOT_STATUS = rootDetector.isRooted() ? "Yes" : "No";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets English whatever the activity's current locale, changing only that activity's
     * resources.
     */
    public static void initLanguageConfig(Activity activity) {
        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = Locale.ENGLISH;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Order matters here: currentActivity is set first because the steps below use it for config,
     * preferences and the request sender. initServices runs before initContent, and apiRequester
     * exists before requestGaInfo at the end. Calling it again replaces the Google client and the
     * device-token receiver.
     */
    public static void initStartSDK(Activity activity) {
        currentActivity = activity;
        // OneSignal gets an app ID only when the config holds one; onCreate has already
        // initialised it with the context.
        String mOneSignalAppId = Common.getConfigValue(activity, SdkConfig.ONESIGNAL_APP_ID_KEY);
        if (mOneSignalAppId != null)
            OneSignal.setAppId(mOneSignalAppId);
        startServices(activity);

        // Built once per process. Its replies go to responseListener, which onCreate set to this
        // application.
        if (apiRequester == null)
            apiRequester = new RequestSender(currentActivity, responseListener);

        // A missing config value is taken as "all", as PushNotificationHelper takes it.
        if (Common.getConfigValue(currentActivity, SdkConfig.NOTIFICATION_KEY) == null
                || Common.getConfigValue(currentActivity, SdkConfig.NOTIFICATION_KEY).equals("all")) {
            Common.checkPerms(currentActivity);
        }

        //Load Values Start
        SdkConfig.BUNDLE_ID = currentActivity.getPackageName();
        try {
            SdkConfig.GAME_VERSION = currentActivity.getPackageManager().getPackageInfo(SdkConfig.BUNDLE_ID, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Cleared on every start; initFacebook or the deferred link fills it before the install
        // check runs.
        SdkConfig.INSTALL_URL = "";
        // Direct download is on only for the exact value "yes". It sets directDownload and
        // statusCode to 1, overrides SDK_VERSION, and stores UTM_DIRECT as url_install, so
        // initFacebook skips the deferred-link fetch. Without a UTM value, UTM_DIRECT keeps
        // whatever it already held.
        if (Common.getConfigValue(currentActivity, SdkConfig.DIRECT_DOWNLOAD_KEY) != null) {
            if (Common.getConfigValue(currentActivity, SdkConfig.DIRECT_DOWNLOAD_KEY).equals("yes")) {
                AppConstants.directDownload = 1;
                SdkConfig.SDK_VERSION = "2.0.25";
                AppConstants.statusCode = 1;
                if (Common.getConfigValue(currentActivity, SdkConfig.UTM_KEY) != null) {
                    SdkConfig.UTM_DIRECT = Common.getConfigValue(currentActivity, SdkConfig.UTM_KEY);
                }

                Common.showLog("UTM_DIRECT: " + SdkConfig.UTM_DIRECT);
                Common.getPreferenceUtil(mContext).putString("url_install", SdkConfig.UTM_DIRECT);
            }
        }
        SdkConfig.CLIENT_ID = Common.getConfigValue(currentActivity, SdkConfig.CLIENT_ID_KEY);
        SdkConfig.CLIENT_SECRET = Common.getConfigValue(currentActivity, SdkConfig.CLIENT_SECRET_KEY_KEY);
        Common.showLog("CLIENT_ID: " + SdkConfig.CLIENT_ID);
        // the secret itself is never written to the log
        Common.showLog("CLIENT_SECRET: ***");
        // Hits read CLIENT_ID from preferences rather than from SdkConfig, so it is persisted
        // here.
        Common.getPreferenceUtil(mContext).putString("CLIENT_ID", Common.getConfigValue(currentActivity, SdkConfig.CLIENT_ID_KEY));
        PushNotificationHelper.newInitializer(currentActivity);
        SdkConfig.SCREEN_RESOLUTION = Common.initGetScreenResolution(currentActivity);
        Common.showLog("SCREEN_RESOLUTION: " + SdkConfig.SCREEN_RESOLUTION);
        //Load Values End
        //Initialize GMS API

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        // Sign-in and Plus APIs on one client, connected in optional sign-in mode; Signout checks
        // isConnected before signing out.
        mGoogleApiClient = new GoogleApiClient.Builder(currentActivity).addApi(Auth.GOOGLE_SIGN_IN_API, gso).addApi(Plus.API).build();
        mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);

        // Must come before initContent, which uses the two helpers these calls create.
        initServices();
        SDKManager.initContent();

        // Facebook setup and the device-token receiver happen only when a non-empty GCM ID is
        // configured. Without one, initFacebook is never reached in this run, so the deferred
        // link, the install check and the open-app events do not start.
        if (Common.getConfigValue(currentActivity, SdkConfig.GCM_ID_KEY) != null && !Common.getConfigValue(currentActivity, SdkConfig.GCM_ID_KEY).equals("")) {
            SdkConfig.GOOGLE_CLIENT_SECRET = Common.getConfigValue(currentActivity, SdkConfig.GOOGLE_CLIENT_SECRET_KEY);

            SdkConfig.FACEBOOK_APP_ID = Common.getConfigValue(currentActivity, SdkConfig.FACEBOOK_APP_ID_KEY);
            SdkConfig.FACEBOOK_CLIENT_TOKEN = Common.getConfigValue(currentActivity, SdkConfig.FACEBOOK_CLIENT_TOKEN_KEY);


            SdkConfig.GOOGLE_CLIENT_ID = Common.getConfigValue(currentActivity, SdkConfig.GOOGLE_CLIENT_ID_KEY);
            SdkConfig.GCM_ID = Common.getConfigValue(currentActivity, SdkConfig.GCM_ID_KEY);

            // The app ID and client token are set before sdkInitialize so the SDK starts with
            // these values.
            FacebookSdk.setApplicationId(SdkConfig.FACEBOOK_APP_ID);
            FacebookSdk.setClientToken(SdkConfig.FACEBOOK_CLIENT_TOKEN);
            FacebookSdk.sdkInitialize(activity);


            startRegistrationService(mContext);
            IntentFilter intentFilter = new IntentFilter("intecom.vtc.sdk.devicetoken");

            // The receiver of an earlier start is replaced, not kept beside the new one.
            if (deviceTokenReceiver != null) {
                mContext.unregisterReceiver(deviceTokenReceiver);
            }
            // Each broadcast reruns initFacebook and the install-check chain; the cached
            // INSTALLED_FLAG and the checkInstalled guard limit the network queries. If the
            // launching intent carries a notification account name, a clicked status is confirmed;
            // the other extras may still be null.
            deviceTokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Common.showLog("==============Callback Device Token==================");
                    initFacebook();
                    if (currentActivity != null) {
                        if (currentActivity.getIntent().getStringExtra(SdkConfig.NOTI_ACCOUNT_NAME_KEY) != null) {
                            String notAccName = currentActivity.getIntent().getStringExtra(SdkConfig.NOTI_ACCOUNT_NAME_KEY);
                            String notAccountId = currentActivity.getIntent().getStringExtra(SdkConfig.NOTI_ACCOUNT_ID_KEY);
                            String notTime = currentActivity.getIntent().getStringExtra(SdkConfig.NOTI_TIME_KEY);
                            String notId = currentActivity.getIntent().getStringExtra(SdkConfig.NOTI_ID_KEY);
                            String notClientId = currentActivity.getIntent().getStringExtra(SdkConfig.NOTI_CLIENT_ID_KEY);
                            PushNotificationHelper.sendConfirmReceived(currentActivity, SdkConfig.CLICKED_STATUS, notClientId, notAccountId, notAccName, notTime, notId);
                        }
                    }
                }
            };

            // From API 33 the not-exported flag keeps broadcasts from other apps from reaching
            // this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(deviceTokenReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(deviceTokenReceiver, intentFilter);
            }

        } else {
            Log.d("initStartSDK:", "Error: AppConfig is null.");
        }

        // AppsFlyer starts only with a non-empty dev key; without one it is only logged.
        if (Common.getConfigValue(currentActivity, SdkConfig.APPSFLYER_DEV_KEY_KEY) == null || Common.getConfigValue(currentActivity, SdkConfig.APPSFLYER_DEV_KEY_KEY).equals("")) {
            Common.showLog("DEV KEY is null or empty");
        } else {
            Common.showLog("DEV KEY: " + Common.getConfigValue(currentActivity, SdkConfig.APPSFLYER_DEV_KEY_KEY));
            SdkConfig.APPSFLYER_DEV_KEY = Common.getConfigValue(currentActivity, SdkConfig.APPSFLYER_DEV_KEY_KEY);
            initAppsFlyer(currentActivity);
        }

        // The missing Facebook values are only logged; startup carries on.
        if (SdkConfig.FACEBOOK_APP_ID == null || SdkConfig.FACEBOOK_APP_ID.isEmpty()) {
            Log.d("initStartSDK: ", "Error: FacebookAppID is null.");
        }

        if (SdkConfig.FACEBOOK_CLIENT_TOKEN == null || SdkConfig.FACEBOOK_CLIENT_TOKEN.isEmpty()) {
            Log.d("initStartSDK: ", "Error: FacebookClientToken is null.");
        }
        // The reply arrives as TYPE_ACTION_GET_GA_ID and sets the tracking ID, button flags and
        // conversion data.
        requestGaInfo();
    }

    private static void initServices() {
        appSignatureHelper = new ApkHasher(currentActivity);
        rootDetector = new RootDetector();
    }

    /**
     * Reached from the cached-flag path and from both reply handlers. It stores the tracker's
     * "&cid" as GA_CLIENT_ID, which later hits read from preferences. It sends first-open at most
     * once, install only when the server reported a new install, and open-app on every pass, then
     * installs the crash reporter.
     */
    private static void onInstallChecked() {

        SdkConfig.GA_CLIENT_ID = getDefaultTracker(mContext, SdkConfig.GA_TRACKING_ID).get("&cid");
        Common.getPreferenceUtil(mContext).putString("GA_CLIENT_ID", SdkConfig.GA_CLIENT_ID);
        // trackFirstOpenOnce is an instance method, so a throwaway instance is made; it uses only
        // the context it is given.
        new SDKManager().trackFirstOpenOnce(mContext);

        if (!installed) {
            trackInstalledEvent(mContext, SdkConfig.INSTALL_URL);
            installed = true;
        }

        trackOpenApp(currentActivity, SdkConfig.INSTALL_URL);
        AnalyticsUncaughtExceptionsEvent();
    }

    /**
     * The SKU goes to Payment as the "SKU" extra; the result returns under requestCode.
     */
    public static void openShop(Activity activity, String sku, int requestCode) {
        Intent shop = new Intent(activity, Payment.class);
        shop.putExtra("SKU", sku);
        activity.startActivityForResult(shop, requestCode);
    }

    public static void openShopNonSecure(Activity activity, int requestCode) {
        Intent shop = new Intent(activity, Payment.class);
        activity.startActivityForResult(shop, requestCode);
    }

    /**
     * Skipped silently when apiRequester is null, that is before initStartSDK. typeAction 1
     * selects the login action type and any other value the plain one; both go to the same path.
     * JSONObject.put with a null value removes the key, so a null accountName is left out.
     */
    public static void pushContent(String accountName, int typeAction) {
        try {

            JSONObject requestData = new JSONObject();

            requestData.put("clientId", Common.getPreferenceUtil(mContext).getString("CLIENT_ID"));
            requestData.put("deviceToken", Common.getPreferenceUtil(mContext).getString("DeviceToken"));
            requestData.put("manufacture", Device.manufacturer);
            requestData.put("modelName", Device.modelName);
            requestData.put("adsId", Common.getPreferenceUtil(mContext).getString("AdsID"));
            requestData.put("operatingSystemVersion", Device.osVersion);
            requestData.put("bundle_id", SdkConfig.BUNDLE_ID);
            requestData.put("direct", AppConstants.directDownload);

            requestData.put("root", SdkConfig.ROOT_STATUS);
            requestData.put("signature", SdkConfig.APP_SIGNATURE);
            requestData.put("version", SdkConfig.APP_VERSION);
            requestData.put("dex", SdkConfig.dexHashes);
            requestData.put("arm", SdkConfig.armeabiMonoHash);
            requestData.put("x86", SdkConfig.x86MonoHash);
            requestData.put("dll", SdkConfig.assemblyHash);
            requestData.put("accountName", accountName);
            Common.showLog("initPushContent:---" + requestData);

            if (apiRequester != null) {
                if (typeAction == 1) {
                    apiRequester.send(ActionType.TYPE_ACTION_PUSH_CONTENT_LOGIN, requestData, "/sdk/loginfogame/createloginforgame", true, false);
                } else {

                    apiRequester.send(ActionType.TYPE_ACTION_PUSH_CONTENT, requestData, "/sdk/loginfogame/createloginforgame", true, false);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the value in the shared allowChangeAccount field.
     */
    public static void setAllowChangeAccount(int status) {
        AppConstants.allowChangeAccount = status;
    }

    /**
     * lang must be non-null. "ENG" selects English because case is ignored, but "en" falls to the
     * Vietnamese default because only "eng" matches.
     */
    public static void setDefaultLanguage(String lang) {
        Language res;
        if (lang.equalsIgnoreCase(VI)) {
            res = new Language(0, mContext.getString(R.string.language_vietnamese), mContext.getString(R.string.language_vietnamese_code));
        } else if (lang.equalsIgnoreCase(ENG)) {
            res = new Language(1, mContext.getString(R.string.language_english), mContext.getString(R.string.language_english_code));
        } else {
            res = new Language(0, mContext.getString(R.string.language_vietnamese), mContext.getString(R.string.language_vietnamese_code));
        }
        LanguageManager.setLanguage(res, mContext);
    }

    public static void setDidPurchaseSuccessfully(DidPurchaseSuccessfully didPurchaseSuccessfully) {
        SDKManager.didPurchaseSuccessfully = didPurchaseSuccessfully;
    }

    /**
     * Stores the value in the shared environment field.
     */
    public static void setEnviroment(int enviroment) {
        AppConstants.environment = enviroment;
    }

    public static void setOnSignOutCallBack(onSignOutCallBack onSignOutCallBack) {
        SDKManager.onSignOutCallBack = onSignOutCallBack;
    }

    /**
     * Needs initStartSDK to have set currentActivity; otherwise it only logs. Photo sharing is
     * attempted only when a photo dialog can be shown, and otherwise a toast says Facebook is not
     * installed.
     */
    public static void shareFacebook(Bitmap bitmap) {
        if (currentActivity == null) {
            Log.e("sdkvtc", "please init sdk");
        } else {
            CallbackManager callbackManager = CallbackManager.Factory.create();
            ShareDialog shareDialog = new ShareDialog(currentActivity);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {
                    Log.e("FacebookException", "-------------- " + error.toString());
                }
            });
            if (ShareDialog.canShow(SharePhotoContent.class)) {
                SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(bitmap)
                        .setUserGenerated(true)
                        .build();
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();
                ShareDialog.show(currentActivity, content);
            } else {
                Toast.makeText(currentActivity, currentActivity.getString(R.string.dont_installed_facebook), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Needs currentActivity to be set. The popup fills the window and is focusable, and both
     * buttons only dismiss it. The text is set after showing, which works because the popup
     * displays this same view.
     */
    public static void showPopupSuccess(String notification) {
        final LinearLayout layout = new LinearLayout(currentActivity);
        LayoutInflater inflater = (LayoutInflater) currentActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.sdk_dl_notification, null);
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Anchored to the activity's window: a view outside any window has no token to show it with.
        popup.showAtLocation(currentActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        Button btnExit = (Button) popupView.findViewById(R.id.btn_Exit);
        Button btnOK = (Button) popupView.findViewById(R.id.btnOK);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }

        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }

        });
        TextView showNoti = (TextView) popupView.findViewById(R.id.tv_Vang);
        showNoti.setText(notification);
    }

    /**
     * Stores the game server and the extra data in shared config fields.
     */
    public static void updateGameInfo(String serverGame, String extendData) {
        // String.valueOf turns a null extendData into the text "null".
        SdkConfig.SERVER_GAME = serverGame;
        SdkConfig.EXTEND_DATA = String.valueOf(extendData);

    }

    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    @Override
    public void onCreate() {
        MultiDex.install(this);
        super.onCreate();
        OneSignal.initWithContext(this);
        mContext = this;
        // a receiver is registered on mContext, so a new application context has none yet
        deviceTokenReceiver = null;
        responseListener = this;
        appContext = this;
        fetchAdsId(mContext);
    }

    @Override
    public void onPostExecuteError(ActionType actionType, String errorCode, String message, String info, String response) {
        switch (actionType) {
            case TYPE_ACTION_GET_IS_INSTALLED:
                checkInstalled = true;
                onInstallChecked();
                break;
            default:
                break;
        }

    }

    @Override
    public void onPostExecuteSuccess(ActionType actionType, String info, String response) {
        switch (actionType) {
            case TYPE_ACTION_GET_IS_INSTALLED:
                checkInstalled = true;
                // The flag is cached as "true" for any answer, so later launches skip the query
                // whatever the server said.
                Common.getPreferenceUtil(this).putString("INSTALLED_FLAG", "true");
                // "0" marks a new install: a server installed hit is sent here, and
                // onInstallChecked adds the Analytics installed event because installed is now
                // false.
                if (info.equals("0")) {
                    installed = false;
                    sendInAppEvent(mContext, "inappEvent", "installed", null, null, AppConstants.activityInstalled);
                    onInstallChecked();
                } else {
                    onInstallChecked();
                }
                break;
            case TYPE_ACTION_ACTIVITY_SERVER:
                Common.showLog("TYPE_ACTION_ACTIVITY_SERVER:" + response);
                break;
            // Missing keys yield "" from optString and 0 from optInt, e.g. no showGoogleButton
            // gives 0. "conversion" holds JSON as a string; if it is missing, new JSONObject("")
            // throws and is caught, so the fields above stay set but no conversion is reported or
            // stored.
            case TYPE_ACTION_GET_GA_ID:
                try {
                    JSONObject objJson = new JSONObject(info);
                    SdkConfig.GA_TRACKING_ID = objJson.optString("gaTrackingId");
                    AppConstants.showGoogleButton = objJson.optInt("showGoogleButton");
                    AppConstants.showFacebookButton = objJson.optInt("showFacebookButton");
                    AppConstants.recaptchaSiteKey = objJson.optString("sitekeyRecapchaAndroid");
                    Common.getPreferenceUtil(this).putString("GA_ID", objJson.optString("gaTrackingId"));
                    Common.showLog("Google Analytics ID:" + SdkConfig.GA_TRACKING_ID);
                    Common.showLog("Google Site Key:" + AppConstants.recaptchaSiteKey);

                    JSONObject objConversion = new JSONObject(objJson.optString("conversion"));

                    AdWordsConversionReporter.reportWithConversionId(
                            this,
                            objConversion.optString("conversionId"),
                            objConversion.optString("label"),
                            objConversion.optString("value"),
                            false
                    );

                    conversion.setConversionId(objConversion.optString("conversionId"));
                    conversion.setConversionLabel(objConversion.optString("label"));
                    conversion.setConversionValue(objConversion.optString("value"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    private static void setCategory(String mCategory) {
        category = mCategory;
    }

    /**
     * A failed IP lookup leaves CLIENT_IP at its previous value.
     */
    private static void loadDeviceInfo(Context context) {
        SdkConfig.MANUFACTURER = Device.manufacturer;
        SdkConfig.MODEL_NAME = Device.modelName;
        SdkConfig.OS_VERSION = Device.osVersion;
        try {
            SdkConfig.CLIENT_IP = Device.getIpAddress(context);
        } catch (SocketException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The ad ID is read off the main thread, and loadDeviceInfo does not wait for it, so hits sent
     * before the thread finishes carry whatever AdsID is stored by then.
     */
    private void fetchAdsId(Context context) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                SdkConfig.ADS_ID = Device.getAdsId(context);
                Common.showLog("ADsID-----" + SdkConfig.ADS_ID);
                Common.getPreferenceUtil(context).putString("AdsID", SdkConfig.ADS_ID);

            }
        }).start();
        loadDeviceInfo(context);
    }

    /**
     * The "check_first_open" preference marks that the first-open event was sent; it is written
     * only after sending, and clearing app data brings the event back.
     */
    private void trackFirstOpenOnce(Context context) {

        if (Common.getPreferenceUtil(context).getString("check_first_open").isEmpty()) {
            trackFirstOpen(context, SdkConfig.INSTALL_URL);
            Common.getPreferenceUtil(context).putString("check_first_open", "isFirstOpen");
            Common.showLog("Applicaton is first open");
        } else {
            Common.showLog("Applicaton is not first open");
        }

    }

    /**
     * activityTypeExtend must be non-null: toUpperCase would throw a NullPointerException, which
     * the JSONException catch does not handle. Unlike sendActivityHit, this builds a RequestSender
     * from currentActivity when none exists.
     */
    public static void hitActivity(TypeActionHitActivity typeActionHitActivity, String accountName, int accountID, String activityTypeExtend, int amount) {

        try {
            JSONObject trackingObject = new JSONObject();
            trackingObject.put("gaTrackingId", Common.getPreferenceUtil(mContext).getString("GA_ID"));
            trackingObject.put("gaClientId", Common.getPreferenceUtil(mContext).getString("GA_CLIENT_ID"));
            trackingObject.put("hitType", "event");

            JSONObject requestData = new JSONObject();
            requestData.put("activityType", typeActionHitActivity.getValuesTypeAction());
            requestData.put("activityTypeExtend", activityTypeExtend.toUpperCase());
            requestData.put("amount", amount);

            requestData.put("accountName", accountName);
            requestData.put("accountId", accountID);

            requestData.put("clientId", Common.getPreferenceUtil(mContext).getString("CLIENT_ID"));
            requestData.put("deviceType", 4);
            requestData.put("deviceToken", Common.getPreferenceUtil(mContext).getString("DeviceToken"));
            requestData.put("manufacture", Device.manufacturer);
            requestData.put("modelName", Device.modelName);
            requestData.put("adsId", Common.getPreferenceUtil(mContext).getString("AdsID"));
            requestData.put("operatingSystem", SdkConfig.OPERATING_SYSTEM + " " + Device.osVersion);
            requestData.put("operatingSystemVersion", Device.osVersion);
            requestData.put("utm", Common.getPreferenceUtil(mContext).getString("url_install"));
            // A null value removes the key, so "agency" never appears in the sent JSON.
            requestData.put("agency", null);
            requestData.put("trackingModel", trackingObject);

            requestData.put("screenResolution", SdkConfig.SCREEN_RESOLUTION);
            requestData.put("gameVersion", SdkConfig.GAME_VERSION);
            requestData.put("sdkVersion", SdkConfig.SDK_VERSION);

            requestData.put("bundleId", SdkConfig.BUNDLE_ID);
            requestData.put("direct", AppConstants.directDownload);

            Common.showLog("hitActivityServer:---" + requestData);
            // when didn't initialize sdk
            if (apiRequester != null) {
                apiRequester.send(ActionType.TYPE_ACTION_ACTIVITY_SERVER, "/sdk/app/activity", requestData, true, "");
            } else {
                apiRequester = new RequestSender(currentActivity, responseListener);
                apiRequester.send(ActionType.TYPE_ACTION_ACTIVITY_SERVER, "/sdk/app/activity", requestData, true, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void setAction(String mAction) {
        action = mAction;
    }

    private static void startRegistrationService(Context context) {
        Intent regService = new Intent(context, RegistrationService.class);
        context.startService(regService);
    }

    /**
     * The sign-out result is only logged, whatever its status.
     */
    private static void signOutGoogle(GoogleApiClient mGoogleApiClient) {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient)
                .setResultCallback(new ResultCallback<Status>() {

                    @Override
                    public void onResult(Status status) {
                        Common.showLog("GooglesignOut:");
                    }

                });
    }

    /**
     * A non-empty Android ID is handed to AppsFlyer, and an empty one turns ID collection off. The
     * listener only logs conversion and attribution data. init runs before start, and debug
     * logging is switched on after start.
     */
    private static void initAppsFlyer(final Activity activity) {

        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        Common.showLog("Android ID: " + androidId);
        if (!androidId.equals("")) {
            AppsFlyerLib.getInstance().setAndroidIdData(androidId);
        } else {
            AppsFlyerLib.getInstance().setCollectAndroidID(false);
        }

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };

        AppsFlyerLib.getInstance().init(SdkConfig.APPSFLYER_DEV_KEY, conversionListener, activity.getApplicationContext());
        AppsFlyerLib.getInstance().start(activity.getApplicationContext());
        AppsFlyerLib.getInstance().setDebugLog(true);
    }

    private static void startServices(Activity activity) {
        Intent i = new Intent(activity, Services.class);
        activity.startService(i);
    }

    /**
     * Sends both the Analytics event and the server open-app hit; onInstallChecked calls it on
     * every pass.
     */
    private static void trackOpenApp(Context context, String mUrl) {
        Common.showLog("Open App");
        getDefaultTracker(context, SdkConfig.GA_TRACKING_ID).send(new HitBuilders.EventBuilder().setCampaignParamsFromUrl(mUrl).setCategory("inappEvent").setAction("openApp").build());
        sendInAppEvent(context, "inappEvent", "openApp", null, null, AppConstants.activityOpenApp);
    }

    /**
     * Analytics only; the server installed hit is sent from onPostExecuteSuccess.
     */
    private static void trackInstalledEvent(Context context, String mUrl) {
        getDefaultTracker(context, SdkConfig.GA_TRACKING_ID).send(new HitBuilders.EventBuilder().setCampaignParamsFromUrl(mUrl).setCategory("inappEvent").setAction("installed").build());
    }

    /**
     * apiRequester must exist, which initStartSDK ensures by building it earlier. The path ends in
     * CLIENT_ID, so a null ID goes into the path as "null".
     */
    private static void requestGaInfo() {
        apiRequester.send(ActionType.TYPE_ACTION_GET_GA_ID, null, "/sdk/manage/trackingid/" + SdkConfig.CLIENT_ID, false, false);
        Common.showLog("getGAInfo");

    }

    private static void sendInAppEvent(Context context, String category, String action, String label, String value, int typeActionHitActivity) {
        sendActivityHit(null, context, category, action, label, value, typeActionHitActivity, "");
    }

    /**
     * A null requester falls back to the static apiRequester, which must then exist. A null label
     * or value drops that key from trackingModel, and an empty activityTypeExtend is sent as "".
     */
    private static void sendActivityHit(RequestSender apiRequester, Context context, String category, String action, String label, String value, int typeActionHitActivity, String activityTypeExtend) {
        try {
            JSONObject trackingObject = new JSONObject();
            trackingObject.put("gaTrackingId", Common.getPreferenceUtil(context).getString("GA_ID"));
            trackingObject.put("gaClientId", Common.getPreferenceUtil(context).getString("GA_CLIENT_ID"));
            trackingObject.put("hitType", "event");
            trackingObject.put("category", category);
            trackingObject.put("action", action);
            trackingObject.put("label", label);
            trackingObject.put("value", value);

            JSONObject requestData = new JSONObject();
            requestData.put("activityType", typeActionHitActivity);
            requestData.put("clientId", Common.getPreferenceUtil(context).getString("CLIENT_ID"));
            requestData.put("deviceType", 4);
            requestData.put("deviceToken", Common.getPreferenceUtil(context).getString("DeviceToken"));
            requestData.put("manufacture", Device.manufacturer);
            requestData.put("modelName", Device.modelName);
            requestData.put("adsId", Common.getPreferenceUtil(context).getString("AdsID"));
            requestData.put("operatingSystem", SdkConfig.OPERATING_SYSTEM + " " + Device.osVersion);
            requestData.put("operatingSystemVersion", Device.osVersion);
            requestData.put("utm", Common.getPreferenceUtil(context).getString("url_install"));
            requestData.put("agency", null);
            requestData.put("trackingModel", trackingObject);
            requestData.put("screenResolution", SdkConfig.SCREEN_RESOLUTION);
            requestData.put("gameVersion", SdkConfig.GAME_VERSION);
            requestData.put("sdkVersion", SdkConfig.SDK_VERSION);
            requestData.put("activityTypeExtend", activityTypeExtend.toUpperCase());
            requestData.put("bundleId", SdkConfig.BUNDLE_ID);
            requestData.put("direct", AppConstants.directDownload);

            Common.showLog("initHitActionServer:---" + requestData);
            if (apiRequester == null)
                SDKManager.apiRequester.send(ActionType.TYPE_ACTION_ACTIVITY_SERVER, "/sdk/app/activity", requestData, true, "");
            else
                apiRequester.send(ActionType.TYPE_ACTION_ACTIVITY_SERVER, "/sdk/app/activity", requestData, true, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Link sharing is gated on the link-content check; without a way to show it a toast says
     * Facebook is not installed.
     */
    public static void shareFacebook(String url) {
        if (currentActivity == null) {
            Log.e("sdkvtc", "please init sdk");
        } else {
            Common.showLog("Share FB: " + url);
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();

            ShareDialog dialog = new ShareDialog(currentActivity);
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                Common.showLog("Share FB Start");
                ShareDialog.show(currentActivity, content);
            } else {
                Toast.makeText(currentActivity, currentActivity.getString(R.string.dont_installed_facebook), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Runs the install check once the fetch reports, with or without a link. If the
     * fetch call itself throws, it falls back to the check straight away with the current
     * INSTALL_URL.
     */
    private static void fetchDeferredLink(Context context) {
        Common.showLog("FacebookUrlReceiver");

        try {
            AppLinkData.fetchDeferredAppLinkData(context.getApplicationContext(), SdkConfig.FACEBOOK_APP_ID, new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    // When there is no link data or no target URI, INSTALL_URL keeps the empty
                    // value set by initStartSDK; both branches still go on to the install check.
                    if (appLinkData != null) {
                        Uri uri = appLinkData.getTargetUri();
                        if (uri != null) {
                            String uriString = uri.toString();
                            Common.showLog("FacebookUrlReceiver: " + uriString);

                            SdkConfig.INSTALL_URL = uriString;
                        }
                        onDeepLinkResolved();
                    } else {
                        onDeepLinkResolved();
                    }
                }
            });
        } catch (Exception e) {
            checkInstallUrl();
            e.printStackTrace();
        }
    }

    /**
     * Called at most once per install through trackFirstOpenOnce.
     */
    private static void trackFirstOpen(Context context, String mUrl) {
        getDefaultTracker(context, SdkConfig.GA_TRACKING_ID).send(new HitBuilders.EventBuilder().setCampaignParamsFromUrl(mUrl).setCategory("inappEvent").setAction("firstOpen").build());
        sendInAppEvent(context, "inappEvent", "firstOpen", null, null, AppConstants.activityFirstOpen);
    }

    /**
     * Same payload as sendActivityHit, plus the account name and id read from preferences and
     * empty campaign, medium and source fields.
     */
    private static void sendActivityHitWithAccount(RequestSender apiRequester, Context context, String category, String action, String label, String value, int typeActionHitActivity, String activityTypeExtend) {
        try {
            JSONObject trackingObject = new JSONObject();
            trackingObject.put("gaTrackingId", Common.getPreferenceUtil(context).getString("GA_ID"));
            trackingObject.put("gaClientId", Common.getPreferenceUtil(context).getString("GA_CLIENT_ID"));
            trackingObject.put("hitType", "event");
            trackingObject.put("category", category);
            trackingObject.put("action", action);
            trackingObject.put("label", label);
            trackingObject.put("value", value);

            JSONObject requestData = new JSONObject();
            requestData.put("activityType", typeActionHitActivity);
            requestData.put("clientId", Common.getPreferenceUtil(context).getString("CLIENT_ID"));
            requestData.put("deviceType", 4);
            requestData.put("deviceToken", Common.getPreferenceUtil(context).getString("DeviceToken"));
            requestData.put("manufacture", Device.manufacturer);
            requestData.put("modelName", Device.modelName);
            requestData.put("adsId", Common.getPreferenceUtil(context).getString("AdsID"));
            requestData.put("operatingSystem", SdkConfig.OPERATING_SYSTEM + " " + Device.osVersion);
            requestData.put("operatingSystemVersion", Device.osVersion);
            requestData.put("utm", Common.getPreferenceUtil(context).getString("url_install"));
            requestData.put("campaign", "");
            requestData.put("medium", "");
            requestData.put("source", "");
            requestData.put("agency", null);
            requestData.put("trackingModel", trackingObject);
            requestData.put("accountName", Common.getPreferenceUtil(context).getString(SdkConfig.USERNAME_PARAM_KEY));
            requestData.put("accountId", Common.getPreferenceUtil(context).getString(SdkConfig.ACCOUNT_ID_KEY));
            requestData.put("screenResolution", SdkConfig.SCREEN_RESOLUTION);
            requestData.put("gameVersion", SdkConfig.GAME_VERSION);
            requestData.put("sdkVersion", SdkConfig.SDK_VERSION);
            requestData.put("bundleId", SdkConfig.BUNDLE_ID);
            requestData.put("direct", AppConstants.directDownload);

            Common.showLog("initHitActionServer:---" + requestData);
            if (apiRequester == null)
                SDKManager.apiRequester.send(ActionType.TYPE_ACTION_ACTIVITY_SERVER, "/sdk/app/activity", requestData, true, "");
            else
                apiRequester.send(ActionType.TYPE_ACTION_ACTIVITY_SERVER, "/sdk/app/activity", requestData, true, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Implemented by the host and kept in the static didPurchaseSuccessfully field.
     */
    public interface DidPurchaseSuccessfully {
        void onDidPurchaseSuccessfully();
    }

    /**
     * Invoked by Signout after the stored credentials are cleared and the Facebook and Google
     * sign-outs have started.
     */
    public interface onSignOutCallBack {
        void onSignout();
    }
}
