/*
 * Runs a sign-in and phone-registration screen that logs a user in with a typed or saved username
 * and password, with Facebook, or with Google, and registers a new account by phone number in
 * steps. Network calls go out through RequestSender and come back through the ActionCallback
 * methods onPostExecuteSuccess and onPostExecuteError, which branch on the ActionType of each
 * request. OTP entry, password setting, re-login and recovery run as sub-screens started for a
 * result, and onActivityResult picks up each flow where it stopped. The fields registerStep,
 * socialType, accessToken, captchaToken and extendValue carry a flow's state between these
 * callbacks. Every successful login ends in onLoginComplete, which fills SDKManager.userModel and
 * finishes with RESULT_OK.
 */
package com.dorbetor.intecom.vtc.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.Device;
import com.dorbetor.intecom.vtc.login.password.RegisterPassword;
import com.dorbetor.intecom.vtc.login.register.Register;
import com.dorbetor.intecom.vtc.login.resetpassword.ResetPassword;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.vtclogin.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import app.integrity.SdkConfig;
import app.core.AppConstants;
import app.core.Language;
import app.core.LanguageManager;
import app.core.Md5Util;
import callbacks.ActionCallback;
import model.types.ActionType;
import ui.dialogs.InputDialog;
import network.RequestSender;
import network.QueryBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterNew extends Activity implements View.OnClickListener, ActionCallback {
    private static final String TAG = "RegisterNew";

    /**
     * Request codes passed to startActivityForResult; onActivityResult matches them to decide how
     * to continue. Google sign-in uses request code 0, which is not among these constants.
     */
    private static final int REQUEST_CODE_REGISTER = 1;
    private static final int REQUEST_CODE_CHANGE_PASSWORD = 2;
    private static final int REQUEST_CODE_RECOVERY = 3;
    private static final int REQUEST_CODE_RELOGIN = 6;
    private static final int REQUEST_CODE_LOGIN_OTP = 9;
    private static final int REQUEST_CODE_ACTIVE_OTP = 10;
    private static final int REQUEST_CODE_REGISTER_SET_PASSWORD = 11;
    /**
     * Custom result codes that sub-screens may return. The value 1 equals
     * Activity.RESULT_FIRST_USER, and neither value clashes with RESULT_OK (-1) or RESULT_CANCELED
     * (0).
     */
    private static final int RESULT_CODE_OPEN_REGISTER = 2;
    private static final int RESULT_CODE_SOCIAL_LOGIN = 1;

    //EditText
    private EditText usernameEdit;
    private EditText passwordEdit;

    private Spinner languageSpinner;

    //Label
    private TextView userNameLabel;
    private TextView errorMessageView;
    private TextView forgetPasswordView;

    private TextView registerErrorView;
    private TextView orTextView;

    //Button
    private Button facebookButton;
    private Button googleButton;
    private Button registerFastButton;
    private Button loginButton;
    private Button registerContinueButton;

    //CheckBox
    private CheckBox savePasswordCheckBox;

    //Layout
    private LinearLayout containerView, registerContainer, loginPassContainer;

    /**
     * Raw text of the password field at the last login tap; it is only tested for emptiness in
     * onClick.
     */
    private String passwordValue = "";

    private ProgressDialog progressDialog;
    /**
     * reCAPTCHA token from validateCaptcha; it stays empty when no site key is set and is sent
     * again unchanged in step 2 of registration.
     */
    String captchaToken = "";
    /**
     * Registration step: 1 sends the phone number, 2 sends the OTP. onPostExecuteSuccess reads it
     * to choose the next screen, and any register error or a cancelled OTP or password screen sets
     * it back to 1.
     */
    int registerStep = 1;
    /**
     * The "extend" value from the step-1 register response, sent back as the "sign" field in step
     * 2.
     */
    private String extendValue = "";
    /**
     * Tracks the mask state of the password field for the eye icon toggle in onClick; it starts
     * false whatever the layout shows.
     */
    private boolean passwordHidden = false;

    //Google
    private GoogleApiClient googleClient = null;
    /**
     * Created again on each Facebook login; onActivityResult forwards results to it so the
     * Facebook callback fires.
     */
    private CallbackManager callbackManager;
    /**
     * Social token (Facebook token or Google OAuth access token) kept so an OTP or username prompt
     * can replay the same social login.
     */
    private String accessToken;

    /**
     * Built in onCreate with this activity as both context and ActionCallback, so every response
     * lands in onPostExecuteSuccess or onPostExecuteError.
     */
    private RequestSender requestSender;
    /**
     * Set to this activity in onCreate; getActivityContext returns it, so it is null before
     * onCreate runs.
     */
    private Context appContext;
    private FirebaseAnalytics firebaseAnalytics;


    /**
     * Set to 1 by loginVtc when the request carried first_login, so a successful login can clear
     * the stored first-login marker.
     */
    private int firstLoginFlag = 0;
    /**
     * Chooses which container showLoginLayout and onBackPressed show: 0 the register view, 1 the
     * password view.
     */
    private int loginMode = 0; // 0 = register, 1 = login
    /**
     * True only after the user confirms the username dialog for a social account; the next social
     * login success then fires a one-time completed-registration event and resets it.
     */
    private boolean newlyRegistered = false;
    /**
     * Last login kind, used to replay a login after OTP: "0" username and password, "2" Google,
     * "3" Facebook.
     */
    private String socialType = "0"; //0 VTC

    /**
     * Reloads visible texts from resources after the language changes, so the new locale takes
     * effect without rebuilding the layout.
     */
    private void updateLabels() {
        usernameEdit.setHint(getString(R.string.sdk_so_dien_thoai));
        passwordEdit.setHint(getString(R.string.sdk_login_password_hint));
        loginButton.setText(getString(R.string.sdk_btn_continuous_txt));

        forgetPasswordView.setText(getString(R.string.sdk_login_forget_password_func));
        savePasswordCheckBox.setText(getString(R.string.sdk_all_login_remember));

        // The "or" text and social button labels are only reset in portrait.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orTextView.setText(getString(R.string.sdk_all_or_text));
            facebookButton.setText(getString(R.string.sdk_btn_login_via_facebook_txt));
            googleButton.setText(getString(R.string.sdk_btn_login_via_google_txt));
        }
    }

    /**
     * Shows a modal, indeterminate progress dialog; does nothing before onCreate has set
     * appContext.
     */
    private void showLoading() {
        if (getActivityContext() == null)
            return;

        // Closes any earlier dialog first so progressDialog holds at most one open dialog.
        dismissLoading();

        progressDialog = ProgressDialog.show(
                getActivityContext(),
                getActivityContext().getResources().getString(R.string.sdk_dialog_message_title),
                getActivityContext().getResources().getString(
                        R.string.sdk_dialog_process_txt), true);
    }

    /**
     * Inflates the screen and shows the register or the password container according to loginMode,
     * then wires every view through initViews.
     */
    private void showLoginLayout() {
        Common.showLog("initShowLogin");
        // setContentView replaces all views, so every findViewById result from an earlier call is
        // stale and initViews must run again.
        setContentView(R.layout.sdk_ui_register_new);

        registerContainer = (LinearLayout) findViewById(R.id.lout_Register_Container);
        loginPassContainer = (LinearLayout) findViewById(R.id.lout_LoginPass_Container);
        if (loginMode == 0) {
            registerContainer.setVisibility(View.VISIBLE);
            loginPassContainer.setVisibility(View.GONE);
        } else {
            registerContainer.setVisibility(View.GONE);
            loginPassContainer.setVisibility(View.VISIBLE);
        }
        // initViews must follow setContentView, as it looks up the views just inflated.
        initViews();
    }

    /**
     * Fills the language spinner from LanguageManager and applies a choice to the locale, the
     * shared user model and the on-screen labels.
     */
    private void initLanguageSpinner() {


        languageSpinner = (Spinner) findViewById(R.id.spLanguage);
        orTextView = (TextView) findViewById(R.id.tv_hoac);
        final Language currentLanguage = LanguageManager.getLanguage(this);
        final List<Language> languages = LanguageManager.getLanguages(this);


        // With no languages the spinner keeps no adapter and no listener.
        if (languages == null || languages.size() == 0) return;
        String[] listLanguage = new String[languages.size()];
        for (int i = 0; i < languages.size(); i++) {
            listLanguage[i] = languages.get(i).getName();
            Log.e("Language", "" + languages.get(i).getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.sdk_spiner_item, listLanguage);
        adapter.setDropDownViewResource(R.layout.sdk_spiner_dropdown);

        languageSpinner.setAdapter(adapter);
        // Preselects the current language by its index, which must match its position in the list
        // from getLanguages.
        languageSpinner.setSelection(currentLanguage.getIndex());

        // Each selection saves the language, copies it into SDKManager.userModel and relabels the
        // screen in place.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Language language = languages.get(position);

                LanguageManager.setLanguage(language, RegisterNew.this);

                SDKManager.userModel.setLanguage(language);

                updateLabels();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Starts a Facebook login with no extra read permissions and sends the resulting token to the
     * server login as social type "3".
     */
    private void loginWithFacebook() {
        newlyRegistered = false;

        // A fresh CallbackManager replaces any earlier one; onActivityResult hands the Facebook
        // result to whichever manager is current.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().logInWithReadPermissions(this, Collections.<String>emptyList());

        // Registering after the login call is enough, because the outcome only arrives later
        // through onActivityResult and callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override

            public void onSuccess(LoginResult loginResult) {
                loginResult.getAccessToken().getUserId();
                String accessToken = loginResult.getAccessToken().getToken();
                RegisterNew.this.accessToken = accessToken;
                socialType = "3";    //Facebook
                // Sends oauth system "3" with auto-authentication "1" and an empty username; if
                // the server then asks for a username, showInputDialog repeats this with the typed
                // name.
                loginWithSocialToken(accessToken, "", "3", "1");
            }

            @Override
            public void onCancel() {
                Toast.makeText(appContext, "Login attempt canceled.", Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("mytag", "Login Unsuccess:" + error.toString());
                Common.showLog("Login Unsuccess:" + error.toString());
                Toast.makeText(appContext, error.toString(), Toast.LENGTH_SHORT)
                        .show();
            }
        });

    }

    /**
     * Starts Google sign-in asking for email, profile, an ID token and a server auth code for
     * GOOGLE_CLIENT_ID; the result comes back to onActivityResult with request code 0.
     */
    private void loginWithGoogle() {
        newlyRegistered = false;

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestId()
                .requestIdToken(SdkConfig.GOOGLE_CLIENT_ID)
                .requestServerAuthCode(SdkConfig.GOOGLE_CLIENT_ID, false)
                .build();

        Common.showLog("VTCString.GOOGLE_CLIENT_ID:" + SdkConfig.GOOGLE_CLIENT_ID);

        // The client carries the sign-in API and the Plus API with the "profile" scope.
        googleClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API)
                .addScope(new Scope("profile"))
                .build();

        Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleClient);
        // Request code 0 is the one onActivityResult checks for Google results before any
        // result-code handling.
        startActivityForResult(intent, 0);
        // The progress dialog stays up until handleGoogleSignIn fails or the token exchange in
        // exchangeGoogleAuthCode finishes.
        showLoading();
        googleClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    /**
     * Checks the phone number and, when a reCAPTCHA site key is set, gets a token before sending
     * registration step 1 with the current registerStep.
     */
    private void validateCaptcha() {
        if (TextUtils.isEmpty(usernameEdit.getText().toString().trim())) {
            Crouton.makeText(RegisterNew.this, getString(R.string.sdk_login_error_username),
                    Style.ALERT).show();
        } else if (AppConstants.recaptchaSiteKey.isEmpty()) { // no site key, no reCAPTCHA step (as RegisterFragment)
            // With no site key, registration proceeds with whatever captchaToken holds, initially
            // an empty string.
            registerByMobile(captchaToken, "", registerStep, "");
        } else {
            Common.showLog("validateCaptcha : " + AppConstants.recaptchaSiteKey);
            // The SafetyNet listeners are bound to this activity, so they are dropped if the
            // activity stops before the check completes.
            SafetyNet.getClient(this).verifyWithRecaptcha(AppConstants.recaptchaSiteKey)
                    .addOnSuccessListener(this,
                            new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                                @Override
                                public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                                    Common.showLog("onSuccess: " + response);
                                    // An empty token result is only logged; no register request is
                                    // sent and the user sees nothing.
                                    if (!response.getTokenResult().isEmpty()) {
                                        captchaToken = response.getTokenResult();
                                        registerByMobile(captchaToken, "", registerStep, "");
                                    } else {
                                        Common.showLog("Token empty");
                                    }
                                }
                            })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Common.showLog(e.getMessage().toString());
                            // For an ApiException the numeric status code is turned into its name
                            // for the log; other errors log only their message.
                            if (e instanceof ApiException) {
                                // An error occurred when communicating with the
                                // reCAPTCHA service. Refer to the status code to
                                // handle the
                                // error appropriately.
                                ApiException apiException = (ApiException) e;
                                int statusCode = apiException.getStatusCode();
                                Common.showLog("Error message: "
                                        + CommonStatusCodes.getStatusCodeString(statusCode));
                            } else {
                                Common.showLog("Unknown type of error: " + e.getMessage());
                            }
                        }
                    });
        }
    }

    /**
     * Continues each flow when a sub-screen returns, first by request code 0 for Google, then by
     * result code and request code. The Google branch does not return after handleGoogleSignIn, so
     * that result also passes through the checks below, where code 0 matches no case.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Common.showLog("onActivityResult");
        Common.showLog(
                "requestCode: " + requestCode + "----" + "resultCode: " + resultCode);

        // Google results are read before the result-code check, so a failed or cancelled sign-in
        // still reaches handleGoogleSignIn and dismisses the loading dialog.
        if (requestCode == 0) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result == null) {
                return;
            } else {
                handleGoogleSignIn(result);
            }
        }

        // RESULT_OK (-1) means the sub-screen finished its task; each request code below continues
        // a different flow.
        if (resultCode == Activity.RESULT_OK) {
            // Every OK result is offered to the Facebook callback manager when one exists, so
            // Facebook login results reach their FacebookCallback.
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }

            switch (requestCode) {
                // The register screen returns accountName, password and description; they are
                // shown and relayed unchanged to this activity's caller, which then closes.
                case REQUEST_CODE_REGISTER: {
                    if (data != null) {
                        // Assumes data carries a "description" extra; its text becomes the
                        // confirmation banner.
                        Crouton.makeText(RegisterNew.this,
                                data.getExtras().get("description").toString(), Style.CONFIRM)
                                .show();
                        Intent retData = new Intent();
                        String password = String.valueOf(data.getExtras().get("password"));
                        String accountName = String.valueOf(data.getExtras().get("accountName"));
                        String description = String
                                .valueOf(data.getExtras().get("description"));

                        retData.putExtra("accountName", accountName);
                        retData.putExtra("password", password);
                        retData.putExtra("description", description);
                        setResult(Activity.RESULT_OK, retData);
                        finish();
                    }
                    break;
                }
                // Recovery and change-password results only show a success banner and keep this
                // screen open.
                case REQUEST_CODE_RECOVERY: {
                    {
                        Crouton.makeText(RegisterNew.this,
                                getString(R.string.sdk_popup_forget_pass_success), Style.CONFIRM)
                                .show();
                    }
                    break;
                }
                case REQUEST_CODE_CHANGE_PASSWORD: {
                    {
                        Crouton.makeText(RegisterNew.this,
                                getString(R.string.sdk_popup_change_pass_success), Style.CONFIRM)
                                .show();
                    }
                    break;
                }
                // ReLogin returns the full login response JSON; its "info" object has the same
                // shape as a login result and completes the login.
                case REQUEST_CODE_RELOGIN: {
                    {
                        Common.showLog("REQUEST_CODE_RELOGIN");
                        // Reads the extra "responseData"; a JSONException only logs, and the
                        // screen stays as it is.
                        String respone = data.getExtras().getString("responseData");
                        try {
                            JSONObject responseData = new JSONObject(respone);
                            onLoginComplete(responseData.optJSONObject("info").toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                }
                // After the user types an OTP, the last login is sent again with the secure type
                // and code, picking the social or password login from socialType.
                case REQUEST_CODE_LOGIN_OTP: {
                    String otpCode = String.valueOf(data.getExtras().get(SdkConfig.SECURE_CODE_KEY));
                    String secureType = String.valueOf(data.getExtras().get(SdkConfig.SECURE_TYPE_KEY));

                    Common.showLog("socialType:" + socialType);
                    // The stored accessToken is reused, so the social login is repeated with the
                    // same token plus the OTP fields.
                    if (socialType.equals("3")) {
                        loginSocial(accessToken, "", "3", "1", secureType, otpCode);
                    } else if (socialType.equals("2")) {
                        loginSocial(accessToken, "", "2", "1", secureType, otpCode);
                    } else {
                        // The password login reads the fields again; if a hashed password is
                        // saved, loginVtc sends that instead of the field's text.
                        loginVtc(getUsername(), getPassword(), secureType, otpCode);
                    }
                    break;
                }
                // A confirmed activation OTP moves registration to step 2, which sends the OTP
                // together with the extend value saved from step 1.
                case REQUEST_CODE_ACTIVE_OTP: {
                    String otpCode = String.valueOf(data.getExtras().get(SdkConfig.ACTIVE_OTP_CODE_KEY));
                    registerStep = 2;
                    registerByMobile(captchaToken, otpCode, 2, extendValue);
                    break;
                }

                // The password-setting screen ends registration; its account data is relayed to
                // the caller just as for the register screen.
                case REQUEST_CODE_REGISTER_SET_PASSWORD: {
                    Intent retData = new Intent();
                    String password = String.valueOf(data.getExtras().get("password"));
                    String accountName = String.valueOf(data.getExtras().get("accountName"));
                    String description = String
                            .valueOf(data.getExtras().get("description"));

                    retData.putExtra("accountName", accountName);
                    retData.putExtra("password", password);
                    retData.putExtra("description", description);
                    setResult(Activity.RESULT_OK, retData);
                    finish();
                    break;
                }
                default:
                    break;
            }
        } else if (resultCode == RESULT_CODE_OPEN_REGISTER) {
            // Recovery can ask to open registration instead; the register screen is then started
            // as if tapped directly.
            if (requestCode == REQUEST_CODE_RECOVERY) {
                startActivityForResult(new Intent(RegisterNew.this, Register.class),
                        REQUEST_CODE_REGISTER);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Declining re-login drops every saved credential and the account id, then shows the
            // normal login screen.
            if (requestCode == REQUEST_CODE_RELOGIN) {
                Common.showLog("REQUEST_CODE_RELOGIN");
                Common.getPreferenceUtil(this).remove(SdkConfig.ACCESS_TOKEN_PARAM_KEY);
                Common.getPreferenceUtil(this).remove(SdkConfig.USERNAME_PARAM_KEY);
                Common.getPreferenceUtil(this).remove(SdkConfig.PASSWORD_PARAM_KEY);
                Common.getPreferenceUtil(this).remove(SdkConfig.AUTHEN_TYPE_PARAM_KEY);
                Common.getPreferenceUtil(this).remove(SdkConfig.ACCOUNT_ID_KEY);
                showLoginLayout();
            } else if (requestCode == REQUEST_CODE_REGISTER_SET_PASSWORD || requestCode == REQUEST_CODE_ACTIVE_OTP) {
                // Leaving the OTP or password-setting screen without finishing restarts
                // registration at step 1.
                registerStep = 1;
            } else if (callbackManager != null) {
                // Other cancellations, such as a cancelled Facebook login, go to the Facebook
                // callback so its onCancel can run.
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } else if (resultCode == RESULT_CODE_SOCIAL_LOGIN) {
            // The register screen may hand back a social login instead; its token, social type and
            // auto-authen flag start that login here.
            if (requestCode == REQUEST_CODE_REGISTER) {
                if (data != null) {
                    // The extra key is spelled "accesToken" and must match what the register
                    // screen puts in.
                    accessToken = String.valueOf(data.getExtras().get("accesToken"));
                    socialType = String.valueOf(data.getExtras().get("socialType"));
                    String authenLogin = String.valueOf(data.getExtras().get("authenLogin"));
                    loginWithSocialToken(accessToken, "", socialType, authenLogin);
                }
            }
        }
    }

    /**
     * In password mode, back returns to the register view instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (loginMode == 1) {
            loginMode = 0;
            registerContainer.setVisibility(View.VISIBLE);
            loginPassContainer.setVisibility(View.GONE);
            return;
        }
        // From the register view, back closes the activity.
        super.onBackPressed();
        finish();
    }

    /**
     * Routes taps by view id to login, registration, social login, password visibility or
     * recovery.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.tv_Register) {
            startActivityForResult(new Intent(RegisterNew.this, Register.class),
                    REQUEST_CODE_REGISTER);
        } else if (id == R.id.btn_Login) {
            // Only the raw text is checked for emptiness; getPassword trims it, so a field of only
            // spaces passes here and reaches loginVtc as an empty string.
            passwordValue = passwordEdit.getText().toString();
            if (passwordValue.isEmpty()) {
                Crouton.makeText(RegisterNew.this, getString(R.string.sdk_login_error_user_or_pass),
                        Style.ALERT).show();
            } else {
                // No secure type or code on a first attempt; a "-1000" reply later starts the OTP
                // screen.
                loginVtc(getUsername(), getPassword(), null, null);
            }

        } else if (id == R.id.btn_Register_Continue) {
            // Starts phone registration at the current registerStep through validateCaptcha.
            validateCaptcha();

        } else if (id == R.id.btn_RegisterFast) {
            startActivityForResult(new Intent(RegisterNew.this, Register.class),
                    REQUEST_CODE_REGISTER);

        } else if (id == R.id.btn_LoginFacebook) {

            // Facebook login runs only when an app id is configured; any current Facebook session
            // is logged out first so the user can pick an account.
            String facebookAppId = SdkConfig.FACEBOOK_APP_ID;
            if (facebookAppId != null && !facebookAppId.isEmpty()) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }

                loginWithFacebook();

            }

        } else if (id == R.id.btn_LoginGoogle) {

            // Google login runs only when a client id is configured.
            String googleClientId = SdkConfig.GOOGLE_CLIENT_ID;
            if (googleClientId != null && !googleClientId.isEmpty()) {
                loginWithGoogle();
            }

        } else if (id == R.id.img_Password) {
            // Switches between a plain and a masked password and records the new state.
            if (passwordHidden) {
                passwordEdit.setTransformationMethod(null);
                passwordHidden = false;
            } else {
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordHidden = true;
            }

        } else if (id == R.id.tvForgetPassword) {
            // Recovery may return RESULT_CODE_OPEN_REGISTER, which onActivityResult turns into
            // opening registration.
            startActivityForResult(new Intent(this, ResetPassword.class),
                    REQUEST_CODE_RECOVERY);
        }
    }

    /**
     * Chooses at start between showing the login screen and logging in at once from saved
     * preferences.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Landscape is requested before super.onCreate so the activity starts in that orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        super.onCreate(savedInstanceState);

        // Must exist before any branch below, since the auto-login paths send requests
        // immediately.
        requestSender = new RequestSender(this, this);

        // Set before any login so showLoading and the Facebook callbacks have a context.
        appContext = this;

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // When account switching is off (0), the login screen is always shown, whatever is saved.
        if (AppConstants.allowChangeAccount == 0) {
            showLoginLayout();
        } else if (!(Common.getPreferenceUtil(this)
                .getString(SdkConfig.VIA_FB_LOGIN_KEY)).isEmpty()
                && !(Common.getPreferenceUtil(this)
                .getString(SdkConfig.VIA_FB_LOGIN_KEY)).equals("")) {
            // A saved Facebook-login marker repeats the Facebook login with no layout shown;
            // onPostExecuteError shows the layout if that fails.
            String facebookAppId = SdkConfig.FACEBOOK_APP_ID;
            if (facebookAppId != null && !facebookAppId.isEmpty()) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }

                loginWithFacebook();

            }
        } else if (!(Common.getPreferenceUtil(this)
                .getString(SdkConfig.PASSWORD_PARAM_KEY)).isEmpty()
                && !(Common.getPreferenceUtil(this)
                .getString(SdkConfig.PASSWORD_PARAM_KEY)).equals("")
        ) {
            // A saved hashed password logs in with the saved username and an empty password;
            // loginVtc takes the saved hash in place of the empty one.
            loginVtc(Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY), "",
                    null, null);
        } else {
            // With nothing saved, the user sees the login screen.
            showLoginLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending banners so none is shown for this finished activity.
        Crouton.cancelAllCroutons();
    }

    /**
     * Handles a failed request by action type: some error codes start a follow-up step, the rest
     * show a banner. The Facebook-login marker is always cleared, so a failing Facebook auto-login
     * is not repeated at the next start.
     */
    @Override
    public void onPostExecuteError(ActionType actionType, final String errCode,
                                   final String message, String info, String response) {
        Common.showLog("ErrorCode-----" + errCode);
        Common.showLog("Msg-----" + message);
        Common.showLog("Info-----" + info);
        Common.getPreferenceUtil(this).remove(SdkConfig.VIA_FB_LOGIN_KEY);

        // For password login, "-1000" asks for an OTP; any other error still shows the banner
        // below.
        if (actionType == ActionType.TYPE_ACTION_LOGIN) {
            if (errCode.equals("-1000")) {
                startActivityForResult(new Intent(this, LoginOtp.class), REQUEST_CODE_LOGIN_OTP);
            } else if (savePasswordCheckBox == null) { // the auto-login of onCreate, no layout yet
                // A null checkbox means the layout was never built, which happens when onCreate
                // logged in from saved data, so the screen is built now.
                showLoginLayout();
            }

        } else if (actionType == ActionType.TYPE_ACTION_LOGIN_FB
                || actionType == ActionType.TYPE_ACTION_LOGIN_GOOGLE) {
            // Codes "-500" and "-501" both open the username dialog for the same social account
            // and token.
            if (errCode.equals("-500")) {
                showInputDialog(socialType, accessToken);
            } else if (errCode.equals("-501")) {
                showInputDialog(socialType, accessToken);
            } else if (errCode.equals("-1000")) {
                startActivityForResult(new Intent(this, LoginOtp.class), REQUEST_CODE_LOGIN_OTP);
            }
        } else if (actionType == ActionType.TYPE_ACTION_AUTO_LOGIN) {
            // An auto-login error shows the login screen and returns without a banner, whether a
            // message came or not.
            if (!message.equals("") && !message.equals("null")) {
                showLoginLayout();
            } else {
                showLoginLayout();
            }
            return;
        } else if (actionType == ActionType.TYPE_ACTION_REGISTER_V2) {
            Log.e(TAG, "Msg: " + message);
            Log.e(TAG, "errorCode: " + errCode);

            // Any register error restarts registration at step 1.
            registerStep = 1;

            // "-46" shows the localized phone-number error in place of the server message.
            if (errCode.equals("-46")) {
                Crouton.makeText(RegisterNew.this, getResources().getString(R.string.sdk_so_dien_thoai_da_ton_tai),
                        Style.ALERT).show();
                return;
            }
        }
        // The server message is shown unless it is empty or the text "null"; those show a generic
        // error.
        if (!message.equals("") && !message.equals("null")) {
            // In English a fixed failure text replaces the server message.
            if (LanguageManager.isEnglish(RegisterNew.this)) {
                Crouton.makeText(RegisterNew.this, getString(R.string.sdk_popup_login_fail_2),
                        Style.ALERT).show();
            } else {
                Crouton.makeText(RegisterNew.this, message, Style.ALERT)
                        .show();
            }

        } else {
            Crouton.makeText(RegisterNew.this, getResources().getString(R.string.sdk_error_message), Style.ALERT).show();
        }
    }

    /**
     * Applies a successful response by action type: saves session data to preferences, then
     * completes the login or opens the next screen. An info value that is empty or the text "null"
     * is ignored.
     */
    @Override
    public void onPostExecuteSuccess(ActionType actionType, final String info,
                                     final String response) {
        if (!info.equals("") && !info.equals("null")) {
            JSONObject json = null;
            // Info that does not parse leaves json null.
            try {
                json = new JSONObject(info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Facebook success: logs analytics, saves the session as authen type "1" with the
            // Facebook marker, and drops any saved password.
            if (actionType == ActionType.TYPE_ACTION_LOGIN_FB) {
                SDKManager.AnalyticsLoginEvent("fb", SdkConfig.INSTALL_URL);
                // The completed-registration event fires once, only right after the username
                // dialog created the account.
                if (newlyRegistered) {
                    newlyRegistered = false;

                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("fb_mobile_complete_registration", 1);
                    SDKManager.hitActivityAppsFlyer(this, "fb_mobile_complete_registration", eventValue);
                }

                Common.showLog("Login FB Response:-----" + json.names());

                // optString returns an empty string for a missing key, so absent fields are stored
                // as "".
                String token = json.optString(SdkConfig.ACCESS_TOKEN_KEY);
                String username = json.optString(SdkConfig.ACCOUNT_NAME_KEY);

                Common.getPreferenceUtil(this).putString(SdkConfig.ACCESS_TOKEN_PARAM_KEY, token);
                Common.getPreferenceUtil(this).putString(SdkConfig.USERNAME_PARAM_KEY, username);
                Common.getPreferenceUtil(this).remove(SdkConfig.PASSWORD_PARAM_KEY);
                Common.getPreferenceUtil(this).putString(SdkConfig.AUTHEN_TYPE_PARAM_KEY, "1");
                Common.getPreferenceUtil(this)
                        .putString(SdkConfig.ACCOUNT_ID_KEY,
                                json.optString(SdkConfig.ACCOUNT_ID_KEY));
                // This marker makes the next onCreate repeat the Facebook login.
                Common.getPreferenceUtil(this).putString(SdkConfig.VIA_FB_LOGIN_KEY, "LOGIN_VIA_FB");
                // The game version from the server is kept in a static for the rest of the SDK.
                AppConstants.serverGameVersion = json.optString(SdkConfig.GAME_VERSION_KEY);
                socialType = "3"; //Facebook

                // Finishes the activity, so nothing after it in this branch is reached on screen.
                onLoginComplete(info);

            } else if (actionType == ActionType.TYPE_ACTION_LOGIN) {
                // Password login success: saves the session as authen type "0" and updates the
                // saved password by the checkbox.
                SDKManager.AnalyticsLoginEvent("vtc", SdkConfig.INSTALL_URL);

                Common.showLog("Login Response:-----" + json.names());

                String token = json.optString(SdkConfig.ACCESS_TOKEN_KEY);
                String username = json.optString(SdkConfig.ACCOUNT_NAME_KEY);

                Common.getPreferenceUtil(this).putString(SdkConfig.ACCESS_TOKEN_PARAM_KEY, token);
                Common.getPreferenceUtil(this).putString(SdkConfig.USERNAME_PARAM_KEY, username);

                // The password is saved only when the box is checked and no hash is stored yet; an
                // existing hash is kept as is.
                if (savePasswordCheckBox != null && savePasswordCheckBox.isChecked()) {
                    // The two checks test the same condition, an empty saved hash.
                    if (Common.getPreferenceUtil(
                            this).getString(SdkConfig.PASSWORD_PARAM_KEY).equals("")
                            || Common.getPreferenceUtil(this)
                            .getString(SdkConfig.PASSWORD_PARAM_KEY).isEmpty()) {
                        String pass = "";
                        // The hash stays empty if the field is empty or holds the text "null".
                        if (!getPassword().equals("")
                                && !getPassword().equals("null")) {
                            // The md5Hex of the typed password goes in PASSWORD_PARAM_KEY, which
                            // loginVtc prefers over the field on later logins.
                            pass = Md5Util.md5Hex(getPassword());
                        }
                        Common.getPreferenceUtil(this).putString(SdkConfig.PASSWORD_PARAM_KEY, pass);
                        // The encryptSignedPayload result goes in LOGIN_PASSWORD_PARAM_KEY;
                        // initViews reads it back with decryptAndSplit to refill the field.
                        Common.getPreferenceUtil(this).putString(SdkConfig.LOGIN_PASSWORD_PARAM_KEY,
                                AppConstants.encryptSignedPayload(username, getPassword()));
                    }
                } else if (savePasswordCheckBox != null) { // the auto-login of onCreate keeps the saved password
                    // An unchecked box drops the saved hash; a null box, during onCreate's
                    // auto-login, leaves it.
                    Common.getPreferenceUtil(this).remove(SdkConfig.PASSWORD_PARAM_KEY);
                }
                // A password login replaces any Facebook session, so the marker is removed.
                Common.getPreferenceUtil(this).remove(SdkConfig.VIA_FB_LOGIN_KEY);
                Common.getPreferenceUtil(this).putString(SdkConfig.AUTHEN_TYPE_PARAM_KEY, "0");
                Common.getPreferenceUtil(this).putString(SdkConfig.ACCOUNT_ID_KEY,
                        json.optString(SdkConfig.ACCOUNT_ID_KEY));
                AppConstants.serverGameVersion = json.optString(SdkConfig.GAME_VERSION_KEY);
                socialType = "0"; //VTC

                // Completion runs before the first-login cleanup below; finish only schedules
                // closing, so that cleanup still runs.
                onLoginComplete(info);

                // Clears the first-login marker once a login carrying first_login=1 has succeeded.
                if (firstLoginFlag == 1) {
                    Common.getPreferenceUtil(this).remove(SdkConfig.FIRST_LOGIN_KEY);
                    firstLoginFlag = 0;
                }
            } else if (actionType == ActionType.TYPE_ACTION_LOGIN_GOOGLE) {
                // Google success mirrors Facebook with authen type "2", but sets no Facebook
                // marker.
                SDKManager.AnalyticsLoginEvent("google", SdkConfig.INSTALL_URL);
                if (newlyRegistered) {
                    newlyRegistered = false;

                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("gg_mobile_complete_registration", 1);
                    SDKManager.hitActivityAppsFlyer(this, "gg_mobile_complete_registration", eventValue);
                }

                Common.showLog("Login GG Response:-----" + json.names());

                String token = json.optString(SdkConfig.ACCESS_TOKEN_KEY);
                String username = json.optString(SdkConfig.ACCOUNT_NAME_KEY);

                Common.getPreferenceUtil(this).putString(SdkConfig.ACCESS_TOKEN_PARAM_KEY, token);
                Common.getPreferenceUtil(this).putString(SdkConfig.USERNAME_PARAM_KEY, username);
                // A saved password would otherwise trigger a password auto-login at the next
                // start.
                Common.getPreferenceUtil(this).remove(SdkConfig.PASSWORD_PARAM_KEY);
                Common.getPreferenceUtil(this).putString(SdkConfig.AUTHEN_TYPE_PARAM_KEY, "2");
                Common.getPreferenceUtil(this)
                        .putString(SdkConfig.ACCOUNT_ID_KEY,
                                json.optString(SdkConfig.ACCOUNT_ID_KEY));

                AppConstants.serverGameVersion = json.optString(SdkConfig.GAME_VERSION_KEY);
                // Records Google as the last login kind so an OTP replay uses oauth system "2".
                socialType = "2";
                onLoginComplete(info);
            } else if (actionType == ActionType.TYPE_ACTION_AUTO_LOGIN) {
                // Auto-login success saves the session and asks the user to confirm through
                // ReLogin, passing the whole raw response.
                Common.showLog("Get AUTO Response:-----" + json.names());

                Common.getPreferenceUtil(this).putString(SdkConfig.ACCESS_TOKEN_PARAM_KEY,
                        json.optString(SdkConfig.ACCESS_TOKEN_KEY));
                Common.getPreferenceUtil(this)
                        .putString(SdkConfig.USERNAME_PARAM_KEY,
                                json.optString(SdkConfig.ACCOUNT_NAME_KEY));
                Common.getPreferenceUtil(this)
                        .putString(SdkConfig.ACCOUNT_ID_KEY,
                                json.optString(SdkConfig.ACCOUNT_ID_KEY));
                AppConstants.serverGameVersion = json.optString(SdkConfig.GAME_VERSION_KEY);

                Intent intent = new Intent(RegisterNew.this, ReLogin.class);
                Bundle b = new Bundle();
                b.putString("responseData", response);
                intent.putExtras(b);
                // ReLogin answers with REQUEST_CODE_RELOGIN: OK completes the login from its
                // "info" object, cancel clears saved credentials.
                startActivityForResult(intent, REQUEST_CODE_RELOGIN);

            } else if (actionType == ActionType.TYPE_ACTION_REGISTER_V2) {
                // Step 1 was accepted: the OTP screen opens with the phone number and the
                // response's accountUsingMobile value.
                if (registerStep == 1) {
                    // Kept for step 2, which sends it back as "sign".
                    extendValue = json.optString("extend");
                    String accountUsingMobile = json.optString("accountUsingMobile", "");

                    // Its OK result returns as REQUEST_CODE_ACTIVE_OTP with the typed code.
                    Intent intent = new Intent(RegisterNew.this, ActiveOtp.class);
                    intent.putExtra("ACCOUNT_USING_NUMBER", accountUsingMobile);
                    intent.putExtra("PHONE_ACTIVE", getUsername());
                    startActivityForResult(intent, REQUEST_CODE_ACTIVE_OTP);

                } else if (registerStep == 2) {
                    // Step 2 was accepted: the password screen gets the phone number and the
                    // step-2 response's own "extend".
                    Intent intent = new Intent(RegisterNew.this, RegisterPassword.class);
                    intent.putExtra("PHONE_NUMBER", getUsername());
                    intent.putExtra("EXTEND", json.optString("extend"));

                    // Its result is relayed to the caller, or restarts registration at step 1 on
                    // cancel.
                    startActivityForResult(intent, REQUEST_CODE_REGISTER_SET_PASSWORD);

                }
            }
        }
    }

    /**
     * Returns the trimmed username field, or "" when no layout has been built yet.
     */
    private String getUsername() {
        if (usernameEdit == null) {
            return "";
        } else {
            return usernameEdit.getText().toString().trim();
        }
    }

    /**
     * Safe to call when no dialog is open; it also clears the field so showLoading can tell.
     */
    private void dismissLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Looks up views after setContentView, restores saved username and password, sets listeners
     * and visibility from AppConstants flags, and either opens registration or sets up the
     * language spinner.
     */
    private void initViews() {
        containerView = (LinearLayout) findViewById(R.id.lout_container_view);

        // The checkbox text turns black when checked and gray when not.
        savePasswordCheckBox = (CheckBox) findViewById(R.id.checkBox_SavePassword);
        savePasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {
                if (isChecked) {
                    savePasswordCheckBox.setTextColor(Color.BLACK);
                } else {
                    savePasswordCheckBox.setTextColor(Color.GRAY);
                }
            }
        });

        usernameEdit = (EditText) findViewById(R.id.txt_UserName);
        userNameLabel = (TextView) findViewById(R.id.tv_UserName);
        // A saved username equal to the text "null", or an empty one, blanks the field; any other
        // saved username leaves the field as inflated.
        if (!(Common.getPreferenceUtil(this)
                .getString(SdkConfig.USERNAME_PARAM_KEY)).isEmpty()) {
            if (Common.getPreferenceUtil(this)
                    .getString(SdkConfig.USERNAME_PARAM_KEY).equals("null")) {
                usernameEdit.setText("");
            }
        } else {
            usernameEdit.setText("");
        }


        passwordEdit = (EditText) findViewById(R.id.txt_Login_Password);
        // Focusing the password field wipes it and the saved hash, so a newly typed password is
        // hashed instead of the old hash being sent.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean passwordhasFocus) {
                if (passwordhasFocus == true) {
                    passwordEdit.setText("");
                    Common.getPreferenceUtil(RegisterNew.this).remove(SdkConfig.PASSWORD_PARAM_KEY);
                }
            }
        });
        Log.e("mytag", "pass:" + !TextUtils.isEmpty(Common.getPreferenceUtil(this)
                .getString(SdkConfig.PASSWORD_PARAM_KEY)));
        Log.e("mytag", "login_pass:" + !TextUtils.isEmpty(Common.getPreferenceUtil(this)
                .getString(SdkConfig.LOGIN_PASSWORD_PARAM_KEY)));
        // A saved hash fills the field from the stored pair and checks the box; none, or the text
        // "null", leaves it empty and unchecked.
        if (!(Common.getPreferenceUtil(this)
                .getString(SdkConfig.PASSWORD_PARAM_KEY)).isEmpty()
                && !(Common.getPreferenceUtil(this)
                .getString(SdkConfig.PASSWORD_PARAM_KEY)).equals("")) {
            if (Common.getPreferenceUtil(this).getString(SdkConfig.PASSWORD_PARAM_KEY)
                    .equals("null")) {
                passwordEdit.setText("");
                savePasswordCheckBox.setChecked(false);
            } else {
                // decryptAndSplit gives the stored pair; element 1 is shown as the password, and a
                // null result leaves the field empty.
                String[] saved = AppConstants.decryptAndSplit(Common.getPreferenceUtil(this)
                        .getString(SdkConfig.LOGIN_PASSWORD_PARAM_KEY));
                passwordEdit.setText(saved == null ? "" : saved[1]);
                savePasswordCheckBox.setChecked(true);
            }
        } else {
            passwordEdit.setText("");
            savePasswordCheckBox.setChecked(false);
        }


        try {
            // Static app version shown below; a lookup failure leaves the earlier value.
            AppConstants.appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            Common.showLog("Version Code: " + AppConstants.appVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView tvSdkVersion = (TextView) findViewById(R.id.tv_SdkVersion);
        TextView tvGameVersion = (TextView) findViewById(R.id.tv_GameVersion);
        // Version labels are the localized title followed by the version string.
        tvSdkVersion.setText(getResources().getString(R.string.sdk_sdk_version_title) + SdkConfig.SDK_VERSION);
        tvGameVersion.setText(getResources().getString(R.string.sdk_game_version_title) + AppConstants.appVersionName);


        forgetPasswordView = (TextView) findViewById(R.id.tvForgetPassword);
        forgetPasswordView.setOnClickListener(this);


        ImageView imgPassword = (ImageView) findViewById(R.id.img_Password);
        imgPassword.setOnClickListener(this);

        loginButton = (Button) findViewById(R.id.btn_Login);
        loginButton.setOnClickListener(this);

        registerContinueButton = (Button) findViewById(R.id.btn_Register_Continue);
        registerContinueButton.setOnClickListener(this);

        registerFastButton = (Button) findViewById(R.id.btn_RegisterFast);
        registerFastButton.setOnClickListener(this);
        // facebook
        facebookButton = (Button) findViewById(R.id.btn_LoginFacebook);
        facebookButton.setOnClickListener(this);
        // The Facebook and Google buttons show only when their flag is 1.
        if (AppConstants.showFacebookButton == 1) {
            facebookButton.setVisibility(View.VISIBLE);
        } else {
            facebookButton.setVisibility(View.GONE);
        }
        // google
        googleButton = (Button) findViewById(R.id.btn_LoginGoogle);
        googleButton.setOnClickListener(this);

        if (AppConstants.showGoogleButton == 1) {
            googleButton.setVisibility(View.VISIBLE);
        } else {
            googleButton.setVisibility(View.GONE);
        }

        registerErrorView = (TextView) findViewById(R.id.tv_Register_ErrorMsg);
        errorMessageView = (TextView) findViewById(R.id.tv_ErrorMsg);

        // The register screen opens at once a single time; resetting the flag to 0 makes later
        // layout builds skip it.
        if (AppConstants.openRegisterFirst == 1) {
            startActivityForResult(new Intent(RegisterNew.this, Register.class),
                    REQUEST_CODE_REGISTER);
            // In that path the language spinner is not set up.
            AppConstants.openRegisterFirst = 0;

        } else {
            // Also assigns orTextView, which updateLabels uses.
            initLanguageSpinner();
        }

    }

    /**
     * Ends a login: parses the session info, logs analytics, copies fields into
     * SDKManager.userModel, pushes content for the account, and finishes with RESULT_OK.
     */
    private void onLoginComplete(String info) {
        Common.showLog("initCallBack");

        JSONObject json;
        try {
            // On invalid JSON the method returns without setting a result or finishing, so the
            // screen stays open.
            json = new JSONObject(info);
            Bundle params = new Bundle();
            params.putString("accountId", json.optString("accountId"));
            params.putString("accountName", json.optString("accountName"));
            params.putString("email", json.optString("email"));
            // One Firebase event with account id, name and email, then two more tracking events
            // keyed by account id.
            firebaseAnalytics.logEvent("LOGIN_ANDROID", params);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_login", json.optString("accountId"));
            SDKManager.hitActivityAppsFlyer(this, "af_login", eventValue);

            Map<String, Object> eventValue2 = new HashMap<String, Object>();
            eventValue2.put("gmo_login", json.optString("accountId"));
            SDKManager.hitActivityAppsFlyer(this, "gmo_login", eventValue2);

            // optString and optInt put "" or 0 in the model for missing keys.
            SDKManager.userModel.setAccessToken(json.optString("accessToken"));
            SDKManager.userModel.setBillingAccessToken(json.optString("billingAccessToken"));
            SDKManager.userModel.setExpiration(json.optString("expiration"));
            SDKManager.userModel.setAccountId(json.optString("accountId"));
            SDKManager.userModel.setAccountName(json.optString("accountName"));
            SDKManager.userModel.setEmail(json.optString("email"));
            SDKManager.userModel.setMobile(json.optString("mobile"));
            SDKManager.userModel.setUserStatus(json.optInt("userStatus"));
            SDKManager.userModel.setAvatarUrl(json.optString("avatarUrl"));
            SDKManager.userModel.setGameVersion(json.optString("gameVersion"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // A failure in pushContent is only logged, so it cannot stop the login from finishing.
        try {
            SDKManager.pushContent(json.optString("accountName"), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closes the screen with RESULT_OK and no extras.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * On success exchanges the account's server auth code for an OAuth token; on failure closes
     * the loading dialog and shows a failure banner.
     */
    private void handleGoogleSignIn(GoogleSignInResult result) {
        if (result.isSuccess()) {
            Common.showLog("Google:isSuccess:" + result.isSuccess());

            // A success with no account shows a failure banner and leaves the loading dialog open.
            if (result.getSignInAccount() == null) {
                Crouton.makeText(RegisterNew.this, getString(R.string.sdk_popup_login_fail),
                        Style.ALERT).show();
                return;
            }
            // The auth code goes to Google's token endpoint; the login continues in that call's
            // callback.
            exchangeGoogleAuthCode(result.getSignInAccount().getServerAuthCode());
        } else {
            dismissLoading();
            Common.showLog("Login failed:handleSignInResult:" + result.getStatus());
            Crouton.makeText(RegisterNew.this, getString(R.string.sdk_popup_login_fail),
                    Style.ALERT).show();
        }

    }

    /**
     * Returns the context set in onCreate, or null before it.
     */
    protected Context getActivityContext() {
        return appContext;
    }

    /**
     * Builds the server login query for a social account and sends it as a Facebook or Google
     * login action, so the reply reaches the matching branch in the callbacks.
     */
    private void loginSocial(String accessToken, String username, String oauthSystemId, String autoAuthen, String secureType, String secureCode) {
        // The token is masked in the log: "***" if present, empty otherwise.
        Common.showLog("Token:" + (TextUtils.isEmpty(accessToken) ? "" : "***") + "-----username:" + username
                + "------oauthSystem:" + oauthSystemId + "----------autoAuthen:"
                + autoAuthen +
                "-------secureType:" + secureType + "---------secureCode:" + secureCode);

        // For example "Android 11" if OPERATING_SYSTEM is "Android" and osVersion is "11".
        String operatingSystem = SdkConfig.OPERATING_SYSTEM + " " + Device.osVersion;

        String eventLabel = "";
        // Id "3" is labelled "fb"; any other id is labelled "google".
        if (oauthSystemId.equals("3")) {
            eventLabel = "fb";
        } else {
            eventLabel = "google";
        }

        // Parameters become the query string of "/sdk/login" through QueryBuilder; secure_type and
        // secure_code are null except on an OTP replay.
        Map<String, Object> mParam = new HashMap<String, Object>();
        mParam.put("client_id", SdkConfig.CLIENT_ID);
        mParam.put("client_secret", SdkConfig.CLIENT_SECRET);
        mParam.put("grant_type", "password");
        mParam.put("service_id", "100000");
        mParam.put("auto_authen", autoAuthen);
        mParam.put("authen_social", "1");
        mParam.put("manufacture", Device.manufacturer);
        mParam.put("model_name", Device.modelName);
        mParam.put("operating_system", operatingSystem);
        mParam.put("operating_system_version", Device.osVersion);
        mParam.put("campaign", "");
        mParam.put("medium", "");
        mParam.put("source", "");
        mParam.put("agency", null);
        mParam.put("device_type", SdkConfig.DEVICE_TYPE);
        mParam.put("device_token", SdkConfig.DEVICE_TOKEN);
        mParam.put("hit_type", "event");
        mParam.put("event_category", "authen");
        mParam.put("event_action", "Login");
        mParam.put("event_label", eventLabel);

        mParam.put("access_token", accessToken);
        mParam.put("username", username);
        mParam.put("oauth_system_id", oauthSystemId);
        mParam.put("client_ip", SdkConfig.CLIENT_IP);
        mParam.put("gatracking_id", SdkConfig.GA_TRACKING_ID);
        mParam.put("gaclient_id", SdkConfig.GA_CLIENT_ID);
        mParam.put("secure_type", secureType);
        mParam.put("secure_code", secureCode);
        mParam.put("game_version", SdkConfig.GAME_VERSION);
        mParam.put("ads_id", SdkConfig.ADS_ID);
        mParam.put("email", SDKManager.userModel.getEmail());
        mParam.put("sdk_version", SdkConfig.SDK_VERSION);
        mParam.put("utm", Common.getPreferenceUtil(this).getString("url_install"));
        mParam.put("bundle_id", getPackageName());
        mParam.put("direct", String.valueOf(AppConstants.directDownload));

        // Only ids "3" and "2" send a request; any other id builds the map and sends nothing.
        if (oauthSystemId.equals("3")) {
            requestSender.sendRequest(ActionType.TYPE_ACTION_LOGIN_FB,
                    "/sdk/login" + QueryBuilder.build(mParam));
        } else if (oauthSystemId.equals("2")) {
            requestSender.sendRequest(ActionType.TYPE_ACTION_LOGIN_GOOGLE,
                    "/sdk/login" + QueryBuilder.build(mParam));

        }
    }

    /**
     * A social login with no OTP fields.
     */
    private void loginWithSocialToken(String accessToken, String username, String oauthSystemId, String autoAuthen) {
        loginSocial(accessToken, username, oauthSystemId, autoAuthen, null, null);
    }

    /**
     * Returns the trimmed password field, or "" when no layout has been built yet.
     */
    private String getPassword() {
        if (passwordEdit == null) {
            return "";
        } else {
            return passwordEdit.getText().toString().trim();
        }
    }

    /**
     * Builds and sends the username and password login to "/sdk/login", answered as
     * TYPE_ACTION_LOGIN.
     */
    private void loginVtc(String username, String password, String secure_type, String secure_code) {
        Common.showLog("1111111111111111111111111111: " + !TextUtils.isEmpty(Common.getPreferenceUtil(
                this).getString(SdkConfig.PASSWORD_PARAM_KEY)));
        // The password sent is a hash: the saved hash takes priority; otherwise md5Hex of the
        // given password, or "" if it is empty or the text "null".
        String pass = "";
        // Both checks test the same condition, a non-empty saved hash.
        if (!(Common.getPreferenceUtil(this)
                .getString(SdkConfig.PASSWORD_PARAM_KEY)).isEmpty()
                && !(Common.getPreferenceUtil(this)
                .getString(SdkConfig.PASSWORD_PARAM_KEY)).equals("")) {
            pass = Common.getPreferenceUtil(this).getString(SdkConfig.PASSWORD_PARAM_KEY);
        } else if (!password.equals("") && !password.equals("null")) {
            // For example typing "abc" with no saved hash sends md5Hex("abc").
            pass = Md5Util.md5Hex(password);
        }
        String operatingSystem = SdkConfig.OPERATING_SYSTEM + " " + Device.osVersion;

        Map<String, Object> mParam = new HashMap<String, Object>();
        mParam.put("username", username);
        mParam.put("password", pass);
        mParam.put("client_id", SdkConfig.CLIENT_ID);
        mParam.put("client_secret", SdkConfig.CLIENT_SECRET);
        mParam.put("grant_type", "password");
        mParam.put("service_id", "100000");
        mParam.put("authen_type", "0");
        mParam.put("model_name", Device.modelName);
        mParam.put("manufacture", Device.manufacturer);
        mParam.put("operating_system", operatingSystem);
        mParam.put("operating_system_version", Device.osVersion);
        mParam.put("campaign", "");
        mParam.put("medium", "");
        mParam.put("source", "");
        mParam.put("agency", null);
        mParam.put("device_type", SdkConfig.DEVICE_TYPE);
        mParam.put("device_token", SdkConfig.DEVICE_TOKEN);
        mParam.put("hit_type", "event");
        mParam.put("event_category", "authen");
        mParam.put("event_action", "Login");
        mParam.put("event_label", "vtc");

        mParam.put("oauth_system_id", "3");
        mParam.put("client_ip", SdkConfig.CLIENT_IP);
        mParam.put("gatracking_id", SdkConfig.GA_TRACKING_ID);
        mParam.put("gaclient_id", SdkConfig.GA_CLIENT_ID);
        mParam.put("secure_type", secure_type);
        mParam.put("secure_code", secure_code);
        mParam.put("game_version", SdkConfig.GAME_VERSION);
        mParam.put("ads_id", SdkConfig.ADS_ID);
        mParam.put("email", SDKManager.userModel.getEmail());
        mParam.put("sdk_version", SdkConfig.SDK_VERSION);
        mParam.put("utm", Common.getPreferenceUtil(this).getString("url_install"));
        mParam.put("bundle_id", getPackageName());
        mParam.put("direct", String.valueOf(AppConstants.directDownload));

        // A first_login flag is added only when the stored first-login username equals the one
        // logging in.
        if (!TextUtils.isEmpty(Common.getPreferenceUtil(this).getString(SdkConfig.FIRST_LOGIN_KEY))) {
            if (Common.getPreferenceUtil(this).getString(
                    SdkConfig.FIRST_LOGIN_KEY).equals(username)) {
                mParam.put("first_login", "1");
                Common.showLog("first_login");
                firstLoginFlag = 1;
            }
        }
        Common.showLog("Login VTC:" + mParam.keySet());
        // Only parameter names are logged, not values.
        requestSender.sendRequest(ActionType.TYPE_ACTION_LOGIN, "/sdk/login" + QueryBuilder.build(mParam));
    }

    /**
     * Asks the user for a username for a social account the server cannot log in with as is
     * ("-500" or "-501").
     */
    private void showInputDialog(String social_type, String accessToken) {
        InputDialog inputDialog = new InputDialog(this, social_type, accessToken);
        inputDialog.setListener(new InputDialog.InputListener() {
            @Override
            public void onInputConfirmed(String username, String social_type,
                                         String accesToken) {
                // The typed username is sent with auto-authen "0" along with the same token and
                // social type.
                loginWithSocialToken(accesToken, username, social_type, "0");
                Common.showLog("Click Ok");
                // Marks the next social success as a fresh registration for the one-time event.
                newlyRegistered = true;
            }
        });
        inputDialog.show();
    }

    /**
     * Trades the Google server auth code for an OAuth access token at Google's token endpoint,
     * then logs in with that token as social type "2".
     */
    private void exchangeGoogleAuthCode(String authCode) {
        // A new OkHttpClient per call; the request runs on OkHttp's worker thread, not the UI
        // thread.
        OkHttpClient client = new OkHttpClient();

        Common.showLog("Authen Code received");

        // Form-encoded authorization_code grant with the configured Google client id and secret.
        RequestBody body = new FormEncodingBuilder()
                .add("grant_type", "authorization_code")
                .add("client_id", SdkConfig.GOOGLE_CLIENT_ID)
                .add("client_secret", SdkConfig.GOOGLE_CLIENT_SECRET)
                .add("redirect_uri", "")
                .add("code", authCode)
                .build();

        Request request = new Request.Builder()
                .url("https://www.googleapis.com/oauth2/v4/token")
                .post(body)
                .build();

        // Callbacks run off the UI thread, so banners and the social login go through
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Common.showLog("LOG" + e.toString());
                // Network failure closes the loading dialog and shows a failure banner.
                dismissLoading();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Crouton.makeText(RegisterNew.this, getString(R.string.sdk_popup_login_fail),
                                Style.ALERT).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A body that is not JSON is caught and only logged.
                try {
                    dismissLoading();

                    // The response body can be read only once, so it is parsed in this single
                    // call.
                    JSONObject body = new JSONObject(response.body().string());
                    Common.showLog("Response:-----" + body.names());
                    Common.showLog("Access Token:-----"
                            + (TextUtils.isEmpty(body.optString("access_token")) ? "" : "***"));

                    // A reply without access_token gives "", which is still sent as the token.
                    final String accessToken = body.optString("access_token");

                    // Shared state is set and the next request sent on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RegisterNew.this.accessToken = accessToken;
                            socialType = "2"; //Google
                            // Auto-authen "1" with an empty username, as for Facebook.
                            loginWithSocialToken(accessToken, "", "2", "1");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Builds the JSON body for phone registration and sends it as TYPE_ACTION_REGISTER_V2; step 1
     * carries the captcha token, step 2 adds the OTP and the "sign" value from step 1.
     */
    private void registerByMobile(String captchaToken, String otpCode, int step, String extend) {
        // A JSONException only logs and sends nothing, leaving registerStep unchanged.
        try {
            JSONObject jsonBody = new JSONObject();
            JSONObject trackingModel = new JSONObject();

            trackingModel.put("gatracking_id", SdkConfig.GA_TRACKING_ID);
            trackingModel.put("gaClientId", SdkConfig.GA_CLIENT_ID);
            trackingModel.put("hitType", "event");
            trackingModel.put("category", "authen");
            trackingModel.put("action", "Register");
            trackingModel.put("label", "vtc");


            jsonBody.put("manufacture", Device.manufacturer);
            jsonBody.put("modelName", Device.modelName);
            jsonBody.put("operatingSystem", SdkConfig.OPERATING_SYSTEM + " " + Device.osVersion);
            jsonBody.put("operatingSystemVersion", Device.osVersion);
            jsonBody.put("utm", Common.getPreferenceUtil(this).getString("url_install"));

            jsonBody.put("campaign", "");
            jsonBody.put("medium", "");
            jsonBody.put("source", "");
            jsonBody.put("agency", null);
            jsonBody.put("clientId", SdkConfig.CLIENT_ID);

            jsonBody.put("accountName", getUsername());
            jsonBody.put("deviceType", 4);
            jsonBody.put("deviceToken", SdkConfig.DEVICE_TOKEN);

            jsonBody.put("password", "");
            jsonBody.put("email", null);
            jsonBody.put("trackingModel", trackingModel);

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

            // The key is spelled "capchaToken" as the server field name, and step 1 may send it
            // empty when no site key is set.
            jsonBody.put("capchaToken", captchaToken);
            jsonBody.put("deviceDetail", AppConstants.buildFingerprint());
            jsonBody.put("otp", otpCode);
            // The server reads step to tell the number submission (1) from the OTP check (2);
            // onPostExecuteSuccess uses registerStep to pick the next screen.
            jsonBody.put("step", step);
            // Empty in step 1; in step 2 it is the extend value from step 1.
            jsonBody.put("sign", extend);
            // The reply comes back through onPostExecuteSuccess or onPostExecuteError with this
            // action type.
            requestSender.sendJsonRequest(ActionType.TYPE_ACTION_REGISTER_V2,
                    jsonBody, "/sdk/user/registerVtcByMobile");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
