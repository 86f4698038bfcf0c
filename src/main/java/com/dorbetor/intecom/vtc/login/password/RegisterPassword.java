/*
 * Handles the password step of phone-based registration. The launching Intent must supply
 * "PHONE_NUMBER" and "EXTEND" extras, which are used as the account name and the request's sign
 * value. validateAndRegister checks the password, the confirmation, the terms checkbox and the
 * length, then sendRegisterRequest posts the body as TYPE_ACTION_REGISTER_V2. A success records
 * AppsFlyer and Firebase events, stores the account name in preferences and returns the account
 * name, description and typed password to the caller with RESULT_OK. If no device token exists
 * yet, initViews starts RegistrationService, and the terms link opens TermUse.
 */
package com.dorbetor.intecom.vtc.login.password;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppConstants;
import app.core.LanguageManager;
import app.integrity.SdkConfig;
import network.RequestSender;
import callbacks.ActionCallback;
import com.facebook.CallbackManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.Device;
import com.dorbetor.intecom.vtc.service.RegistrationService;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.vtclogin.R;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import model.types.ActionType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is used to register new account.
 */
public class RegisterPassword extends Activity implements View.OnClickListener, ActionCallback {

    /**
     * Raw field text, not trimmed; passwordValue stays set after sending so onPostExecuteSuccess
     * can return it to the caller.
     */
    private   String                passwordValue  ="";
    private   String                confirmValue     ="";
    private   RequestSender         requestSender;
    private   EditText              passwordInput;
    private   boolean               registerInProgress  = false;
    private   CheckBox              guideCheckBox;
    private   Button                registerButton;
    private   Button                backButton;
    private   TextView              errorMsgView;
    private   TextView              guideLink;
    private   LinearLayout          containerLayout;
    private   int                   width;
    private   int                   height;
    private   Context               context;
    private   CallbackManager       callbackManager;
    private   FirebaseAnalytics     analytics;
    private   GoogleApiClient       googleApiClient               = null;
    private   EditText              confirmPasswordInput;

    /**
     * Initialize components.
     */
    private void initViews() {
        // The activity is its own ActionCallback, so register replies arrive at the onPostExecute
        // methods below.
        this.requestSender = new RequestSender(this, this);
        // The service is started only while SdkConfig.DEVICE_TOKEN is empty; otherwise the
        // existing token is sent as is.
        if (SdkConfig.DEVICE_TOKEN.isEmpty()) {
            // Start RegistrationService to get a device token.
            Intent registrationService = new Intent(this, RegistrationService.class);
            if (!Common.checkPlayServices(this)) {
                stopService(registrationService);
            }
            startService(registrationService);
        }
        this.confirmPasswordInput = (EditText)findViewById(R.id.txt_Confirm_Password);
        this.passwordInput = (EditText) findViewById(R.id.txt_Register_Password);
        this.guideCheckBox = (CheckBox) findViewById(R.id.checkbox_Guide);
        this.registerButton = (Button) findViewById(R.id.btn_Register);
        this.registerButton.setOnClickListener(this);
        this.backButton = (Button) findViewById(R.id.btn_Back);
        this.backButton.setOnClickListener(this);
        this.errorMsgView = (TextView) findViewById(R.id.tv_ErrorMsg);
        this.guideLink = (TextView) findViewById(R.id.tvGuide);
        this.guideLink.setOnClickListener(this);
    }

    /**
     * Validate user input and call api to register account.
     */
    private void validateAndRegister() {
        // Not trimmed, so spaces count as characters: " " passes the empty checks and counts
        // toward the length rule.
        confirmValue = confirmPasswordInput.getText().toString();
        passwordValue = passwordInput.getText().toString();
        // The error view is cleared, but every message in this method goes through Crouton
        // instead.
        errorMsgView.setText("");
        if (passwordValue.length() == 0){
            Crouton.makeText(this, getString(R.string.sdk_popup_register_empty_pass), Style.ALERT).show();
            return;
        }
        if (confirmValue.length() == 0){
            Crouton.makeText(this, getString(R.string.sdk_popup_register_empty_repass), Style.ALERT).show();
            return;
        }
        if(!confirmValue.equals(passwordValue)){
            Crouton.makeText(this, getString(R.string.sdk_reset_pw_otp_pass_incorrect), Style.ALERT).show();
            return;
        }
        // The checkbox is checked before the length. For example, "abc" in both fields with the
        // box ticked fails the 6 to 18 rule. Lengths 6 and 18 pass, and 19 is rejected.
        if (!guideCheckBox.isChecked()) {
            Crouton.makeText(this, getString(R.string.sdk_popup_empty_guide), Style.ALERT).show();
        } else if(passwordValue.length()<6 || passwordValue.length()> 18){
            Crouton.makeText(this, "Mật khẩu của bạn phải dài từ 6 đến 18 ký tự", Style.ALERT).show();
        } else {
            // Send register request to server.
            sendRegisterRequest(getIntent().getExtras().getString("PHONE_NUMBER"), passwordValue);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Common.showLog("requestCodeRegister: " + requestCode +"----resultCodeRegister: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result for request code 102 makes the container visible again. Other OK results go
        // to callbackManager only when it is set, and non-OK results are just logged.
        if (resultCode == Activity.RESULT_OK && requestCode == 102) {
            this.containerLayout.setVisibility(View.VISIBLE);
        } else if(resultCode == Activity.RESULT_OK) {
            if (this.callbackManager != null) {
                this.callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED lets the caller tell a back press apart from a completed registration.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_Register) {
            validateAndRegister();
        } else if (viewId == R.id.btn_Back) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (viewId == R.id.tvGuide) {
            // Opens the terms page; nothing is read back from it.
            startActivity(new Intent(this,TermUse.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_register_password);
        this.context = this;
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.containerLayout = (LinearLayout) findViewById(R.id.layout_container);
        // Common.getOrientation returns a map whose "width" and "height" entries must exist, or
        // unboxing throws NullPointerException.
        Map<String, Integer> resolutionMap = Common.getOrientation(this, this.containerLayout);
        this.width = resolutionMap.get("width");
        this.height = resolutionMap.get("height");
        initViews();
    }

    /**
     * Send register request to server.
     *
     * @param phoneNumber    is the phone number of user.
     * @param password       is the password of user.
     */
    private void sendRegisterRequest(String phoneNumber, String password) {
        try {
            JSONObject inputJson = new JSONObject();
            JSONObject trackingJson = new JSONObject();
            trackingJson.put("gatracking_id", SdkConfig.GA_TRACKING_ID);
            trackingJson.put("gaClientId", SdkConfig.GA_CLIENT_ID);
            trackingJson.put("hitType", "event");
            trackingJson.put("category", "authen");
            trackingJson.put("action", "Register");
            trackingJson.put("label", "vtc");
            inputJson.put("manufacture", Device.manufacturer);
            inputJson.put("modelName", Device.modelName);
            inputJson.put("operatingSystem", SdkConfig.PLATFORM_ANDROID + " " + Device.osVersion);
            inputJson.put("operatingSystemVersion", Device.osVersion);
            // The utm value is read from the "url_install" preference.
            inputJson.put("utm", Common.getPreferenceUtil(this).getString("url_install"));
            inputJson.put("campaign", "");
            inputJson.put("medium", "");
            inputJson.put("source", "");
            // With org.json, putting null removes the key, so "agency" and "email" are left out of
            // the body entirely.
            inputJson.put("agency", null);
            inputJson.put("clientId", SdkConfig.CLIENT_ID);
            inputJson.put("accountName", phoneNumber);
            inputJson.put("deviceType", 4);
            inputJson.put("deviceToken", SdkConfig.DEVICE_TOKEN);
            inputJson.put("password", password);
            inputJson.put("email", null);
            inputJson.put("trackingModel", trackingJson);
            inputJson.put("registerType", 2);
            inputJson.put("serviceId", 100000);
            inputJson.put("clientIp", SdkConfig.CLIENT_IP);
            inputJson.put("version", SdkConfig.GAME_VERSION);
            inputJson.put("adsId", SdkConfig.ADS_ID);
            inputJson.put("screenResolution", SdkConfig.SCREEN_RESOLUTION);
            inputJson.put("gameVersion", SdkConfig.GAME_VERSION);
            inputJson.put("sdkVersion", SdkConfig.SDK_VERSION);
            inputJson.put("bundleId", getPackageName());
            inputJson.put("direct", AppConstants.directDownload);
            inputJson.put("deviceDetail", AppConstants.buildFingerprint());
            inputJson.put("otp", "");
            inputJson.put("step", 3);
            inputJson.put("sign", getIntent().getExtras().getString("EXTEND"));
            requestSender.send(ActionType.TYPE_ACTION_REGISTER_V2, inputJson, "/sdk/user/registerVtcByMobile");
        } catch (JSONException exception) {
            // On a JSON error no request is sent and the user sees no message.
            exception.printStackTrace();
        }
    }

    @Override
    public void onPostExecuteError(ActionType actionType, String responseCode, String errorDetail, String info, String rawResponse) {
        // Applies to every action type. English users get a fixed string; other users see the
        // server's error detail.
        if (LanguageManager.isEnglish(this)){
            Crouton.makeText(this, getString(R.string.sdk_popup_register_fail_2), Style.ALERT).show();
        } else {
            Crouton.makeText(this, errorDetail, Style.ALERT).show();
        }
    }

    @Override
    public void onPostExecuteSuccess(ActionType actionType, String info, String rawResponse) {
        if (actionType == ActionType.TYPE_ACTION_REGISTER_V2) {
            try {
                Map<String, Object> eventMap = new HashMap<String, Object>();
                // The AppsFlyer event is sent before info is parsed, so it fires even if parsing
                // then fails.
                eventMap.put("af_complete_registration", 1);
                SDKManager.hitActivityAppsFlyer(this, "af_complete_registration", eventMap);
                JSONObject outputJson = new JSONObject(info);
                Common.showLog("Register Response:-----" + outputJson.toString());
                Bundle param = new Bundle();
                // optString returns an empty string when the key is missing, so the event and the
                // stored names may be empty rather than null.
                param.putString("accountName", outputJson.optString("accountName"));
                analytics.logEvent("REGISTER_ANDROID", param);
                SDKManager.AnalyticsRegisterEvent(this, "vtc", SdkConfig.INSTALL_URL);
                // FIRST_LOGIN_KEY gets the "accountName" field, while USERNAME_PARAM_KEY gets the
                // field named by SdkConfig.ACCOUNT_NAME_KEY.
                Common.getPreferenceUtil(this).putString(SdkConfig.FIRST_LOGIN_KEY, outputJson.optString("accountName"));
                Common.getPreferenceUtil(this).putString(SdkConfig.USERNAME_PARAM_KEY, outputJson.optString(SdkConfig.ACCOUNT_NAME_KEY));
                Intent intent = new Intent();
                intent.putExtra("description", outputJson.optString("description"));
                intent.putExtra("accountName", outputJson.optString("accountName"));
                // The returned password is the untrimmed value typed on this screen, not a value
                // from the server.
                intent.putExtra("password", passwordValue);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } catch (JSONException ex) {
                // On a parse error no result is set and the screen stays open.
                ex.printStackTrace();
            }
        }
    }
}
