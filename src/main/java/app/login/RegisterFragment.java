/*
 * Runs the account sign-up screen inside a login pager. It reads and checks the username and two
 * password fields, optionally gets a SafetyNet reCAPTCHA token, and posts a registration request
 * through RequestSender. When registration succeeds it logs in straight away with the same
 * credentials. RequestSender answers through the ActionCallback methods, which branch on
 * ActionType: a registration success calls submitLogin, and a login success stores tokens in
 * preferences, fills SDKManager.userModel and finishes the host activity with RESULT_OK. The
 * Facebook and Google buttons skip this path and pass a social access token to a sibling
 * LoginFragment through finishWithResult. The username and password fields are captured by
 * validation and reused by every later request, so validation has to run first.
 */
package app.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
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
import com.dorbetor.intecom.vtc.login.ActiveOtp;
import com.dorbetor.intecom.vtc.login.password.RegisterPassword;
import com.dorbetor.intecom.vtc.service.RegistrationService;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.vtclogin.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import callbacks.ActionCallback;
import app.integrity.SdkConfig;
import model.types.ActionType;
import network.QueryBuilder;
import network.RequestSender;
import app.core.AppConstants;
import app.core.LanguageManager;
import app.core.Md5Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for every button and as the RequestSender callback, so all
 * server replies for this screen come back into onPostExecuteSuccess and onPostExecuteError.
 */
public class RegisterFragment extends Fragment implements View.OnClickListener, ActionCallback {

    private View mRootView;

    private EditText txtUserName, txtPassword, txtConfirmPassword;
    private Button btnLoginFacebook, btnLoginGoogle;

    private TextView tvTerms, tvPolicy;
    private Button btnRegister;
    private CheckBox checkBoxRegister;
    private TextView tvLogin, tvHoacDangKy;
    private TextView tvDangNhap, txtMessageError;

    private RequestSender requestSender;

    private LinearLayout containerLayout;
    private int appWidth;
    private int appHeight;

    private CallbackManager callbackManager;
    private ProgressDialog progressDialog;

    private Context mContext;
    /**
     * Filled only by validation, and read later by submitRegistration, submitLogin, the
     * login-success branch and the screens started from the REGISTER_V2 branch.
     */
    private String username = "";
    private String password = "";
    private String confirm_password = "";

    /**
     * Each flag tracks whether its field currently masks input; onClick flips the flag and the
     * transformation method together.
     */
    private boolean passwordHidden = true;
    private boolean confirmPasswordHidden = true;

    private String accesToken = "";
    /**
     * Set to "0" after a password login; the social flows pass their own local code instead of
     * this field.
     */
    private String socialType = "";
    private GoogleApiClient mGoogleApiClient = null;

    /**
     * Kept after a successful reCAPTCHA check so the OTP screen can be given the same token.
     */
    private String captchaToken = "";
    /**
     * Chooses the screen opened after a REGISTER_V2 success: 1 opens the OTP screen and 2 opens
     * the password screen. It is reset to 1 on a cancelled activity result and on any REGISTER_V2
     * error.
     */
    private int step = 1;
    private String extend = "";

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Creates the fragment with an empty argument bundle; it reads no arguments.
     */
    public static RegisterFragment newInstance() {
        Bundle args = new Bundle();
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs the checks in order and stops at the first failure, showing a Crouton alert and
     * returning false. A password of 5 or 19 characters is rejected, and 6 to 18 is accepted,
     * counted after trimming. It returns true once the captcha flow has started, so true does not
     * mean the account was created; onClick ignores the value.
     */
    private boolean validation() {
        username = txtUserName.getText().toString().trim();
        password = txtPassword.getText().toString().trim();
        confirm_password = txtConfirmPassword.getText().toString().trim();

        // Clears any earlier error text before the new checks run.
        txtMessageError.setText("");

        if (username.length() == 0) {
            Crouton.makeText(getActivity(), getString(R.string.sdk_popup_register_empty_account), Style.ALERT).show();
            return false;
        }

        if (password.length() == 0) {
            Crouton.makeText(getActivity(), getString(R.string.sdk_popup_register_empty_pass), Style.ALERT).show();
            return false;
        }

        // Because of the trim, a password of only spaces has already failed the empty check above.
        if (password.length() < 6 || password.length() > 18) {
            Crouton.makeText(getActivity(), "Mật khẩu của bạn phải dài từ 6 đến 18 ký tự", Style.ALERT).show();
            return false;
        }

        if (confirm_password.length() == 0) {
            Crouton.makeText(getActivity(), getString(R.string.sdk_popup_register_empty_repass), Style.ALERT).show();
            return false;
        }

        // Exact, case-sensitive comparison of the trimmed strings.
        if (!password.equals(confirm_password)) {
            Crouton.makeText(getActivity(), getString(R.string.sdk_popup_register_error_repass), Style.ALERT).show();
            return false;
        }

        requestCaptchaThenRegister();
        return true;
    }

    /**
     * Creates a new CallbackManager on every tap and asks for login with no read permissions. The
     * result comes back asynchronously through onActivityResult, which forwards RESULT_OK results
     * to this manager, so registering the callback after starting the login still catches it.
     */
    private void loginWithFacebook() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logInWithReadPermissions(this, Collections.emptyList());
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        String userId = loginResult.getAccessToken().getUserId();
                        String token = loginResult.getAccessToken().getToken();
                        // The social type "3" and authenLogin "1" are codes read by LoginFragment
                        // when finishWithResult hands it the token.
                        String socialType = "3";
                        String authenLogin = "1";
                        finishWithResult(token, socialType, authenLogin);
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(getActivity(), "Login attempt canceled.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Toast.makeText(getActivity(), "TEST" + exception.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Asks Google for an ID token and a server auth code under the same client id. The auth code
     * is later traded for an access token in exchangeGoogleAuthCode. Request code 100 must match
     * the Google branch in onActivityResult, and the progress dialog shown here is dismissed by
     * that result handling.
     */
    private void loginWithGoogle() {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestId()
                .requestIdToken(SdkConfig.GOOGLE_CLIENT_ID)
                .requestServerAuthCode(SdkConfig.GOOGLE_CLIENT_ID, false)
                .build();
        Common.showLog("VTCString.GOOGLE_CLIENT_ID:" + SdkConfig.GOOGLE_CLIENT_ID);
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .addApi(Plus.API)
                .addScope(new Scope("profile"))
                .build();

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, 100);
        showProgress();
        mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    /**
     * Checks the username again as a guard. With no reCAPTCHA site key configured, it submits
     * straight away with an empty token. Otherwise it waits for SafetyNet, and only a non-empty
     * token leads to submitRegistration. Both listeners are bound to the activity, so they are
     * dropped when the activity stops.
     */
    private void requestCaptchaThenRegister() {
        if (TextUtils.isEmpty(txtUserName.getText().toString().trim())) {
            Crouton.makeText(getActivity(), getString(R.string.sdk_login_error_username), Style.ALERT).show();
            return;
        }

        Common.showLog("validateCaptcha : " + AppConstants.recaptchaSiteKey);

        if (AppConstants.recaptchaSiteKey.isEmpty()) {
            captchaToken = "";
            submitRegistration(captchaToken, "", step, "");
        } else {
            SafetyNet.getClient(getActivity()).verifyWithRecaptcha(AppConstants.recaptchaSiteKey)
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                        @Override
                        public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                            Common.showLog("onSuccess: " + response);
                            // An empty token shows a retry alert and sends no request.
                            if (!response.getTokenResult().isEmpty()) {
                                captchaToken = response.getTokenResult();
                                submitRegistration(captchaToken, "", step, "");
                            } else {
                                Common.showLog("Token empty");
                                LanguageManager.showAlert(getActivity(), "Không lấy được dữ liệu captcha. Vui lòng thử lại");
                            }
                        }
                    })
                    .addOnFailureListener(getActivity(), new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Common.showLog(e.getMessage().toString());
                            LanguageManager.showAlert(getActivity(), "Không lấy được dữ liệu captcha. Vui lòng thử lại");
                            // ApiException carries a status code that is logged in readable form;
                            // other exception types only log their message.
                            if (e instanceof ApiException) {
                                // An error occurred when communicating with the
                                // reCAPTCHA service; the status code tells which.
                                ApiException apiException = (ApiException) e;
                                int statusCode = apiException.getStatusCode();
                                Common.showLog("Error message: " +
                                        CommonStatusCodes.getStatusCodeString(statusCode));
                            } else {
                                // A different, unknown type of error occurred.
                                Common.showLog("Unknown type of error: " + e.getMessage());
                            }
                        }
                    });
        }
    }

    //region -----------------  Override
    @Nullable
    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Runs after onCreateView, so mRootView exists here. It stores the activity context, resolves
     * the container, records the width and height reported by Common.getOrientation, and then
     * wires up the views.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        containerLayout = (LinearLayout) mRootView.findViewById(R.id.lout_Container);
        Map<String, Integer> appEntity = Common.getOrientation(getActivity(), containerLayout);
        // Both keys must be present in the returned map; a missing key would unbox null and throw.
        appWidth = appEntity.get("width");
        appHeight = appEntity.get("height");
        initViews();
    }

    /**
     * Three independent checks run one after another, not as alternatives. RESULT_OK with code 102
     * shows the container, and any other RESULT_OK is forwarded to the Facebook CallbackManager if
     * one exists. Code 100 is then parsed as a Google sign-in, while any other cancelled result
     * resets step to 1. Finally, RESULT_OK with code 10, the OTP screen, is treated as a completed
     * login.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Common.showLog("requestCodeRegister: " + requestCode + "----resultCodeRegister: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 102) {
            containerLayout.setVisibility(View.VISIBLE);
        } else {
            if (resultCode == Activity.RESULT_OK) {
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

        if (requestCode == 100) {
            Common.showLog("onActivityResult: requestCode:" + String.valueOf(100));
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A null result means nothing could be parsed; the progress dialog is closed and
            // nothing else happens.
            if (result == null) {
                dismissProgress();
                return;
            }
            handleGoogleSignInResult(result);
        } else {
            if (resultCode == Activity.RESULT_CANCELED) {
                step = 1;
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            // The OTP screen must return the login JSON under "jsonUser"; it is handled exactly
            // like a direct login reply.
            handleLoginResponse(data.getStringExtra("jsonUser"));
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Page 0 of the host activity's pager is the login page.
        if (id == R.id.tv_login) {
            ((ViewPager) getActivity().findViewById(R.id.viewpager)).setCurrentItem(0);
        } else if (id == R.id.btn_Register) {
            // All of validation, the captcha check and the request start from here; the register
            // button is enabled only while the checkbox is ticked.
            validation();
        } else if (id == R.id.img_Password) {
            if (passwordHidden) {
                // A null transformation method shows the text in plain form.
                txtPassword.setTransformationMethod(null);
                passwordHidden = false;
            } else {
                txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordHidden = true;
            }
        } else if (id == R.id.img_Confirm_Password) {
            if (confirmPasswordHidden) {
                txtConfirmPassword.setTransformationMethod(null);
                confirmPasswordHidden = false;
            } else {
                txtConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                confirmPasswordHidden = true;
            }
        } else if (id == R.id.btn_Login_Facebook) {
            // The Facebook flow starts only when an app id is configured; otherwise the tap does
            // nothing.
            if (SdkConfig.FACEBOOK_APP_ID != null && !SdkConfig.FACEBOOK_APP_ID.isEmpty()) {
                loginWithFacebook();
            }
        } else if (id == R.id.btn_Login_Google) {
            if (SdkConfig.GOOGLE_CLIENT_ID != null && !SdkConfig.GOOGLE_CLIENT_ID.isEmpty()) {
                loginWithGoogle();
            }
        } else if (id == R.id.tvTerms) {
            // Shows the terms page in a PolicyFragment dialog owned by this fragment's child
            // manager.
            PolicyFragment fragment = PolicyFragment.newInstance("https://portal.example/tin-tuc/dieu-khoan-su-dung-tai-khoan-21");
            fragment.show(getChildFragmentManager(), null);
        } else if (id == R.id.tvPolicy) {
            PolicyFragment fragment = PolicyFragment.newInstance("https://portal.example/tin-tuc/chinh-sach-bao-mat-thong-tin-nguoi-dung-24697");
            fragment.show(getChildFragmentManager(), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.sdk_ui_register, container, false);
        return mRootView;
    }

    /**
     * For REGISTER_V2 errors, step returns to 1, and only error code "-46" shows a message (the
     * phone number already exists string); other codes show nothing. Errors for any other action
     * show the server message as given.
     */
    @Override
    public void onPostExecuteError(ActionType actionType, String errorCode, String message, String info, String response) {
        if (actionType == ActionType.TYPE_ACTION_REGISTER_V2) {
            step = 1;
            if (errorCode.equals("-46")) {
                Crouton.makeText(getActivity(), getResources().getString(R.string.sdk_so_dien_thoai_da_ton_tai), Style.ALERT).show();
            }
        } else {
            Crouton.makeText(getActivity(), message, Style.ALERT).show();
        }

    }

    @Override
    public void onPostExecuteSuccess(ActionType actionType, String info, String response) {
        // A registration success logs analytics, records the new account name as the first-login
        // marker, and then logs in with the typed username and password.
        if (actionType == ActionType.TYPE_ACTION_REGISTER) {
            try {
                Map<String, Object> payload = new HashMap<>();
                payload.put("af_complete_registration", 1);
                SDKManager.hitActivityAppsFlyer(getActivity(), "af_complete_registration", payload);
                // If info is not valid JSON, the JSONException skips everything after this point,
                // including the automatic login; the tracking hit above has already been sent.
                JSONObject object = new JSONObject(info);
                Common.showLog("Register Response:-----" + object.toString());
                Bundle params = new Bundle();
                params.putString("accountName", object.optString("accountName"));
                mFirebaseAnalytics.logEvent("REGISTER_ANDROID", params);
                SDKManager.AnalyticsRegisterEvent(getActivity(), "vtc", SdkConfig.INSTALL_URL);
                // submitLogin compares this stored name with the login username to decide whether
                // to send first_login=1.
                Common.getPreferenceUtil(getActivity()).putString(SdkConfig.FIRST_LOGIN_KEY, object.optString("accountName"));
                Intent intent = new Intent();
                intent.putExtra("description", object.optString("description"));
                intent.putExtra("accountName", object.optString("accountName"));
                intent.putExtra("password", password);
                // Logs in with the typed username and the captured password, not the accountName
                // from the reply; its reply comes back through the TYPE_ACTION_LOGIN branch.
                submitLogin(username, password, null, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (actionType == ActionType.TYPE_ACTION_LOGIN) {
            try {
                JSONObject object = new JSONObject(info);
                SDKManager.AnalyticsLoginEvent("vtc", SdkConfig.INSTALL_URL);
                Common.showLog("Login Response received");
                // This local variable hides the field of the same name, so the field is not
                // updated here.
                String accesToken = object.optString(SdkConfig.ACCESS_TOKEN_KEY);
                String accountName = object.optString(SdkConfig.ACCOUNT_NAME_KEY);
                Common.getPreferenceUtil(getActivity()).putString(SdkConfig.ACCESS_TOKEN_PARAM_KEY, accesToken);
                Common.getPreferenceUtil(getActivity()).putString(SdkConfig.USERNAME_PARAM_KEY, accountName);
                // Saves both an encrypted form built from account name and password, and an MD5
                // hex of the password, along with authen type "0".
                Common.getPreferenceUtil(getActivity()).putString(SdkConfig.PASSWORD_ENCRYPT_PARAM_KEY, AppConstants.encryptSignedPayload(accountName, password));
                Common.getPreferenceUtil(getActivity()).putString(SdkConfig.PASSWORD_PARAM_KEY, Md5Util.md5Hex(password));
                Common.getPreferenceUtil(getActivity()).putString(SdkConfig.AUTHEN_TYPE_PARAM_KEY, "0");
                Common.getPreferenceUtil(getActivity()).putString(SdkConfig.ACCOUNT_ID_KEY, object.optString(SdkConfig.ACCOUNT_ID_KEY));
                AppConstants.serverGameVersion = object.optString(SdkConfig.GAME_VERSION_KEY);
                socialType = "0";
                // Passes the raw reply on, and that step finishes the host activity.
                handleLoginResponse(info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (actionType == ActionType.TYPE_ACTION_REGISTER_V2) {
            try {
                JSONObject object = new JSONObject(info);
                // A step 1 success opens the OTP screen with request code 10, whose RESULT_OK is
                // handled as a login in onActivityResult. A step 2 success opens the password
                // screen with code 11.
                if (step == 1) {
                    extend = object.optString("extend");
                    String accounts = object.optString("accountUsingMobile", "");
                    //Switch screen here
                    Intent intent = new Intent(getActivity(), ActiveOtp.class);
                    intent.putExtra("EXTEND", extend);
                    intent.putExtra("PASSWORD", password);
                    intent.putExtra("ACCOUNT_USING_NUMBER", accounts);
                    intent.putExtra("PHONE_ACTIVE", username);
                    intent.putExtra("CAPTCHA_TOKEN", captchaToken);
                    startActivityForResult(intent, 10);
                } else if (step == 2) {
                    //Switch screen here
                    Intent intent = new Intent(getActivity(), RegisterPassword.class);
                    intent.putExtra("PHONE_NUMBER", username);
                    intent.putExtra("EXTEND", object.optString("extend"));
                    startActivityForResult(intent, 11);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    //endregion

    private void initViews() {
        requestSender = new RequestSender(getActivity(), this);

        // The registration service is started whenever no device token is known; stopService is
        // called first only when the Play services check fails.
        if (SdkConfig.DEVICE_TOKEN.isEmpty()) {
            Intent intent = new Intent(getActivity(), RegistrationService.class);
            if (!Common.checkPlayServices(getActivity())) {
                getActivity().stopService(intent);
            }
            getActivity().startService(intent);
        }
        txtUserName = (EditText) mRootView.findViewById(R.id.txt_Register_UserName);
        txtPassword = (EditText) mRootView.findViewById(R.id.txt_Register_Password);
        txtConfirmPassword = (EditText) mRootView.findViewById(R.id.txt_Register_Confirm_Password);

        tvDangNhap = (TextView) mRootView.findViewById(R.id.tv_chua_co_tai_khoan);
        tvHoacDangKy = (TextView) mRootView.findViewById(R.id.tv_hoac);

        btnRegister = (Button) mRootView.findViewById(R.id.btn_Register);
        btnRegister.setOnClickListener(this);

        ImageView imgShowPassword = (ImageView) mRootView.findViewById(R.id.img_Password);
        imgShowPassword.setOnClickListener(this);

        ImageView imgShowConfirmPassword = (ImageView) mRootView.findViewById(R.id.img_Confirm_Password);
        imgShowConfirmPassword.setOnClickListener(this);

        tvLogin = (TextView) mRootView.findViewById(R.id.tv_login);
        tvLogin.setOnClickListener(this);

        txtMessageError = (TextView) mRootView.findViewById(R.id.txtMessageError);

        tvTerms = (TextView) mRootView.findViewById(R.id.tvTerms);
        tvPolicy = (TextView) mRootView.findViewById(R.id.tvPolicy);
        checkBoxRegister = (CheckBox) mRootView.findViewById(R.id.checkBoxRegister);

        tvTerms.setOnClickListener(this);
        tvPolicy.setOnClickListener(this);


        btnLoginFacebook = (Button) mRootView.findViewById(R.id.btn_Login_Facebook);
        btnLoginFacebook.setOnClickListener(this);

        // Each social button is shown only when its flag is exactly 1; any other value hides it.
        if (AppConstants.showFacebookButton == 1) {
            btnLoginFacebook.setVisibility(View.VISIBLE);
        } else {
            btnLoginFacebook.setVisibility(View.GONE);
        }

        btnLoginGoogle = (Button) mRootView.findViewById(R.id.btn_Login_Google);
        btnLoginGoogle.setOnClickListener(this);

        if (AppConstants.showGoogleButton == 1) {
            btnLoginGoogle.setVisibility(View.VISIBLE);
        } else {
            btnLoginGoogle.setVisibility(View.GONE);
        }

        // Keeps the register button enabled state equal to the checkbox; the starting state comes
        // from the layout until the box is first toggled.
        checkBoxRegister.setOnCheckedChangeListener((compoundButton, b) -> btnRegister.setEnabled(compoundButton.isChecked()));
    }

    /**
     * Returns early before onActivityCreated, when getContext is still null. Dismissing first
     * keeps at most one dialog open; the dialog is indeterminate.
     */
    private void showProgress() {
        if (getContext() == null) {
            return;
        }
        dismissProgress();
        progressDialog = ProgressDialog.show(getContext(),
                getContext().getResources().getString(R.string.sdk_dialog_message_title),
                getContext().getResources().getString(R.string.sdk_dialog_process_txt), true);

    }

    /**
     * Does not finish anything itself. It calls onActivityResult with request code 1 and
     * RESULT_FIRST_USER on every LoginFragment held by the parent manager, passing the token under
     * the key "accesToken" along with the social and authen codes.
     */
    private void finishWithResult(String token, String socialType, String authenLogin) {
        Intent data = new Intent();
        data.putExtra("accesToken", token);
        data.putExtra("socialType", socialType);
        data.putExtra("authenLogin", authenLogin);
        for (Fragment tab : getParentFragmentManager().getFragments()) {
            if (tab instanceof LoginFragment) {
                tab.onActivityResult(1, Activity.RESULT_FIRST_USER, data);
            }
        }
    }

    /**
     * On success the account's server auth code goes on to the token exchange, which closes the
     * progress dialog. On failure the dialog is closed here and a registration-failed alert is
     * shown.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        Common.showLog("handleSignInGoogleResult Register");
        if (result.isSuccess()) {
            Common.showLog("Google:isSuccess:" + result.isSuccess());
            GoogleSignInAccount account = result.getSignInAccount();
            if (account == null) {
                Crouton.makeText(getActivity(), getString(R.string.sdk_popup_login_fail), Style.ALERT).show();
                return;
            }
            String googleAuthCode = account.getServerAuthCode();
            exchangeGoogleAuthCode(googleAuthCode);
        } else {
            dismissProgress();
            Common.showLog("Register failed:" + "handleSignInResult:" + result.getStatus());
            Crouton.makeText(getActivity(), getString(R.string.sdk_popup_register_fail), Style.ALERT).show();
        }
    }

    /**
     * Setting the field to null makes repeat calls harmless, which showProgress and the network
     * callbacks rely on.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Posts an authorization_code grant to Google's OAuth 2 token endpoint with OkHttp. OkHttp
     * callbacks run on a background thread, so the UI work is moved onto the main thread with
     * runOnUiThread. A network failure only closes the dialog and logs the error.
     */
    private void exchangeGoogleAuthCode(String authCode) {
        OkHttpClient client = new OkHttpClient();
        String urlToken = "https://www.googleapis.com/oauth2/v4/token";
        Common.showLog("Authen Code received");
        RequestBody body = new FormEncodingBuilder()
                .add("grant_type", "authorization_code")
                .add("client_id", SdkConfig.GOOGLE_CLIENT_ID)
                .add("client_secret", SdkConfig.GOOGLE_CLIENT_SECRET)
                .add("redirect_uri", "")
                .add("code", authCode)
                .build();
        Request request = new Request.Builder().url(urlToken).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException e) {
                dismissProgress();
                Common.showLog("LOG" + e.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    dismissProgress();
                    // The response body can be read only once; a reply without access_token gives
                    // an empty string from optString.
                    JSONObject tokenResponse = new JSONObject(response.body().string());
                    final String accessToken = tokenResponse.optString("access_token");

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty token shows the failure alert; otherwise the token is
                            // passed on with social type "2" for Google.
                            if (accessToken.isEmpty()) {
                                Crouton.makeText(getActivity(), getString(R.string.sdk_popup_register_fail), Style.ALERT).show();
                                return;
                            }
                            String socialType = "2";
                            String authenLogin = "1";
                            finishWithResult(accessToken, socialType, authenLogin);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the JSON registration body from device data, SdkConfig values and the captured
     * username and password. It sends the request as TYPE_ACTION_REGISTER, so the reply is handled
     * in that success branch. The step parameter hides the field, and the callers in this class
     * pass the current field value with an empty OTP and sign.
     */
    private void submitRegistration(String token, String otp, int step, String sign) {
        try {
            JSONObject object = new JSONObject();
            JSONObject trackingModel = new JSONObject();
            trackingModel.put("gatracking_id", SdkConfig.GA_TRACKING_ID);
            trackingModel.put("gaClientId", SdkConfig.GA_CLIENT_ID);
            trackingModel.put("hitType", "event");
            trackingModel.put("category", "authen");
            trackingModel.put("action", "Register");
            trackingModel.put("label", "vtc");
            object.put("manufacture", Device.manufacturer);
            object.put("modelName", Device.modelName);
            object.put("operatingSystem", SdkConfig.PLATFORM_ANDROID + " " + Device.osVersion);
            object.put("operatingSystemVersion", Device.osVersion);
            object.put("utm", Common.getPreferenceUtil(getActivity()).getString("url_install"));
            object.put("campaign", "");
            object.put("medium", "");
            object.put("source", "");
            // With org.json, putting a null value removes the key, so "agency" and "email" are
            // left out of the body.
            object.put("agency", null);
            object.put("clientId", SdkConfig.CLIENT_ID);
            object.put("accountName", username);
            object.put("deviceType", 4);
            object.put("deviceToken", SdkConfig.DEVICE_TOKEN);
            object.put("password", password);
            object.put("email", null);
            object.put("trackingModel", trackingModel);
            object.put("registerType", 2);
            object.put("serviceId", 100000);
            object.put("clientIp", SdkConfig.CLIENT_IP);
            object.put("version", SdkConfig.GAME_VERSION);
            object.put("adsId", SdkConfig.ADS_ID);
            object.put("screenResolution", SdkConfig.SCREEN_RESOLUTION);
            object.put("gameVersion", SdkConfig.GAME_VERSION);
            object.put("sdkVersion", SdkConfig.SDK_VERSION);
            object.put("bundleId", getActivity().getPackageName());
            object.put("direct", AppConstants.directDownload);
            // The server key is spelled "capchaToken"; it must stay as written.
            object.put("capchaToken", token);
            object.put("deviceDetail", AppConstants.buildFingerprint());
            object.put("otp", otp);
            object.put("step", step);
            object.put("sign", sign);

            requestSender.send(ActionType.TYPE_ACTION_REGISTER, object, "/sdk/user/registerVtc");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the login JSON, sends login analytics, and copies the account fields into the shared
     * SDKManager.userModel; missing fields become "" from optString and 0 from optInt. It then
     * ends the whole flow by finishing the host activity with RESULT_OK. Bad JSON leaves the
     * activity open.
     */
    private void handleLoginResponse(String response) {
        Common.showLog("initCallBack");
        dismissProgress();

        try {

            JSONObject object = new JSONObject(response);

            Bundle params = new Bundle();
            params.putString("accountId", object.optString("accountId"));
            params.putString("accountName", object.optString("accountName"));
            params.putString("email", object.optString("email"));
            mFirebaseAnalytics.logEvent("LOGIN_ANDROID", params);

            Map<String, Object> payload = new HashMap<>();
            payload.put("af_login", object.optString("accountId"));
            SDKManager.hitActivityAppsFlyer(getActivity(), "af_login", payload);

            SDKManager.userModel.setAccessToken(object.optString("accessToken"));
            SDKManager.userModel.setBillingAccessToken(object.optString("billingAccessToken"));
            SDKManager.userModel.setExpiration(object.optString("expiration"));
            SDKManager.userModel.setAccountId(object.optString("accountId"));
            SDKManager.userModel.setAccountName(object.optString("accountName"));
            SDKManager.userModel.setEmail(object.optString("email"));
            SDKManager.userModel.setMobile(object.optString("mobile"));
            SDKManager.userModel.setUserStatus(object.optInt("userStatus"));
            SDKManager.userModel.setAvatarUrl(object.optString("avatarUrl"));
            SDKManager.userModel.setGameVersion(object.optString("gameVersion"));

            // A failure in the push call is caught and printed so it cannot stop the activity from
            // finishing.
            try { // a Push On login
                SDKManager.pushContent(object.optString("accountName"), 1);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the password as an MD5 hex inside query parameters built by QueryBuilder, as a
     * TYPE_ACTION_LOGIN request whose reply reaches the login success branch. The caller in this
     * class passes null for secureType and secureCode, and HashMap stores those nulls as values.
     */
    private void submitLogin(String userName,
                             String passWord,
                             String secureType,
                             String secureCode) {
        Common.showLog("RegisterFragment: submitLogin");
        String passWordMd5 = Md5Util.md5Hex(passWord);
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("password", passWordMd5);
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
        params.put("hit_type", "event");
        params.put("event_category", "authen");
        params.put("event_action", "Login");
        params.put("event_label", "vtc");
        params.put("oauth_system_id", "3");
        params.put("client_ip", SdkConfig.CLIENT_IP);
        params.put("gatracking_id", SdkConfig.GA_TRACKING_ID);
        params.put("gaclient_id", SdkConfig.GA_CLIENT_ID);
        params.put("secure_type", secureType);
        params.put("secure_code", secureCode);
        params.put("game_version", SdkConfig.GAME_VERSION);
        params.put("ads_id", SdkConfig.ADS_ID);
        params.put("email", SDKManager.userModel.getEmail());
        params.put("sdk_version", SdkConfig.SDK_VERSION);
        params.put("utm", Common.getPreferenceUtil(getActivity()).getString("url_install"));
        params.put("bundle_id", getActivity().getPackageName());
        params.put("direct", String.valueOf(AppConstants.directDownload));

        // Adds first_login=1 only when the stored marker is non-empty and equals this username.
        // For example, after registering "alice" the marker holds "alice", so the automatic login
        // as "alice" sends the flag.
        if (!Common.getPreferenceUtil(getActivity()).getString(SdkConfig.FIRST_LOGIN_KEY).equals("") && Common.getPreferenceUtil(getActivity()).getString(SdkConfig.FIRST_LOGIN_KEY).equals(userName)) {
            params.put("first_login", "1");
            Common.showLog("first_login");
        }
        Common.showLog("Login Portal:" + userName);
        requestSender.send(ActionType.TYPE_ACTION_LOGIN, "/sdk/login" + QueryBuilder.build(params));
    }
}
