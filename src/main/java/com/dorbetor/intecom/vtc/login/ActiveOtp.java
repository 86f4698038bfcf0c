/*
 * Collects a six-character OTP during phone registration. Started without a password, it just
 * hands the code back to the caller. With a password, it sends register step 2, stores the
 * returned extend as the sign and sends step 3. It then logs in with the same phone and password
 * and returns the login JSON. Network replies arrive in onPostExecuteSuccess and
 * onPostExecuteError, keyed by ActionType. The fields phone, password, captchaToken, extend,
 * otpCode and registerStep carry state between those calls. On load it also fetches a guide text
 * for the screen.
 */
package com.dorbetor.intecom.vtc.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.Device;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.vtclogin.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import app.integrity.SdkConfig;
import app.core.AppConstants;
import app.core.Md5Util;
import network.QueryBuilder;
import network.RequestSender;
import callbacks.ActionCallback;
import model.types.ActionType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveOtp extends Activity implements View.OnClickListener, ActionCallback {

    private TextView titleView;
    private EditText otpInput;
    private TextView guideView;
    private TextView smsPlusView;
    private RelativeLayout contentLayout;

    private String phone;
    private String password;
    private String otpCode;
    private String captchaToken;
    private String extend;
    /**
     * Starts at 2 and is set to 3 once step 2 succeeds; nothing resets it, so pressing Active
     * again afterwards sends step 3 with the stored extend.
     */
    private int registerStep = 2;
    private int registerAttempt = 0;

    private RequestSender apiClient;
    private FirebaseAnalytics analytics;
    /**
     * A non-empty value switches the screen to the update title and a masked number; initViews
     * overwrites it with the intent extra, which may be null.
     */
    private String accountNumber = "";

    @Override
    public void onBackPressed() {
        // Back counts as cancellation, so the caller gets RESULT_CANCELED and no code.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_Back) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (id == R.id.btn_Active) {
            // Trimmed, so spaces around the input neither fail the empty check nor count toward
            // the six characters.
            otpCode = otpInput.getText().toString().trim();
            if (!validateOtp(otpCode)) {
                return;
            }
            if (password == null) { // RegisterNew passes no password: it runs step 2 with the code, RegisterPassword step 3
                setResult(Activity.RESULT_OK, new Intent().putExtra(SdkConfig.ACTIVE_OTP_CODE_KEY, otpCode));
                finish();
                return;
            }
            // The first call uses captchaToken and extend from the intent; the step 2 reply
            // replaces extend before step 3 is sent.
            registerAccount(captchaToken, otpCode, registerStep, extend);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_otp_register);
        contentLayout = (RelativeLayout) findViewById(R.id.lout_Register_Otp_Content);
        initViews();
    }

    private void initViews() {
        analytics = FirebaseAnalytics.getInstance(this); //Sử dụng firebase

        apiClient = new RequestSender(this, this);
        // The reply is handled in the TYPE_ACTION_GET_DK_GUIDE case, which fills guideView.
        apiClient.send(ActionType.TYPE_ACTION_GET_DK_GUIDE, "/sdk/config/getallconfig/DESCRIPTION_DK", false);

        Button activeBTN = (Button) findViewById(R.id.btn_Active);
        Button backBTN = (Button) findViewById(R.id.btn_Back);
        activeBTN.setOnClickListener(this);
        backBTN.setOnClickListener(this);

        otpInput = (EditText) findViewById(R.id.edit_OTP_Code);

        titleView = (TextView) findViewById(R.id.tv_Active_Title);
        guideView = (TextView) findViewById(R.id.tv_Otp_Guide);
        smsPlusView = (TextView) findViewById(R.id.tvSMSPlus);


        // The starting intent must carry extras: with none, getExtras returns null and the next
        // line throws. Each key that is missing reads as null.
        Bundle extras = getIntent().getExtras();
        phone = extras.getString("PHONE_ACTIVE");
        // A null password here selects the return-the-code-only branch in onClick.
        password = extras.getString("PASSWORD");
        captchaToken = extras.getString("CAPTCHA_TOKEN");
        extend = extras.getString("EXTEND");
        accountNumber = extras.getString("ACCOUNT_USING_NUMBER");
        // With a number already in use, the screen shows the update title and the masked number in
        // red; otherwise it shows the new-account title and a black description.
        if(accountNumber != null && !accountNumber.isEmpty()){
            titleView.setText(getString(R.string.sdk_register_otp_titile_update));

            String hiddenPhone = maskPhone(accountNumber);
            smsPlusView.setText(String.format(getString(R.string.sdk_all_login_smsplus),hiddenPhone));
            smsPlusView.setVisibility(View.VISIBLE);
            smsPlusView.setTextColor(this.getApplicationContext().getResources().getColor(R.color.sdk_color_dark_red));

        }else{
            titleView.setText(getString(R.string.sdk_register_otp_titile_new));
            smsPlusView.setText(getString(R.string.sdk_register_otp_desc));
            smsPlusView.setTextColor(this.getApplicationContext().getResources().getColor(R.color.sdk_black));
            smsPlusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each failing case shows an alert and returns false. For example, "" fails as empty, "12345"
     * fails on length, and "123456" passes. Only the length is checked, so any six characters,
     * letters included, are accepted.
     */
    private boolean validateOtp(String otpCode) {
        if (otpCode.equals("")) {
            Crouton.makeText(ActiveOtp.this, getString(R.string.sdk_popup_loginotp_empty_otp), Style.ALERT).show();
            return false;
        } else if (otpCode.length() != 6) {
            Crouton.makeText(ActiveOtp.this, "Mã xác thực OTP bao gồm 6 ký tự", Style.ALERT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onPostExecuteSuccess(ActionType actionType, String info, String response) {
        switch (actionType) {
            case TYPE_ACTION_GET_DK_GUIDE:
                try {

                    // Only the first element's configValue is used. The fixed phrase in it is
                    // replaced by the phone from the intent, and the result is rendered as HTML.
                    // An empty array makes get(0) throw a JSONException, which is logged and
                    // leaves the guide unchanged.
                    JSONArray description = new JSONArray(info);
                    JSONObject jObject = new JSONObject(description.get(0).toString());
                    String gDescription = jObject.optString("configValue");
                    guideView.setText(Html.fromHtml(gDescription.replace("số SMS plus",
                            "số điện thoại "+getIntent().getExtras().getString("PHONE_ACTIVE"))));


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case TYPE_ACTION_REGISTER_V2:
                try {
                    JSONObject jObject = new JSONObject(info);
                    Common.showLog("Register Response:-----" + jObject.toString());
                    // The step 2 reply carries the sign for step 3, which is sent at once with the
                    // same captcha token and code.
                    if(registerStep == 2){
                        extend = jObject.optString("extend");
                        registerStep = 3;
                        // Second step: send again with the returned sign
                        registerAccount(captchaToken, otpCode, registerStep, extend);

                    }else {
                        // The step 3 reply marks success. Registration is recorded with AppsFlyer,
                        // Firebase and SDKManager, and the new accountName is saved under
                        // FIRST_LOGIN_KEY for loginVtc to compare. The screen then logs in with
                        // the phone and password just registered.
                        Map<String, Object> eventValues_AF = new HashMap<String, Object>();
                        eventValues_AF.put("af_complete_registration", 1);

                        SDKManager.hitActivityAppsFlyer(this, "af_complete_registration", eventValues_AF);
                        Bundle params = new Bundle();
                        params.putString("accountName", jObject.optString("accountName"));
                        analytics.logEvent("REGISTER_ANDROID", params);
                        SDKManager.AnalyticsRegisterEvent(this, "vtc", SdkConfig.INSTALL_URL);
                        Common.getPreferenceUtil(this).putString(SdkConfig.FIRST_LOGIN_KEY, jObject.optString("accountName"));
                        Intent result = new Intent();
                        result.putExtra("description", jObject.optString("description"));
                        result.putExtra("accountName", jObject.optString("accountName"));
                        result.putExtra("password", password);
                        // The login reply arrives as TYPE_ACTION_LOGIN, and that case is what
                        // closes this screen.
                        loginVtc(phone, password, null, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TYPE_ACTION_LOGIN:
                try {
                    // Saves the token, username, authen type "0" and account id to preferences and
                    // sets the global server game version. It then returns the raw reply as
                    // "jsonUser".
                    JSONObject jObject = new JSONObject(info);
                    SDKManager.AnalyticsLoginEvent("vtc", SdkConfig.INSTALL_URL);
                    Common.showLog("Login Response:-----" + jObject.names());

                    String access_token = jObject.optString(SdkConfig.ACCESS_TOKEN_KEY);
                    String account_name = jObject.optString(SdkConfig.ACCOUNT_NAME_KEY);
                    Common.getPreferenceUtil(this).putString(SdkConfig.ACCESS_TOKEN_PARAM_KEY, access_token);
                    Common.getPreferenceUtil(this).putString(SdkConfig.USERNAME_PARAM_KEY, account_name);
                    Common.getPreferenceUtil(this).putString(SdkConfig.AUTHEN_TYPE_PARAM_KEY, "0");
                    Common.getPreferenceUtil(this).putString(SdkConfig.ACCOUNT_ID_KEY, jObject.optString(SdkConfig.ACCOUNT_ID_KEY));

                    AppConstants.serverGameVersion = jObject.optString(SdkConfig.GAME_VERSION_KEY);
                    Intent result = new Intent();
                    result.putExtra("jsonUser", info);
                    // This RESULT_OK carries "jsonUser", while the no-password branch's RESULT_OK
                    // carries ACTIVE_OTP_CODE_KEY, so the caller tells the two apart by their
                    // extras.
                    setResult(Activity.RESULT_OK, result);
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    @Override
    public void onPostExecuteError(ActionType actionType, String errorCode, String errorMessage, String info, String response) {
        // For registration, code "-46" shows a fixed resource message; every other error, for any
        // action, shows the server's errorMessage.
        if (actionType == ActionType.TYPE_ACTION_REGISTER_V2) {
            if (errorCode.equals("-46")) {
                Crouton.makeText(ActiveOtp.this, getResources().getString(R.string.sdk_so_dien_thoai_da_ton_tai), Style.ALERT).show();
            } else {
                Crouton.makeText(ActiveOtp.this, errorMessage, Style.ALERT).show();
            }
        } else {
            Crouton.makeText(ActiveOtp.this, errorMessage, Style.ALERT).show();
        }
    }

    /**
     * Keeps the first three characters and replaces each remaining one with "*". For example,
     * "0912345678" becomes "091*******" (3 kept, 7 stars). Input shorter than three characters
     * makes substring throw.
     */
    private String maskPhone(String phone){
        String first = phone.substring(0,3);
        int length = phone.length() - 3;
        for(int i = 0;i< length;i++){
            first += "*";
        }
        return first;

    }

    /**
     * Builds the body for registerVtcByMobile. Step 2 and step 3 send the same fields and differ
     * only in "step" and "sign". The phone is used as accountName, and the password is sent as
     * given, unlike loginVtc, which MD5-hashes it.
     */
    private void registerAccount(String captchaToken, String otpCode, int registerStep, String extend) {

        try {
            // tracking
            JSONObject jsonTracking = new JSONObject();
            jsonTracking.put("gatracking_id", SdkConfig.GA_TRACKING_ID);
            jsonTracking.put("gaClientId", SdkConfig.GA_CLIENT_ID);
            jsonTracking.put("hitType", "event");
            jsonTracking.put("category", "authen");
            jsonTracking.put("action", "Register");
            jsonTracking.put("label", "vtc");

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("manufacture", Device.manufacturer);
            jsonBody.put("modelName", Device.modelName);
            jsonBody.put("operatingSystem", SdkConfig.PLATFORM_ANDROID + " " + Device.osVersion);
            jsonBody.put("operatingSystemVersion", Device.osVersion);
            jsonBody.put("utm", Common.getPreferenceUtil(this).getString("url_install"));
            jsonBody.put("campaign", "");
            jsonBody.put("medium", "");
            jsonBody.put("source", "");
            // Android's JSONObject.put with a null value removes the key, so "agency" and, below,
            // "email" are absent from the sent body.
            jsonBody.put("agency", null);

            jsonBody.put("clientId", SdkConfig.CLIENT_ID);
            jsonBody.put("accountName", phone);
            jsonBody.put("deviceType", 4);
            jsonBody.put("deviceToken", SdkConfig.DEVICE_TOKEN);
            jsonBody.put("password", password);
            jsonBody.put("email", null);
            jsonBody.put("trackingModel", jsonTracking);
            jsonBody.put("registerType", 2);
            jsonBody.put("serviceId", 100000);
            jsonBody.put("clientIp", SdkConfig.CLIENT_IP);
            jsonBody.put("version", SdkConfig.GAME_VERSION);
            jsonBody.put("adsId", SdkConfig.ADS_ID);
            jsonBody.put("screenResolution", SdkConfig.SCREEN_RESOLUTION);
            jsonBody.put("gameVersion", SdkConfig.GAME_VERSION);

            jsonBody.put("sdkVersion", SdkConfig.SDK_VERSION);

            jsonBody.put("bundleId", getPackageName());
            jsonBody.put("direct", AppConstants.directDownload);

            jsonBody.put("capchaToken", captchaToken);
            jsonBody.put("deviceDetail", AppConstants.buildFingerprint());
            jsonBody.put("otp", otpCode);
            jsonBody.put("step", registerStep);
            jsonBody.put("sign",extend);


            // The reply or error comes back as TYPE_ACTION_REGISTER_V2 in the callbacks above.
            apiClient.send(ActionType.TYPE_ACTION_REGISTER_V2, jsonBody, "/sdk/user/registerVtcByMobile");


        } catch (JSONException e) {
            // A JSON error here means nothing is sent and no alert is shown, so the screen simply
            // stays as it is.
            e.printStackTrace();
        }


    }

    /***
     * Desc: Dăng nhập vào VTC
     */
    private void loginVtc(final String username, final String password, String secureType, String secureCode) {

        Common.showLog("ActiveOTP");
        String pass_md5 = Md5Util.md5Hex(password);
        Map<String, String> params = new HashMap<String, String>();
        // main body
        params.put("username", username);
        params.put("password", pass_md5);
        params.put("client_id", SdkConfig.CLIENT_ID);
        params.put("client_secret", SdkConfig.CLIENT_SECRET);
        params.put("grant_type", "password");
        params.put("service_id", "100000");
        params.put("authen_type", "0");
        params.put("model_name", Device.modelName);
        params.put("manufacture", Device.manufacturer);
        params.put("operating_system", SdkConfig.PLATFORM_ANDROID + " " + Device.osVersion);
        params.put("operating_system_version", Device.osVersion);
        params.put("campaign", "");
        params.put("medium", "");
        params.put("source", "");
        params.put("agency", null);
        params.put("device_type", SdkConfig.DEVICE_TYPE);
        params.put("device_token", SdkConfig.DEVICE_TOKEN);
        // tracking
        params.put("hit_type", "event");

        params.put("event_category", "authen");
        params.put("event_action", "Login");
        params.put("event_label", "vtc");
        params.put("oauth_system_id", "3");
        params.put("client_ip", SdkConfig.CLIENT_IP);
        params.put("gatracking_id", SdkConfig.GA_TRACKING_ID);
        params.put("gaclient_id", SdkConfig.GA_CLIENT_ID);
        // The only call shown passes null for both secure values.
        params.put("secure_type", secureType);
        params.put("secure_code", secureCode);
        params.put("game_version", SdkConfig.GAME_VERSION);
        params.put("ads_id", SdkConfig.ADS_ID);
        // Reads the email from the shared SDKManager.userModel, which must be non-null when this
        // runs or the call throws.
        params.put("email", SDKManager.userModel.getEmail());
        params.put("sdk_version", SdkConfig.SDK_VERSION);
        params.put("utm", Common.getPreferenceUtil(this).getString("url_install"));
        params.put("bundle_id", getPackageName());
        params.put("direct", String.valueOf(AppConstants.directDownload));

        // first_login is added only when the accountName saved after step 3 equals this username,
        // which is the phone.
        if(Common.getPreferenceUtil(this).getString(SdkConfig.FIRST_LOGIN_KEY)!="" && Common.getPreferenceUtil(this).getString(SdkConfig.FIRST_LOGIN_KEY).equals(username)){
            params.put("first_login","1");
            Common.showLog("first_login" );
        }

        Common.showLog("Login VTC:" + params.keySet());

        // All parameters travel in the query string of /sdk/login; the reply is handled in the
        // TYPE_ACTION_LOGIN case.
        apiClient.send(ActionType.TYPE_ACTION_LOGIN, "/sdk/login" + QueryBuilder.toQueryString(params));
    }

}
