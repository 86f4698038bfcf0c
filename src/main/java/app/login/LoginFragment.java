/*
 * Runs the login screen of a host activity, where the user signs in by username and password, by
 * Facebook, by Google One Tap, or by an automatic login that reuses a stored access token.
 * onCreateView inflates the layout, and onActivityCreated then builds the RequestSender (with this
 * fragment as its callback), caches the context and wires the views. Server replies come back
 * through onPostExecuteSuccess and onPostExecuteError, which write account data to the preference
 * store and hand the user JSON to saveSession. saveSession fills SDKManager.userModel and finishes
 * the host activity with RESULT_OK. Helper screens (register, OTP, relogin, password change and
 * reset) are launched with request codes that onActivityResult routes back into the same login
 * calls.
 */
package app.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.Device;
import com.dorbetor.intecom.vtc.login.LoginOtp;
import com.dorbetor.intecom.vtc.login.LoginOtpNew;
import com.dorbetor.intecom.vtc.login.ReLogin;
import com.dorbetor.intecom.vtc.login.RegisterNew;
import com.dorbetor.intecom.vtc.login.changepassword.ChangePassword;
import com.dorbetor.intecom.vtc.login.register.Register;
import com.dorbetor.intecom.vtc.login.resetpassword.ResetPassword;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.vtclogin.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import callbacks.ActionCallback;
import app.integrity.SdkConfig;
import app.core.AppConstants;
import app.core.Language;
import app.core.LanguageManager;
import app.core.Md5Util;
import ui.dialogs.InputDialog;
import network.QueryBuilder;
import network.RequestSender;
import model.types.ActionType;

import org.json.JSONException;
import org.json.JSONObject;

import static app.integrity.SdkConfig.*;
import static app.core.AppConstants.*;

public class LoginFragment extends Fragment implements View.OnClickListener, ActionCallback {
    private String[] emptyStrings = {""};
    private View rootView;
    private EditText usernameField;
    private EditText passwordField;
    private CheckBox savePasswordCheckBox;
    private Button loginButton;
    private Button facebookButton;
    private Button googleButton;
    private TextView errorView;
    private TextView noAccountView;
    private TextView orView;
    private Spinner languageSpinner;
    private ProgressDialog progressDialog;
    /**
     * Tracks whether passwordField uses the masking transformation; the img_Password click flips
     * it together with the field's transformation.
     */
    private boolean passwordHidden = true;
    private RequestSender requestSender;
    /**
     * Created anew by each startFacebookLogin; onActivityResult forwards RESULT_OK results to it
     * only when it is non-null.
     */
    private CallbackManager callbackManager;
    private FirebaseAnalytics analytics;
    private LinearLayout containerView;
    private LinearLayout container;
    private TextView forgetPasswordView;
    private TextView termsView;
    private TextView policyView;
    private Context context;
    private SignInClient signInClient;
    private GoogleSignInClient googleSignInClient;
    private BeginSignInRequest signInRequest;
    private GoogleSignInOptions signInOptions;
    /**
     * Social channel of the last attempt: "3" Facebook, "2" Google, "0" password login. Together
     * with accessToken, it is reused for the OTP retry (request 10) and for the username dialog.
     */
    String socialType = "0";
    /**
     * Last Facebook access token or Google ID token, kept so that retries after an OTP or an input
     * dialog can resend it.
     */
    String accessToken;
    private GoogleApiClient apiClient = null;
    /**
     * Set to 1 by requestPasswordLogin when the first_login flag is sent, and reset after a
     * successful password login removes FIRST_LOGIN_KEY.
     */
    private int firstLoginState = 0; //0:khong phai lan dau ; 1: lan dau

    /**
     * True only after the user confirms the social username dialog; the Facebook or Google success
     * branch sends a one-time registration event and clears it.
     */
    private boolean newRegistration = false;

    /**
     * Creates the fragment with an empty arguments bundle; no arguments are read anywhere in this
     * class.
     */
    public static LoginFragment newInstance() {
        Bundle arguments = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Binds the views held in rootView, so it must run after onCreateView. It loads the saved
     * username and password from preferences, wires the click listeners and shows the social
     * buttons according to configuration flags. Finally it either opens the register screen or
     * builds the language spinner.
     */
    private void initViews() {
        containerView = rootView.findViewById(R.id.lout_container_view);
        savePasswordCheckBox = rootView.findViewById(R.id.checkBox_SavePassword);
        // Shows the save-password option in black while checked and in gray while unchecked.
        savePasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    savePasswordCheckBox.setTextColor(Color.BLACK);
                } else {
                    savePasswordCheckBox.setTextColor(Color.GRAY);
                }
            }
        });
        usernameField = rootView.findViewById(R.id.txt_UserName);
        // A stored username of the literal text "null" counts as no username, so the field stays
        // blank, just as it does when the key is empty.
        if (Common.getPreferenceUtil(getActivity()).getString(USERNAME_PARAM_KEY).isEmpty() == false) {
            if (Common.getPreferenceUtil(getActivity()).getString(USERNAME_PARAM_KEY).equals("null")) {
                usernameField.setText("");
            } else {
                usernameField.setText(Common.getPreferenceUtil(getActivity()).getString(USERNAME_PARAM_KEY));
            }
        } else
            usernameField.setText("");
        passwordField = rootView.findViewById(R.id.txt_Password);
        // Gaining focus wipes the field and the stored password hash. Without this,
        // requestPasswordLogin would keep sending the old stored hash and ignore what the user
        // types.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordField.setText("");
                    Common.getPreferenceUtil(getActivity()).remove(SdkConfig.PASSWORD_PARAM_KEY);
                }
            }
        });

        // PASSWORD_PARAM_KEY serves only as a presence check here, and "null" is treated as
        // absent. The visible text comes from PASSWORD_ENCRYPT_PARAM_KEY, which
        // onPostExecuteSuccess builds from the account name and the password.
        String pass = Common.getPreferenceUtil(getActivity()).getString(PASSWORD_PARAM_KEY);
        if (pass.isEmpty() == false && !pass.equals("")) {
            if (pass.equals("null")) {
                passwordField.setText("");
                savePasswordCheckBox.setChecked(false);
            } else {
                String password = Common.getPreferenceUtil(getActivity()).getString(SdkConfig.PASSWORD_ENCRYPT_PARAM_KEY);
                // The decrypted value must split into exactly two parts, and the second part is
                // shown. A null or differently sized result leaves the field blank, while the
                // checkbox still ends up checked.
                String[] split = AppConstants.decryptAndSplit(password);
                if (split != null && split.length == 2) {
                    passwordField.setText(split[1]);
                } else {
                    passwordField.setText("");
                }
                savePasswordCheckBox.setChecked(true);
            }
        } else {
            passwordField.setText("");
            savePasswordCheckBox.setChecked(false);
        }

        try {
            // Writes the shared appVersionName from the package manager. If the package lookup
            // fails, the earlier value stays and the game version label shows it.
            appVersionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            Common.showLog("Version Code: " + appVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView versionSDK = rootView.findViewById(R.id.tv_SdkVersion);
        TextView versionGame = rootView.findViewById(R.id.tv_GameVersion);
        versionSDK.setText(getResources().getString(R.string.sdk_sdk_version_title) + SDK_VERSION);
        versionGame.setText(getResources().getString(R.string.sdk_game_version_title) + appVersionName);

        TextView txtChangPass = rootView.findViewById(R.id.tv_Change_Password);
        txtChangPass.setOnClickListener(this);
        forgetPasswordView = rootView.findViewById(R.id.tv_ResetPassword);
        forgetPasswordView.setOnClickListener(this);
        ImageView imgPass = rootView.findViewById(R.id.img_Password);
        imgPass.setOnClickListener(this);

        loginButton = rootView.findViewById(R.id.btn_Login);
        loginButton.setOnClickListener(this);

        facebookButton = rootView.findViewById(R.id.btn_LoginFacebook);
        facebookButton.setOnClickListener(this);
        termsView = rootView.findViewById(R.id.tvTerms);
        policyView = rootView.findViewById(R.id.tvPolicy);
        termsView.setOnClickListener(this);
        policyView.setOnClickListener(this);
        // Each social button is shown only when its configuration flag equals 1; any other value
        // hides it. The Google clients are built only when the Google button is visible.
        if (showFacebookButton == 1) {
            facebookButton.setVisibility(View.VISIBLE);
        } else facebookButton.setVisibility(View.GONE);
        googleButton = rootView.findViewById(R.id.btn_LoginGoogle);
        googleButton.setOnClickListener(this);
        if (showGoogleButton == 1) {
            googleButton.setVisibility(View.VISIBLE);
            initGoogleSignIn();
        } else googleButton.setVisibility(View.GONE);
        errorView = rootView.findViewById(R.id.tv_ErrorMsg);

        // When the flag is 1, the register screen opens at once with request code 1, and the flag
        // is reset so that later creations skip it. In that branch setupLanguageSpinner is not
        // called, so noAccountView and orView stay unbound.
        if (openRegisterFirst == 1) {
            Intent intent = new Intent(getActivity(), Register.class);
            startActivityForResult(intent, 1);
            openRegisterFirst = 0;

        } else {
            setupLanguageSpinner();
        }
    }

    /**
     * Reloads every visible label from resources after the spinner changes the language. It
     * dereferences noAccountView and orView, which setupLanguageSpinner assigns, and the spinner
     * listener that calls it only exists after that assignment.
     */
    private void applyLocalizedTexts() {
        usernameField.setHint(getString(R.string.sdk_login_username_hint));
        passwordField.setHint(getString(R.string.sdk_login_password_hint));
        loginButton.setText(getString(R.string.sdk_btn_login_txt));
        forgetPasswordView.setText(getString(R.string.sdk_login_forget_password_func));
        noAccountView.setText(getString(R.string.sdk_login_dont_have_account));
        savePasswordCheckBox.setText(getString(R.string.sdk_checkbox_save_password_txt));
        int orientation = getResources().getConfiguration().orientation;
        //LANDSCAPE Ngang
        // PORTRAIT Dọc
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            orView.setText(getString(R.string.sdk_all_or_text));
            facebookButton.setText(getString(R.string.sdk_btn_login_via_facebook_txt));
            googleButton.setText(getString(R.string.sdk_btn_login_via_google_txt));
        }
    }

    /**
     * With an empty GOOGLE_CLIENT_ID it returns early and signInClient stays null. The Google
     * click handler makes the same check before calling startGoogleLogin.
     */
    private void initGoogleSignIn() {
        if (GOOGLE_CLIENT_ID.isEmpty())
            return;
        signInClient = Identity.getSignInClient(requireActivity());
        // The One Tap request asks only for a Google ID token for the server client ID, with
        // password credentials turned off. It offers every account on the device, not only
        // previously authorized ones, and it never auto-selects an account.
        signInRequest = BeginSignInRequest.builder().setPasswordRequestOptions(
                        BeginSignInRequest.PasswordRequestOptions.builder().setSupported(false).build())
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder().setSupported(true).setServerClientId(GOOGLE_CLIENT_ID).setFilterByAuthorizedAccounts(false)
                        .build()).setAutoSelectEnabled(false).build();

        // Builds the classic Google sign-in client with profile, email and an ID token for the
        // same client ID.
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .requestIdToken(GOOGLE_CLIENT_ID)
                .build();
        googleSignInClient = GoogleSignIn.getClient(requireActivity(), signInOptions);
    }

    /**
     * getContext is overridden to return the cached context, so no dialog appears before
     * onActivityCreated has run. Any earlier dialog is dismissed first, so at most one dialog is
     * held in progressDialog.
     */
    private void showProgress() {

        if (getContext() == null)
            return;

        dismissProgress();
        progressDialog = ProgressDialog.show(getContext(),
                getContext().getResources().getString(R.string.sdk_dialog_message_title),
                getContext().getResources().getString(R.string.sdk_dialog_process_txt), true);
    }

    /**
     * Also binds noAccountView and orView, which applyLocalizedTexts needs. With a null or empty
     * language list, the spinner gets no adapter and no listener.
     */
    private void setupLanguageSpinner() {
        languageSpinner = rootView.findViewById(R.id.spLanguage);
        noAccountView = rootView.findViewById(R.id.tv_chua_co_tai_khoan);
        orView = rootView.findViewById(R.id.tv_hoac);
        Language language = LanguageManager.getLanguage(getActivity());
        final List<Language> languages = LanguageManager.getLanguages(getActivity());
        if (languages != null && languages.size() != 0) {
            String[] strLanguages = new String[languages.size()];
            for (int i = 0; i < languages.size(); i++) {
                strLanguages[i] = (languages.get(i).getName());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.sdk_spiner_item, strLanguages);
            adapter.setDropDownViewResource(R.layout.sdk_spiner_dropdown);
            languageSpinner.setAdapter(adapter);
            // The index of the current language is used as the spinner position, so it must match
            // the order of the list returned by getLanguages.
            languageSpinner.setSelection(language.getIndex());
            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // A selection saves the language through LanguageManager, copies it into the
                    // shared user model and relabels the screen straight away.
                    Language language = languages.get(position);
                    LanguageManager.setLanguage(language, getActivity());
                    SDKManager.userModel.setLanguage(language);
                    applyLocalizedTexts();

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * The username is trimmed before the empty check and the password is not. A username of only
     * spaces fails, while a password of spaces passes here even though getPassword later trims it
     * to empty.
     */
    private boolean validateInput() {
        String username = this.usernameField.getText().toString().trim();
        String password = this.passwordField.getText().toString();
        if (username.equals("") || password.equals("")) {
            Crouton.makeText(getActivity(), getString(R.string.sdk_login_error_user_or_pass), Style.ALERT).show();
            return false;
        }
        return true;
    }

    /**
     * Clears newRegistration and creates a fresh CallbackManager, then starts the Facebook login
     * with an empty permission list. The result arrives through onActivityResult, which forwards
     * it to callbackManager only on RESULT_OK.
     */
    private void startFacebookLogin() {
        this.newRegistration = false;
        this.callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logIn(this, Collections.emptyList());
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            public void onCancel() {
                Toast.makeText(context, "Login attempt canceled.", Toast.LENGTH_SHORT).show();
            }

            public void onError(FacebookException exception) {
                Log.e("mytag", "Login Unsuccess:" + exception.toString());
                Common.showLog("Login Unsuccess:" + exception.toString());
                Toast.makeText(context, exception.toString(), Toast.LENGTH_SHORT).show();
            }

            // On success the Facebook token and socialType "3" are recorded for later retries, and
            // the token is sent with an empty username and autoAuthen "1".
            public void onSuccess(LoginResult loginResult) {
                loginResult.getAccessToken().getUserId();
                String token = loginResult.getAccessToken().getToken();
                accessToken = token;
                socialType = "3";
                loginWithToken(token, "", "3", "1");
            }
        });
    }

    /**
     * Shows the progress dialog and begins One Tap. The returned intent sender is launched with
     * request code 0, which onActivityResult reads before any resultCode checks. Failure,
     * cancellation or a failed launch each dismiss the dialog; only failures show the alert.
     */
    private void startGoogleLogin() {
        this.newRegistration = false;
        showProgress();
        signInClient.beginSignIn(signInRequest)
                .addOnSuccessListener(requireActivity(), beginSignInResult -> {
                    try {
                        startIntentSenderForResult(beginSignInResult.getPendingIntent().getIntentSender(),
                                0, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException e) {
                        dismissProgress();
                        Crouton.makeText(getActivity(), getString(R.string.sdk_popup_login_fail), Style.ALERT).show();
                        Log.e("GOOGLE LOGIN", "Couldn't start One Tap UI: " + e.getLocalizedMessage());
                    }
                })
                .addOnFailureListener(requireActivity(), e -> {
                    dismissProgress();
                    Crouton.makeText(getActivity(), getString(R.string.sdk_popup_login_fail), Style.ALERT).show();
                    Log.d("GOOGLE LOGIN", e.getLocalizedMessage());
                })
                .addOnCanceledListener(() -> {
                    dismissProgress();
                });
    }

    /**
     * Returns the activity cached in onActivityCreated rather than the fragment's host context, so
     * it is null before that callback.
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Order matters here. requestSender and context must exist before initViews and autoLogin run,
     * and rootView must already be inflated by onCreateView.
     */
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.requestSender = new RequestSender(getActivity(), this);
        this.context = getActivity();
        this.analytics = FirebaseAnalytics.getInstance(requireActivity());
        container = rootView.findViewById(R.id.lout_Container);
        initViews();

        // Auto login runs only when an access token is stored and the configured value is exactly
        // "yes". Objects.equals returns false for a null value instead of throwing.
        if (!Common.getPreferenceUtil(getActivity()).getString(ACCESS_TOKEN_PARAM_KEY).isEmpty()) {
            if (Objects.equals(Common.getConfigValue(context, AUTO_LOGIN_ENABLED_KEY), "yes"))
                autoLogin();
        }
    }

    /**
     * Routes every child result. Code 0 is the Google One Tap credential. Codes 1, 2, 3, 6, 9 and
     * 10 come from the register, change-password, reset-password, relogin, password-OTP and
     * social-OTP screens that this fragment starts.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Common.showLog("onActivityResult");
        Common.showLog("requestCode: " + requestCode + "----resultCode: " + resultCode);

        // The credential is read for any resultCode. A cancelled sign-in raises ApiException with
        // CANCELED, which only dismisses the dialog without an alert; other status codes also show
        // the failure alert.
        if (requestCode == 0) {
            // GOOGLE
            try {
                SignInCredential credential = signInClient.getSignInCredentialFromIntent(data);
                final String googleIdToken = credential.getGoogleIdToken();
                // A null ID token leads to no request. Otherwise the token and socialType "2" are
                // stored and sent with autoAuthen "1" on the UI thread.
                if (googleIdToken != null) {
                    Log.d("SDK GOOGLE AUTHEN", "Got ID token.");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            accessToken = googleIdToken;
                            socialType = "2";
                            loginWithToken(accessToken, "", "2", "1");
                        }
                    });
                }
            } catch (ApiException e) {
                dismissProgress();
                if (e.getStatusCode() != CommonStatusCodes.CANCELED) {
                    Crouton.makeText(getActivity(), getString(R.string.sdk_popup_login_fail), Style.ALERT).show();
                }
            }
        }
        if (resultCode == Activity.RESULT_OK) {
            // Every RESULT_OK is offered to the Facebook callback manager first, whatever its
            // request code, so a Facebook login completes here before the switch runs.
            if (this.callbackManager != null) {
                this.callbackManager.onActivityResult(requestCode, resultCode, data);
            }
            switch (requestCode) {
                case 1: // register
                    // The new account name and password are copied into the fields. Removing the
                    // stored hash makes the next login hash the new password instead of reusing an
                    // old one. String.valueOf turns a missing extra into the text "null".
                    if (data != null) {
                        String username = String.valueOf(data.getExtras().get("accountName"));
                        String password = String.valueOf(data.getExtras().get("password"));
                        this.usernameField.setText(username);
                        this.passwordField.setText(password);
                        Common.getPreferenceUtil(getActivity()).remove(PASSWORD_PARAM_KEY);
                        Crouton.makeText(getActivity(), data.getExtras().get("description").toString(), Style.CONFIRM).show();
                        return;
                    }
                    return;
                case 2: // change password
                    Crouton.makeText(getActivity(), getString(R.string.sdk_popup_change_pass_success), Style.CONFIRM).show();
                    return;
                case 3: // reset password
                    Crouton.makeText(getActivity(), getString(R.string.sdk_popup_forget_pass_success), Style.CONFIRM).show();
                    return;
                case 6: // relogin
                    Common.showLog("REQUEST_CODE_RELOGIN");
                    // ReLogin returns the raw auto-login response; only its "info" object is
                    // passed on to saveSession.
                    Bundle responseData = data.getExtras();
                    String responseInfoUser = responseData.getString("responseData");
                    try {
                        JSONObject json = new JSONObject(responseInfoUser);
                        JSONObject infoRes = json.optJSONObject("info");
                        saveSession(infoRes.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                case 9: // OTP login
                    // The OTP screen for a password login returns the user JSON under "jsonUser",
                    // which goes straight to saveSession.
                    saveSession(data.getStringExtra("jsonUser"));
                    return;
                case 10: // OTP for a social login
                    // Retries the social login with the saved token and socialType, now adding the
                    // secure type and code that the OTP screen returned.
                    requestSocialLogin(accessToken, "", socialType, "1", data.getStringExtra(SECURE_TYPE_KEY), data.getStringExtra(SECURE_CODE_KEY));
                    return;
                default:
                    return;
            }
        } else if (resultCode == 2) {
            if (requestCode == 3) {
                Intent intent = new Intent(getActivity(), RegisterNew.class);
                startActivityForResult(intent, 1);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                // Declining the relogin removes the stored token, username, password hash, authen
                // type and account id. With no token left, the next onActivityCreated skips
                // autoLogin.
                case 6: // relogin
                    Common.showLog("REQUEST_CODE_RELOGIN");
                    Common.getPreferenceUtil(getActivity()).remove(ACCESS_TOKEN_PARAM_KEY);
                    Common.getPreferenceUtil(getActivity()).remove(USERNAME_PARAM_KEY);
                    Common.getPreferenceUtil(getActivity()).remove(PASSWORD_PARAM_KEY);
                    Common.getPreferenceUtil(getActivity()).remove(AUTHEN_TYPE_PARAM_KEY);
                    Common.getPreferenceUtil(getActivity()).remove(ACCOUNT_ID_KEY);
                    return;
            }
        } else {
            // RESULT_FIRST_USER from the register screen (request 1) carries a social token. The
            // login is then sent with the register screen's social type and authenLogin value,
            // read under its own extra keys.
            if (resultCode == Activity.RESULT_FIRST_USER && requestCode == 1 && data != null) {
                accessToken = String.valueOf(data.getExtras().get("accesToken"));
                socialType = String.valueOf(data.getExtras().get("socialType"));
                String authenLogin = String.valueOf(data.getExtras().get("authenLogin"));
                loginWithToken(accessToken, "", socialType, authenLogin);
            }
        }
    }

    /**
     * Social clicks do nothing when their app ID or client ID is empty. The login button sends the
     * request only after validateInput passes, with no secure type or code.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_LoginFacebook) {
            String facebookAppId = FACEBOOK_APP_ID;
            if (facebookAppId != null && !facebookAppId.isEmpty()) {
                // An existing Facebook session is logged out first, so each click runs a fresh
                // Facebook login.
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                startFacebookLogin();
            }
        } else if (id == R.id.btn_LoginGoogle) {
            String googleClientId = GOOGLE_CLIENT_ID;
            if (googleClientId != null && !googleClientId.isEmpty()) {
                startGoogleLogin();
            }
        } else if (id == R.id.btn_Login) {
            if (validateInput()) {
                requestPasswordLogin(getUsername(), getPassword(), null, null);
            }
        } else if (id == R.id.img_Password) {
            if (this.passwordHidden) {
                // A null transformation shows the password as plain text; the else path restores
                // masking. passwordHidden keeps the icon clicks in step with the field.
                this.passwordField.setTransformationMethod(null);
                this.passwordHidden = false;
                return;
            }
            this.passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            this.passwordHidden = true;
        } else if (id == R.id.tvPolicy) {
            // The policy and terms links open in a child PolicyFragment dialog, each with its own
            // fixed page address.
            PolicyFragment policyDialog = PolicyFragment.newInstance("https://portal.example/news/privacy-policy");
            policyDialog.show(getChildFragmentManager(), null);
        } else if (id == R.id.tvTerms) {
            PolicyFragment termsDialog = PolicyFragment.newInstance("https://portal.example/news/terms-of-use");
            termsDialog.show(getChildFragmentManager(), null);
        } else if (id == R.id.tv_ResetPassword) {
            // Request codes 3 and 2 make onActivityResult show the matching success message on
            // RESULT_OK.
            startActivityForResult(new Intent(this.getActivity(), ResetPassword.class), 3);
        } else if (id == R.id.tv_Change_Password) {
            startActivityForResult(new Intent(this.getActivity(), ChangePassword.class), 2);
        }
    }

    /**
     * The inflated view is kept in rootView because initViews and onActivityCreated look up every
     * widget through it later.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.sdk_ui_login_current, viewGroup, false);
        return this.rootView;
    }

    public void onDestroy() {
        super.onDestroy();
        // Cancels queued Crouton messages so none stays pending for an activity that is going
        // away.
        Crouton.cancelAllCroutons();
    }

    /**
     * Shared error handler for every request sent through requestSender. Some login error codes
     * open an OTP screen or the username dialog, and the error message is shown as well. Auto
     * login errors return silently, leaving the progress dialog and the alert untouched.
     */
    public void onPostExecuteError(ActionType actionType, String errorCode, String msg, String info, String response) {

        Common.showLog("ErrorCode-----" + errorCode);
        Common.showLog("Msg-----" + msg);
        Common.showLog("Info-----" + info);
        if (actionType == ActionType.TYPE_ACTION_LOGIN) {
            // For a password login, codes "-1000" and "-1001" open LoginOtpNew with the typed
            // credentials; its result returns as request 9.
            if (errorCode.equals("-1000") || errorCode.equals("-1001")) {
                Intent intent = new Intent(this.getActivity(), LoginOtpNew.class);
                intent.putExtra("username", getUsername());
                intent.putExtra("password", getPassword());
                startActivityForResult(intent, 9);
            }
        } else if (actionType == ActionType.TYPE_ACTION_LOGIN_FB || actionType == ActionType.TYPE_ACTION_LOGIN_GOOGLE) {
            // For Facebook or Google logins, "-500" and "-501" both ask the user for a username,
            // which is resent with the saved token. "-1000" and "-1001" open LoginOtp, whose code
            // returns as request 10.
            if (errorCode.equals("-500")) {
                showInputDialog(socialType, accessToken);
            } else if (errorCode.equals("-501")) {
                showInputDialog(socialType, accessToken);
            } else if (errorCode.equals("-1000") || errorCode.equals("-1001")) { //truong hop yeu cau phai verify OTP
                startActivityForResult(new Intent(this.getActivity(), LoginOtp.class), 10);
            }
        } else if (actionType == ActionType.TYPE_ACTION_AUTO_LOGIN) {
            return;
        }
        // The server message is shown unless it is empty or the text "null", in which case a
        // generic error string is shown instead.
        if (!msg.equals("") && !msg.equals("null")) {
            Crouton.makeText(this.getActivity(), msg, Style.ALERT).show();
        } else {
            Crouton.makeText(this.getActivity(), this.getResources().getString(R.string.sdk_error_message), Style.ALERT).show();
        }
        dismissProgress();
    }

    /**
     * Shared success handler. An empty response or the text "null" is ignored. Each login type
     * stores the token, username, authen type and account id, sets serverGameVersion and
     * socialType, and passes the same response to saveSession.
     */
    public void onPostExecuteSuccess(ActionType actionType, String response, String rawResponse) {
        if (response.isEmpty() == false && !response.equals("null")) {
            JSONObject info = null;
            try {
                info = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (actionType == ActionType.TYPE_ACTION_LOGIN_FB) {
                SDKManager.AnalyticsLoginEvent("fb", INSTALL_URL);
                // A registration event is sent only when the login came from a confirmed username
                // dialog, and the flag is cleared so it fires once.
                if (newRegistration) {
                    newRegistration = false;
                    Map<String, Object> eventValues = new HashMap<>();
                    eventValues.put("fb_mobile_complete_registration", 1);
                    SDKManager.hitActivityAppsFlyer(getActivity(), "fb_mobile_complete_registration", eventValues);
                }
                Common.showLog("Login FB Response:-----" + info.toString());
                String fb_token = info.optString(ACCESS_TOKEN_KEY);
                String fb_account_name = info.optString(ACCOUNT_NAME_KEY);
                Common.getPreferenceUtil(getActivity()).putString(ACCESS_TOKEN_PARAM_KEY, fb_token);
                Common.getPreferenceUtil(getActivity()).putString(USERNAME_PARAM_KEY, fb_account_name);
                Common.getPreferenceUtil(getActivity()).remove(PASSWORD_PARAM_KEY);
                // The stored authen type does not match socialType: Facebook saves authen type "1"
                // but socialType "3", Google saves "2" for both, and password login saves "0".
                Common.getPreferenceUtil(getActivity()).putString(AUTHEN_TYPE_PARAM_KEY, "1");
                Common.getPreferenceUtil(getActivity()).putString(ACCOUNT_ID_KEY, info.optString(ACCOUNT_ID_KEY));
                serverGameVersion = info.optString(GAME_VERSION_KEY);
                socialType = "3";
                saveSession(response);
            } else if (actionType == ActionType.TYPE_ACTION_LOGIN) {
                SDKManager.AnalyticsLoginEvent("vtc", INSTALL_URL);
                Common.showLog("Login Response:-----" + info.toString());
                String accessToken = info.optString(ACCESS_TOKEN_KEY);
                String account_name = info.optString(ACCOUNT_NAME_KEY);
                Common.getPreferenceUtil(getActivity()).putString(ACCESS_TOKEN_PARAM_KEY, accessToken);
                Common.getPreferenceUtil(getActivity()).putString(USERNAME_PARAM_KEY, account_name);
                // The password is saved only when the box is checked and no hash is stored yet. In
                // that case it stores the MD5 hex of the typed password and the encrypted
                // name-and-password payload that initViews later shows. Unchecking removes both.
                if (savePasswordCheckBox != null && savePasswordCheckBox.isChecked()) {
                    String pwd = Common.getPreferenceUtil(getActivity()).getString(PASSWORD_PARAM_KEY);
                    if (pwd.equals("") || Common.getPreferenceUtil(getActivity()).getString(PASSWORD_PARAM_KEY).isEmpty()) {
                        // An empty password or the text "null" is stored as an empty hash rather
                        // than being hashed.
                        pwd = this.getPassword().isEmpty() || this.getPassword().equals("null") ? "" : Md5Util.md5Hex(getPassword());
                        String encryptedSignedPayload = AppConstants.encryptSignedPayload(account_name, this.getPassword());
                        Common.getPreferenceUtil(getActivity()).putString(PASSWORD_ENCRYPT_PARAM_KEY, encryptedSignedPayload);
                        Common.getPreferenceUtil(getActivity()).putString(PASSWORD_PARAM_KEY, pwd);
                    }
                } else {
                    Common.getPreferenceUtil(getActivity()).remove(PASSWORD_PARAM_KEY);
                    Common.getPreferenceUtil(getActivity()).remove(PASSWORD_ENCRYPT_PARAM_KEY);
                }
                Common.getPreferenceUtil(getActivity()).putString(AUTHEN_TYPE_PARAM_KEY, "0");
                Common.getPreferenceUtil(getActivity()).putString(ACCOUNT_ID_KEY, info.optString(ACCOUNT_ID_KEY));
                serverGameVersion = info.optString(GAME_VERSION_KEY);
                socialType = "0";
                saveSession(response);

                // After a successful first login by this username, the first-login marker is
                // removed so that later logins omit first_login.
                if (firstLoginState == 1) {
                    Common.getPreferenceUtil(getActivity()).remove(FIRST_LOGIN_KEY);
                    firstLoginState = 0;
                }

            } else if (actionType == ActionType.TYPE_ACTION_LOGIN_GOOGLE) {
                SDKManager.AnalyticsLoginEvent("google", INSTALL_URL);
                if (newRegistration) {
                    newRegistration = false;
                    Map<String, Object> eventValues = new HashMap<>();
                    eventValues.put("gg_mobile_complete_registration", 1);
                    SDKManager.hitActivityAppsFlyer(getActivity(), "gg_mobile_complete_registration", eventValues);
                }
                Common.showLog("Login GG Response:-----" + info.toString());
                String ggl_token = info.optString(ACCESS_TOKEN_KEY);
                String ggl_account_name = info.optString(ACCOUNT_NAME_KEY);
                Common.getPreferenceUtil(getActivity()).putString(ACCESS_TOKEN_PARAM_KEY, ggl_token);
                Common.getPreferenceUtil(getActivity()).putString(USERNAME_PARAM_KEY, ggl_account_name);
                Common.getPreferenceUtil(getActivity()).remove(PASSWORD_PARAM_KEY);
                Common.getPreferenceUtil(getActivity()).putString(AUTHEN_TYPE_PARAM_KEY, "2");
                Common.getPreferenceUtil(getActivity()).putString(ACCOUNT_ID_KEY, info.optString(ACCOUNT_ID_KEY));
                serverGameVersion = info.optString(GAME_VERSION_KEY);
                socialType = "2";
                saveSession(response);
            } else if (actionType == ActionType.TYPE_ACTION_AUTO_LOGIN) {
                // Auto login stores the refreshed token, name and account id, then hands the raw
                // response to ReLogin on request code 6. saveSession runs only if the user accepts
                // there.
                Common.showLog("Get AUTO Response:-----" + rawResponse);
                Common.getPreferenceUtil(getActivity()).putString(ACCESS_TOKEN_PARAM_KEY, info.optString(ACCESS_TOKEN_KEY));
                Common.getPreferenceUtil(getActivity()).putString(USERNAME_PARAM_KEY, info.optString(ACCOUNT_NAME_KEY));
                Common.getPreferenceUtil(getActivity()).putString(ACCOUNT_ID_KEY, info.optString(ACCOUNT_ID_KEY));
                serverGameVersion = info.optString(GAME_VERSION_KEY);
                Intent intent = new Intent(this.getActivity(), ReLogin.class);
                Bundle bundle = new Bundle();
                bundle.putString("responseData", rawResponse);
                intent.putExtras(bundle);
                startActivityForResult(intent, 6);
                return;
            }
        }
    }

    /**
     * Sends a social login with no secure type or code; the OTP retry calls requestSocialLogin
     * directly with both.
     */
    private void loginWithToken(String token, String username, String socialType, String autoAuthen) {
        requestSocialLogin(token, username, socialType, autoAuthen, null, null);
    }

    /**
     * Sends the stored access token both as a Bearer header and as a query parameter, with a JSON
     * body of device and tracking fields. The reply arrives as TYPE_ACTION_AUTO_LOGIN.
     */
    private void autoLogin() {
        Map<String, String> params = new HashMap<>();
        params.put("username", Common.getPreferenceUtil(getActivity()).getString(USERNAME_PARAM_KEY));
        params.put("access_token", Common.getPreferenceUtil(getActivity()).getString(ACCESS_TOKEN_PARAM_KEY));
        params.put("sdk_version", SDK_VERSION);
        params.put("bundle_id", requireActivity().getPackageName());
        params.put("direct", String.valueOf(directDownload));
        String token = "Bearer " + Common.getPreferenceUtil(getActivity()).getString(ACCESS_TOKEN_PARAM_KEY);

        JSONObject autoLoginData = new JSONObject();
        try {
            // The stored account id is parsed with Integer.valueOf, so it must be a decimal
            // integer string.
            autoLoginData.put("accountId", Integer.valueOf(Common.getPreferenceUtil(getActivity()).getString(ACCOUNT_ID_KEY)));
            autoLoginData.put("clientId", SdkConfig.CLIENT_ID);
            autoLoginData.put("clientSecret", CLIENT_SECRET);
            autoLoginData.put("serviceId", "100000");
            autoLoginData.put("authenType", "0");
            autoLoginData.put("modelName", Device.modelName);
            autoLoginData.put("manufacture", Device.manufacturer);
            autoLoginData.put("operatingSystem", SdkConfig.PLATFORM_ANDROID + " " + Device.osVersion);
            autoLoginData.put("operatingSystemVersion", Device.osVersion);
            autoLoginData.put("campaign", "");
            autoLoginData.put("medium", "");
            autoLoginData.put("source", "");
            autoLoginData.put("agency", null);
            autoLoginData.put("deviceType", DEVICE_TYPE);
            autoLoginData.put("deviceToken", DEVICE_TOKEN);
            autoLoginData.put("hitType", "event");
            autoLoginData.put("eventCategory", "authen");
            autoLoginData.put("eventAction", "Login");
            autoLoginData.put("eventLabel", "vtc");
            autoLoginData.put("oauthSystemId", "3");
            autoLoginData.put("clientIp", CLIENT_IP);
            autoLoginData.put("gaTrackingId", GA_TRACKING_ID);
            autoLoginData.put("gaClientId", GA_CLIENT_ID);
            autoLoginData.put("utm", Common.getPreferenceUtil(getActivity()).getString("url_install"));
            autoLoginData.put("version", GAME_VERSION);
            autoLoginData.put("adsId", ADS_ID);
            autoLoginData.put("accountName", Common.getPreferenceUtil(getActivity()).getString(USERNAME_PARAM_KEY));
            autoLoginData.put("screenResolution", SCREEN_RESOLUTION);
            autoLoginData.put("gameVersion", GAME_VERSION);
            autoLoginData.put("sdkVersion", SDK_VERSION);
            autoLoginData.put("bundleId", getActivity().getPackageName());
            autoLoginData.put("direct", AppConstants.directDownload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Common.showLog("Auto Login:" + autoLoginData.toString());
        this.requestSender.requestWithBody(ActionType.TYPE_ACTION_AUTO_LOGIN, "/sdk/account/autologin" + QueryBuilder.toQuery(params), autoLoginData, true, true, token);
    }

    /**
     * Clears the reference after dismissing, so repeated calls and later showProgress calls never
     * touch a closed dialog.
     */
    private void dismissProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Returns an empty string before the view is bound; otherwise the trimmed field text.
     */
    private String getUsername() {
        if (this.usernameField == null) {
            return "";
        }
        return this.usernameField.getText().toString().trim();
    }

    /**
     * The final step of every successful login. It logs a Firebase and an AppsFlyer login event
     * and copies the account fields into SDKManager.userModel, then finishes the host activity
     * with RESULT_OK. org.json's optString yields "" for missing keys. If the JSON cannot be
     * parsed, the exception is printed and the activity stays open.
     */
    private void saveSession(String userInfo) {
        Common.showLog("initCallBack:----" + userInfo);
        dismissProgress();

        try {
            JSONObject jSONObject = new JSONObject(userInfo);
            Bundle bundle = new Bundle();
            bundle.putString("accountId", jSONObject.optString("accountId"));
            bundle.putString("accountName", jSONObject.optString("accountName"));
            bundle.putString("email", jSONObject.optString("email"));
            analytics.logEvent("LOGIN_ANDROID", bundle);

            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("af_login", jSONObject.optString("accountId"));
            SDKManager.hitActivityAppsFlyer(getActivity(), "af_login", eventValues);

            SDKManager.userModel.setAccessToken(jSONObject.optString("accessToken"));
            SDKManager.userModel.setBillingAccessToken(jSONObject.optString("billingAccessToken"));
            SDKManager.userModel.setExpiration(jSONObject.optString("expiration"));
            SDKManager.userModel.setAccountId(jSONObject.optString("accountId"));
            SDKManager.userModel.setAccountName(jSONObject.optString("accountName"));
            SDKManager.userModel.setEmail(jSONObject.optString("email"));
            SDKManager.userModel.setMobile(jSONObject.optString("mobile"));
            SDKManager.userModel.setUserStatus(jSONObject.optInt("userStatus"));
            SDKManager.userModel.setAvatarUrl(jSONObject.optString("avatarUrl"));
            SDKManager.userModel.setGameVersion(jSONObject.optString("gameVersion"));
            SDKManager.pushContent(jSONObject.optString("accountName"), 1);

            // getActivity can be null if the fragment is already detached, so the result and
            // finish are skipped in that case.
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the query for a social login. The event label is "fb" when the system id is "3" and
     * "google" for anything else. Only ids "3" and "2" actually send a request; any other id
     * builds the map and stops.
     */
    private void requestSocialLogin(String token, String username, String oauthSystemId, String autoAuthen, String secureType, String secureCode) {
        Common.showLog("Token:***" + "-----username:" + username + "------oauthSystem:" + oauthSystemId + "----------autoAuthen:" + autoAuthen + "-------secureType:" + secureType + "---------secureCode:" + secureCode);
        String event_label = "";
        if (oauthSystemId.equals("3")) {
            event_label = "fb";
        } else {
            event_label = "google";
        }
        Map<String, String> params = new HashMap<>();
        params.put("client_id", CLIENT_ID);
        params.put("client_secret", CLIENT_SECRET);
        params.put("grant_type", "password");
        params.put("service_id", "100000");
        params.put("auto_authen", autoAuthen);
        params.put("authen_social", "1");
        params.put("manufacture", Device.manufacturer);
        params.put("model_name", Device.modelName);
        params.put("operating_system", SdkConfig.PLATFORM_ANDROID + " " + Device.osVersion);
        params.put("operating_system_version", Device.osVersion);

        params.put("campaign", "");
        params.put("medium", "");
        params.put("source", "");
        params.put("agency", null);
        params.put("device_type", DEVICE_TYPE);
        params.put("device_token", DEVICE_TOKEN);
        params.put("hit_type", "event");
        params.put("event_category", "authen");
        params.put("event_action", "Login");
        params.put("event_label", event_label);

        //Social
        params.put("access_token", token);
        // The username is empty on the first attempt. The input dialog fills it after the server
        // answers "-500" or "-501".
        params.put("username", username);
        params.put("oauth_system_id", oauthSystemId);
        params.put("client_ip", CLIENT_IP);
        params.put("gatracking_id", GA_TRACKING_ID);
        params.put("gaclient_id", GA_CLIENT_ID);
        params.put("secure_type", secureType);
        params.put("secure_code", secureCode);
        params.put("game_version", GAME_VERSION);
        params.put("ads_id", ADS_ID);
        params.put("email", SDKManager.userModel.getEmail());
        params.put("sdk_version", SDK_VERSION);
        params.put("utm", Common.getPreferenceUtil(getActivity()).getString("url_install"));
        params.put("bundle_id", getActivity().getPackageName());
        params.put("direct", String.valueOf(directDownload));

        if (oauthSystemId.equals("3")) {
            requestSender.request(ActionType.TYPE_ACTION_LOGIN_FB, "/sdk/login" + QueryBuilder.toQuery(params));
        } else if (oauthSystemId.equals("2"))
            requestSender.request(ActionType.TYPE_ACTION_LOGIN_GOOGLE, "/sdk/login" + QueryBuilder.toQuery(params));
    }

    /**
     * The password value has a set priority. A stored hash is sent first, whatever was typed.
     * Otherwise empty or "null" input sends an empty value, and anything else sends its MD5 hex.
     * For example, with a stored hash present, a newly typed password is ignored unless the field
     * was focused, since focusing clears the hash.
     */
    private void requestPasswordLogin(String username, String password, String secureType, String secureCode) {
        Common.showLog("1111111111111111111111111111: " + !Common.getPreferenceUtil(getActivity()).getString(PASSWORD_PARAM_KEY).isEmpty());
        String pwd = "";
        if (Common.getPreferenceUtil(getActivity()).getString(PASSWORD_PARAM_KEY).isEmpty() == false && !Common.getPreferenceUtil(getActivity()).getString(PASSWORD_PARAM_KEY).equals("")) {
            pwd = Common.getPreferenceUtil(getActivity()).getString(PASSWORD_PARAM_KEY);
        } else if (password.equals("") || password.equals("null")) {
            pwd = "";
        } else {
            pwd = Md5Util.md5Hex(password);
        }

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", pwd);
        params.put("client_id", CLIENT_ID);
        params.put("client_secret", CLIENT_SECRET);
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
        params.put("device_type", DEVICE_TYPE);
        params.put("device_token", DEVICE_TOKEN);
        params.put("hit_type", "event");
        params.put("event_category", "authen");
        params.put("event_action", "Login");
        params.put("event_label", "vtc");

        params.put("oauth_system_id", "3");
        params.put("client_ip", CLIENT_IP);
        params.put("gatracking_id", GA_TRACKING_ID);
        params.put("gaclient_id", GA_CLIENT_ID);
        params.put("secure_type", secureType);
        params.put("secure_code", secureCode);
        params.put("game_version", GAME_VERSION);
        params.put("ads_id", ADS_ID);
        params.put("email", SDKManager.userModel.getEmail());
        params.put("sdk_version", SDK_VERSION);
        params.put("utm", Common.getPreferenceUtil(getActivity()).getString("url_install"));
        params.put("bundle_id", getActivity().getPackageName());
        params.put("direct", String.valueOf(directDownload));

        if (Common.getPreferenceUtil(getActivity()).getString(FIRST_LOGIN_KEY) != "") {
            // first_login=1 is sent only when the stored first-login username equals the typed
            // one. firstLoginState records this so that the success handler can remove the marker.
            if (Common.getPreferenceUtil(getActivity()).getString(FIRST_LOGIN_KEY).equals(username)) {
                params.put("first_login", "1");
                Common.showLog("first_login");
                firstLoginState = 1;
            }
        }
        requestSender.request(ActionType.TYPE_ACTION_LOGIN, "/sdk/login" + QueryBuilder.toQuery(params));
    }

    /**
     * Trims the text, so surrounding spaces never reach the hash; unbound views yield an empty
     * string.
     */
    private String getPassword() {
        if (this.passwordField == null) {
            return "";
        }
        return this.passwordField.getText().toString().trim();
    }

    /**
     * Asks for a username for the given social token. Confirming resends the login with autoAuthen
     * "0" and sets newRegistration, so the next social success sends the registration event.
     */
    private void showInputDialog(String socialType, String accessToken) {
        InputDialog inputDialog = new InputDialog(this.getActivity(), socialType, accessToken);
        inputDialog.setListener(new InputDialog.InputListener() {
            @Override
            public void onInputConfirmed(String username, String oauthSystemId, String token) {
                loginWithToken(token, username, oauthSystemId, "0");
                Common.showLog("Click Ok");
                newRegistration = true;
            }
        });
        inputDialog.show();
    }
}
