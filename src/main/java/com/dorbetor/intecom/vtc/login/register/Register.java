/*
 * An Android screen that creates an account from a user name and password, or returns a Facebook
 * or Google access token to the activity that started it. onCreate builds the views, and every
 * click goes to onClick. From there the code either validates the form and sends a register
 * request through RequestSender, or starts a social sign-in. Social results come back in
 * onActivityResult, and Google's server auth code is exchanged for an access token over OkHttp
 * before finishWithToken runs. RequestSender answers through onPostExecuteSuccess or
 * onPostExecuteError, and the username and password fields carry the validated input across that
 * round trip.
 */
package com.dorbetor.intecom.vtc.login.register;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.Device;
import com.dorbetor.intecom.vtc.service.RegistrationService;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.vtclogin.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import app.integrity.SdkConfig;
import network.RequestSender;
import model.types.ActionType;
import callbacks.ActionCallback;
import app.core.AppConstants;
import app.core.LanguageManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"deprecation", "unused"})
public class Register extends Activity implements View.OnClickListener, ActionCallback {
    private LinearLayout container;
    private ProgressDialog progressDialog;
    private TextView errorText, noAccountText, orText, loginText;
    private EditText userNameInput, passwordInput;
    private Button registerButton, facebookButton, googleButton;
    private int screenWidth, screenHeight;
    // Both fields are set in validateInput; password is read again in onPostExecuteSuccess and
    // handed back to the caller as an extra.
    private String username = "", password = "";
    // When true, the next tap on img_Password shows the text in plain form; each tap flips it.
    private boolean passwordHidden = true;
    private RequestSender requestSender;
    // Set to this in onCreate; showProgressDialog does nothing while it is still null.
    private Context context;
    // A new instance is created on each Facebook attempt. onActivityResult forwards to it only
    // when it is non-null and the result is RESULT_OK.
    private CallbackManager callbackManager;
    private String accessToken = "", tempText = "";
    // Built again on every Google tap in loginWithGoogle.
    private GoogleApiClient googleApiClient = null;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_register);
        context = this;

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        container = (LinearLayout) findViewById(R.id.lout_Container);
        // The map is read by the keys "width" and "height", and each value is unboxed into an int
        // field.
        Map<String, Integer> visualsize = Common.getOrientation(this, container);
        screenWidth = visualsize.get("width");
        screenHeight = visualsize.get("height");
        initViews();
    }

    private void initViews() {
        requestSender = new RequestSender(this, this);
        // RegistrationService is started only while SdkConfig.DEVICE_TOKEN is empty; that token is
        // later sent as deviceToken in registerAccount.
        if (SdkConfig.DEVICE_TOKEN.isEmpty()) {
            Intent intent = new Intent(this, RegistrationService.class);

            // If Common.checkPlayServices returns false, any running instance is stopped first;
            // the service is then started in either case.
            if (!Common.checkPlayServices(this)) {
                stopService(intent);
            }
            startService(intent);
        }

        userNameInput = (EditText) findViewById(R.id.txt_Register_UserName);
        passwordInput = (EditText) findViewById(R.id.txt_Register_Password);
        noAccountText = (TextView) findViewById(R.id.tv_chua_co_tai_khoan);
        orText = (TextView) findViewById(R.id.tv_hoac);
        registerButton = (Button) findViewById(R.id.btn_Register);
        registerButton.setOnClickListener(this);

        ImageView showHidePassword = (ImageView) findViewById(R.id.img_Password);
        showHidePassword.setOnClickListener(this);

        loginText = (TextView) findViewById(R.id.tv_login);
        loginText.setOnClickListener(this);

        errorText = (TextView) findViewById(R.id.txtMessageError);

        facebookButton = (Button) findViewById(R.id.btn_Login_Facebook);
        facebookButton.setOnClickListener(this);
        // The button shows only when the flag equals exactly 1. Any other value uses GONE, so the
        // button also takes no layout space.
        if (AppConstants.showFacebookButton == 1) {
            facebookButton.setVisibility(View.VISIBLE);
        } else {
            facebookButton.setVisibility(View.GONE);
        }

        googleButton = (Button) findViewById(R.id.btn_Login_Google);
        googleButton.setOnClickListener(this);
        if (AppConstants.showGoogleButton == 1) {
            googleButton.setVisibility(View.VISIBLE);
        } else {
            googleButton.setVisibility(View.GONE);
        }

    }

    // Any open dialog is dismissed first, so at most one is tracked in progressDialog. The final
    // true makes the dialog indeterminate.
    private void showProgressDialog() {
        if (getContext() == null) {
            return;
        }
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(getContext(), getContext().getResources().getString(R.string.sdk_dialog_message_title), getContext().getResources()
                .getString(R.string.sdk_dialog_process_txt), true);
    }

    // The null check and reset let this run more than once without harm; it is called from the UI
    // thread and from the OkHttp callback.
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // Social type "3" is Facebook and "2" is Google, as the two callers show. RESULT_FIRST_USER
    // sets these results apart from RESULT_OK and RESULT_CANCELED.
    private void finishWithToken(String accessToken, String socialType, String authenLogin) {
        Intent intent = new Intent();
        intent.putExtra("accesToken", accessToken);
        intent.putExtra("socialType", socialType);
        intent.putExtra("authenLogin", authenLogin);
        setResult(Activity.RESULT_FIRST_USER, intent);
        finish();
    }

    // On success with an account, the server auth code goes to exchangeAuthCode, and the dialog
    // stays open until the token reply arrives. On failure, the dialog closes and the
    // register-failure message shows.
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        Common.showLog("handleSignInGoogleResult Register");

        if (result.isSuccess()) {
            Common.showLog("Google:isSuccess:" + result.isSuccess());
            if (result.getSignInAccount() == null) {
                Crouton.makeText(this, getString(R.string.sdk_popup_login_fail), Style.ALERT).show();
            } else {
                exchangeAuthCode(result.getSignInAccount().getServerAuthCode());
            }

        } else {
            dismissProgressDialog();
            Common.showLog("Register failed:handleSignInResult:" + result.getStatus());
            Crouton.makeText(this, getString(R.string.sdk_popup_register_fail), Style.ALERT).show();
        }
    }

    protected Context getContext() {
        return context;
    }

    // Posts a form-encoded authorization_code grant to Google's token endpoint. enqueue makes the
    // call asynchronous, so the callbacks run off the UI thread. A non-empty access_token in the
    // reply finishes the activity with social type "2".
    private void exchangeAuthCode(String authenCode) {
        OkHttpClient client = new OkHttpClient();
        Common.showLog("Authen Code received");
        RequestBody formBody = new FormEncodingBuilder().add("grant_type", "authorization_code").add("client_id", SdkConfig.GOOGLE_CLIENT_ID)
                .add("client_secret", SdkConfig.GOOGLE_CLIENT_SECRET).add("redirect_uri", "").add("code", authenCode)
                .build();

        Request request = new Request.Builder().url("https://www.googleapis.com/oauth2/v4/token").post(formBody).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Common.showLog("LOG" + e.toString());
                dismissProgressDialog();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // The dialog is dismissed from OkHttp's callback thread, not the UI thread,
                    // and before the body is parsed. So it is already gone when the JSON fails to
                    // parse, and then the screen shows the failure message.
                    dismissProgressDialog();
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    Common.showLog("Response:-----" + response.code());
                    Common.showLog("Access Token:-----" + (jsonObject.optString("access_token").isEmpty() ? "missing" : "received"));
                    // optString gives "" when "access_token" is absent (an error answer, such as a
                    // used code); that shows the failure message instead of a result.
                    final String token = jsonObject.optString("access_token");
                    // Crouton and finish need the UI thread, so the result is posted there.
                    Register.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (token.isEmpty()) {
                                Crouton.makeText(Register.this, getString(R.string.sdk_popup_register_fail), Style.ALERT).show();
                            } else {
                                finishWithToken(token, "2", "1");
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    Register.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Crouton.makeText(Register.this, getString(R.string.sdk_popup_register_fail), Style.ALERT).show();
                        }
                    });
                }
            }
        });
    }

    // Builds one JSON body of device details, a tracking model and the credentials, then sends it
    // to "/sdk/user/registerVtc" as TYPE_ACTION_REGISTER. The reply arrives through
    // onPostExecuteSuccess or onPostExecuteError. If a JSONException occurs, it is printed and no
    // request is sent.
    private void registerAccount(String userName, String password) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject trackingModel = new JSONObject();
            trackingModel.put("gatracking_id", SdkConfig.GA_TRACKING_ID);
            trackingModel.put("gaClientId", SdkConfig.GA_CLIENT_ID);
            trackingModel.put("hitType", "event");
            trackingModel.put("category", "authen");
            trackingModel.put("action", "Register");
            trackingModel.put("label", "vtc");

            jsonObject.put("manufacture", Device.manufacturer);
            jsonObject.put("modelName", Device.modelName);
            jsonObject.put("operatingSystem", SdkConfig.PLATFORM_ANDROID + " " + Device.osVersion);
            jsonObject.put("operatingSystemVersion", Device.osVersion);
            jsonObject.put("utm", Common.getPreferenceUtil(this).getString("url_install"));
            jsonObject.put("campaign", "");
            jsonObject.put("medium", "");
            jsonObject.put("source", "");
            // In org.json, put with a null value removes the key, so "agency" and "email" are
            // absent from the sent body, as is "utm" when the stored preference is null.
            jsonObject.put("agency", null);
            jsonObject.put("clientId", SdkConfig.CLIENT_ID);
            jsonObject.put("accountName", userName);
            jsonObject.put("deviceType", 4);
            jsonObject.put("deviceToken", SdkConfig.DEVICE_TOKEN);
            jsonObject.put("password", password);
            jsonObject.put("email", null);
            jsonObject.put("trackingModel", trackingModel);
            jsonObject.put("registerType", 2);
            jsonObject.put("serviceId", 100000);
            jsonObject.put("clientIp", SdkConfig.CLIENT_IP);
            jsonObject.put("version", SdkConfig.VERSION_1_0);
            jsonObject.put("adsId", SdkConfig.ADS_ID);
            jsonObject.put("screenResolution", SdkConfig.SCREEN_RESOLUTION);
            jsonObject.put("gameVersion", SdkConfig.VERSION_1_0);
            jsonObject.put("sdkVersion", SdkConfig.SDK_VERSION);
            jsonObject.put("bundleId", this.getPackageName());
            jsonObject.put("direct", AppConstants.directDownload);
            // Log a copy of the request without the password
            JSONObject loggedRequest = new JSONObject(jsonObject.toString());
            loggedRequest.remove("password");
            Common.showLog("Register Json Request:-----" + loggedRequest);
            requestSender.sendRequest(ActionType.TYPE_ACTION_REGISTER, jsonObject, "/sdk/user/registerVtc");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; an id not listed falls through and does nothing.
        int id = v.getId();
        if (id == R.id.tv_login) {
            // Returns RESULT_OK with null data, while a finished registration returns RESULT_OK
            // with description, accountName and password extras.
            setResult(Activity.RESULT_OK, null);
            this.finish();
        } else if (id == R.id.btn_Register) {
            validateInput();
        } else if (id == R.id.img_Password) {
            if (passwordHidden) {
                // A null transformation method shows the password as plain text.
                passwordInput.setTransformationMethod(null);
                passwordHidden = false;
            } else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordHidden = true;
            }
        } else if (id == R.id.btn_Login_Facebook) {
            // The Facebook flow starts only when an app id is set; otherwise the tap does nothing.
            // The Google check below works the same way.
            if (SdkConfig.FACEBOOK_APP_ID != null && !SdkConfig.FACEBOOK_APP_ID.isEmpty())
                loginWithFacebook();
        } else if (id == R.id.btn_Login_Google) {
            if (SdkConfig.GOOGLE_CLIENT_ID != null && !SdkConfig.GOOGLE_CLIENT_ID.isEmpty()) {
                loginWithGoogle();
            }
        }
    }

    // Requests a server auth code for the same client id; exchangeAuthCode later trades it for a
    // token. onActivityResult recognises the result by request code 100. The dialog opened here is
    // closed by handleGoogleSignInResult or by the token exchange.
    private void loginWithGoogle() {
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile().requestId().requestIdToken(SdkConfig.GOOGLE_CLIENT_ID)
                .requestServerAuthCode(SdkConfig.GOOGLE_CLIENT_ID, false).build();
        Common.showLog("VTCString.GOOGLE_CLIENT_ID:" + SdkConfig.GOOGLE_CLIENT_ID);
        googleApiClient = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions).addApi(Plus.API).addScope(new Scope("profile")).build();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 100);
        showProgressDialog();
        googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    // The callback is registered on the shared LoginManager after the login is started, with an
    // empty read-permission list. On success, the token is returned with social type "3". Cancel
    // and error only show a Toast, and the activity stays open.
    private void loginWithFacebook() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logInWithReadPermissions(this, Collections.<String>emptyList());
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                loginResult.getAccessToken().getUserId();
                final String token = loginResult.getAccessToken().getToken();
                finishWithToken(token, "3", "1");
            }

            @Override
            public void onCancel() {
                Toast.makeText(Register.this, "Login attempt canceled.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(Register.this, "TEST" + error.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Checks the user name first, so when both fields are empty only the empty-account message
    // shows. Only length 0 counts as empty; a name of two spaces passes and is sent. errorText is
    // cleared on every attempt.
    private boolean validateInput() {
        username = userNameInput.getText().toString();
        password = passwordInput.getText().toString();
        errorText.setText("");

        if (username.length() == 0) {
            Crouton.makeText(this, getString(R.string.sdk_popup_register_empty_account), Style.ALERT).show();
            return false;
        } else {
            if (password.length() == 0) {
                Crouton.makeText(this, getString(R.string.sdk_popup_register_empty_pass), Style.ALERT).show();
                return false;
            }
        }
        // register account
        registerAccount(username, password);
        return true;
    }

    // Returns RESULT_CANCELED with no data. This is the third outcome, next to RESULT_OK and
    // RESULT_FIRST_USER.
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    // Request code 102 with RESULT_OK only makes the container visible. Any other RESULT_OK result
    // goes to the Facebook callbackManager when one exists, and that includes a Google result. The
    // check for code 100 below runs whatever the resultCode is, so a cancelled Google sign-in
    // still reaches handleGoogleSignInResult as a failure.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Common.showLog("requestCodeRegister: " + requestCode + "----resultCodeRegister: " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 102) {
            container.setVisibility(View.VISIBLE);
        } else {
            if (resultCode == Activity.RESULT_OK) {
                // Face book login
                if (this.callbackManager != null) this.callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }

        if (requestCode == 100) {
            Common.showLog("onActivityResult: requestCode:" + String.valueOf(100));
            GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A null parse result stops handling here.
            if (googleSignInResult == null) {
                return;
            }
            handleGoogleSignInResult(googleSignInResult);
        }
    }

    // actionType is not checked. An English locale shows a fixed string; any other locale shows
    // the server's errorMessage as given.
    @Override
    public void onPostExecuteError(ActionType actionType, String errorCode, String errorMessage, String info, String response) {

        if (LanguageManager.isEnglish(this)) {
            Crouton.makeText(this, getString(R.string.sdk_popup_register_fail_2), Style.ALERT).show();
        } else {
            Crouton.makeText(this, errorMessage, Style.ALERT).show();
        }
    }

    // Only TYPE_ACTION_REGISTER is handled. The AppsFlyer event is sent before info is parsed, so
    // on a JSONException that event has been logged but the Firebase event, the stored name and
    // the result have not. In that case the activity stays open.
    @Override
    public void onPostExecuteSuccess(ActionType actionType, String info, String response) {
        Bundle params;
        if (actionType == ActionType.TYPE_ACTION_REGISTER) {
            try {
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("af_complete_registration", 1);
                SDKManager.hitActivityAppsFlyer(Register.this, "af_complete_registration", logParams);

                JSONObject jsonObject = new JSONObject(info);
                Common.showLog("Register Response:-----" + jsonObject.toString());

                params = new Bundle();
                // optString returns "" when accountName is missing, and that empty value then
                // flows into the event, the preference and the result.
                params.putString("accountName", jsonObject.optString("accountName"));
                analytics.logEvent("REGISTER_ANDROID", params);

                // Set Analytics Info
                SDKManager.AnalyticsRegisterEvent(this, "vtc", SdkConfig.INSTALL_URL);

                // Stores the new account name under FIRST_LOGIN_KEY in the shared preferences.
                Common.getPreferenceUtil(this).putString(SdkConfig.FIRST_LOGIN_KEY, jsonObject.optString("accountName"));

                Intent intent = new Intent();
                intent.putExtra("description", jsonObject.optString("description"));
                intent.putExtra("accountName", jsonObject.optString("accountName"));
                // This password is the one typed and validated in validateInput, not a value from
                // the server reply.
                intent.putExtra("password", this.password);
                setResult(Activity.RESULT_OK, intent);
                this.finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

}
