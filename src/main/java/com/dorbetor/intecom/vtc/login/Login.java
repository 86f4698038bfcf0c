/*
 * Runs the SDK's login screen, which signs a user in with an account name and password, with
 * Facebook, or with Google. Each path ends in a "/sdk/login" request sent through RequestSender.
 * The replies come back to onPostExecuteSuccess or onPostExecuteError: a success stores the
 * session in preferences and SDKManager.userModel, then finishes with RESULT_OK, and an error may
 * open the OTP screen or a name-input dialog. Child screens (register, reset and change password,
 * OTP, re-login, Google sign-in) return through onActivityResult, keyed by request code. The
 * fields socialType, accessToken and newRegistration carry state between these steps, so an OTP or
 * dialog retry repeats the same kind of login.
 */
package com.dorbetor.intecom.vtc.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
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

import callbacks.ActionCallback;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.Scopes;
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
import com.dorbetor.intecom.vtc.login.changepassword.ChangePassword;
import com.dorbetor.intecom.vtc.login.register.Register;
import com.dorbetor.intecom.vtc.login.resetpassword.ResetPassword;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.vtclogin.R;

import app.integrity.SdkConfig;

import app.core.AppConstants;
import app.core.Language;
import app.core.LanguageManager;
import app.core.Md5Util;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import ui.dialogs.InputDialog;

import network.QueryBuilder;
import network.RequestSender;

import model.types.ActionType;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both the click listener for every button and text link and the ActionCallback
 * given to RequestSender, so login replies arrive back in this class.
 */
public class Login extends Activity implements View.OnClickListener, ActionCallback {
	private String[] emptyStringArray = {""};

	private EditText usernameInput;
	private EditText passwordInput;
	private TextView registerText;
	private TextView forgotPasswordText;

	private Button loginButton;
	private CheckBox savePasswordCheckBox;
	private Button facebookButton;
	private Button googleButton;
	/**
	 * Mirrors whether the password field currently masks its text; only the eye-icon branch of
	 * onClick flips it.
	 */
	private boolean passwordHidden = true;
	private LinearLayout containerView;
	private TextView errorMessageText;
	/**
	 * At most one progress dialog is referenced at a time; showProgressDialog dismisses the old
	 * one before creating a new one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Created anew on each Facebook login. onActivityResult forwards results to it only when it is
	 * non-null, so before any Facebook attempt nothing is forwarded.
	 */
	private CallbackManager callbackManager;
	/**
	 * Set to this activity in onCreate; getContext returns it, and showProgressDialog does nothing
	 * while it is still null.
	 */
	private Context context;

	/**
	 * Rebuilt on each Google login after disconnecting the previous client, and disconnected again
	 * in onDestroy.
	 */
	private GoogleApiClient googleApiClient = null;
	private RequestSender requestHelper;
	private FirebaseAnalytics firebaseAnalytics;

	private LinearLayout containerLayout;
	private Spinner languageSpinner;
	private TextView noAccountText;
	private TextView orText;

	/**
	 * Re-reads every visible label from resources, so a language picked in the spinner shows
	 * without rebuilding the layout; it needs initViews and setupLanguageSpinner to have bound the
	 * views first.
	 */
	private void applyLocalizedTexts() {
		usernameInput.setHint(getString(R.string.sdk_login_username_hint));
		passwordInput.setHint(getString(R.string.sdk_login_password_hint));
		loginButton.setText(getString(R.string.sdk_btn_login_txt));
		forgotPasswordText.setText(getString(R.string.sdk_login_forget_password_func));
		noAccountText.setText(getString(R.string.sdk_login_dont_have_account));
		registerText.setText(getString(R.string.sdk_login_register_func));
		savePasswordCheckBox.setText(getString(R.string.sdk_checkbox_save_password_txt));

		// The "or" label and the two social button texts are set only in portrait orientation; in
		// landscape they keep whatever text the layout gave them.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			orText.setText(getString(R.string.sdk_all_or_text));
			facebookButton.setText(getString(R.string.sdk_btn_login_via_facebook_txt));
			googleButton.setText(getString(R.string.sdk_btn_login_via_google_txt));
		}
	}

	/**
	 * Opens a modal, indeterminate dialog with the localized title and "processing" text; it
	 * returns early when no context has been set yet.
	 */
	private void showProgressDialog() {
		if(getContext() == null) {
			return;
		}

		// Dismissing first keeps only one dialog alive and referenced, so a later
		// dismissProgressDialog closes the one on screen.
		dismissProgressDialog();


		progressDialog = ProgressDialog.show(getContext(),
				getContext().getResources().getString(R.string.sdk_dialog_message_title),
				getContext().getResources().getString(R.string.sdk_dialog_process_txt),
				true);
	}

	/**
	 * Replaces the whole content view and rebinds every field through initViews; it runs from
	 * onCreate, after a cancelled re-login and after an auto-login error.
	 */
	private void showLoginLayout() {
		Common.showLog("initShowLogin");
		setContentView(R.layout.sdk_ui_login_current);
		containerLayout = findViewById(R.id.lout_Container);
		initViews();
	}

	/**
	 * Fills the language spinner with the names from LanguageManager and selects the current
	 * language. A pick stores the language, copies it into the shared user model and relabels the
	 * screen.
	 */
	private void setupLanguageSpinner() {
		languageSpinner = findViewById(R.id.spLanguage);
		noAccountText = findViewById(R.id.tv_chua_co_tai_khoan);
		orText = findViewById(R.id.tv_hoac);

		final Language language = LanguageManager.getLanguage(this);
		final List<Language> languages = LanguageManager.getLanguages(this);

		// With a null or empty language list the spinner gets no adapter and no listener, so
		// picking a language has no effect.
		if (languages == null || languages.size() == 0) {
			return;
		}

		String[] languageNames = new String[languages.size()];

		for (int i = 0; i < languages.size(); i++) {
			languageNames[i] = languages.get(i).getName();
		}

		ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, R.layout.sdk_spiner_item, languageNames);
		languageAdapter.setDropDownViewResource(R.layout.sdk_spiner_dropdown);

		languageSpinner.setAdapter(languageAdapter);
		// The current language's index is used as the spinner position, so indices have to match
		// the order of getLanguages.
		languageSpinner.setSelection(language.getIndex());

		languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Language language = languages.get(position);
				LanguageManager.setLanguage(language, Login.this);

				SDKManager.userModel.setLanguage(language);
				applyLocalizedTexts();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Rejects the form with an alert when the trimmed username or the raw password is empty. The
	 * password is not trimmed here, so "   " passes, yet getPassword later trims it to "".
	 */
	private boolean validateInput() {
		String username = usernameInput.getText().toString().trim();
		String password = passwordInput.getText().toString();

		if (username.equals("") || password.equals("")) {
			Crouton.makeText(Login.this, getString(R.string.sdk_login_error_user_or_pass), Style.ALERT).show();
			return false;
		}

		return true;
	}

	/**
	 * Kind of the last login: "0" for account and password, "3" for Facebook, "2" for Google. The
	 * OTP branch of onActivityResult reads it to repeat the same kind of login.
	 */
	String socialType = "0";
	/**
	 * Last social token, kept so an OTP retry or the name-input dialog can resend it.
	 */
	String accessToken;
	/**
	 * Set only after the name-input dialog is confirmed; a following successful social login
	 * reports a completed-registration event and then clears it.
	 */
	private boolean newRegistration = false;
	/**
	 * Starts a Facebook login with no extra read permissions. On success the token is sent to the
	 * SDK server as socialType "3" with autoAuthen "1"; cancel or error only shows a toast.
	 */
	private void facebookLogin() {
		newRegistration = false;
		// A fresh CallbackManager per attempt. The SDK delivers its result through
		// onActivityResult, which passes it to this manager, and the manager hands it to the
		// callback registered just below.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().logInWithReadPermissions(this,
				Collections.emptyList());
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						loginResult.getAccessToken().getUserId();
						String token = loginResult.getAccessToken().getToken();
						// The token is stored in the field as well, so an OTP retry in
						// onActivityResult can send it again.
						accessToken = token;
						socialType ="3";
						loginWithToken(token,"",socialType,"1" );
					}

					@Override
					public void onCancel() {
						Toast.makeText(context, "Login attempt canceled.", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(FacebookException e) {
						Log.e("mytag","Login Unsuccess:"+e.toString());
						Common.showLog("Login Unsuccess:"+e.toString());
						Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
					}
				});

	}

	/**
	 * Builds Google sign-in options asking for email, profile, id, an id token and a server auth
	 * code for the configured client id, then starts the sign-in screen with request code 0.
	 */
	private void googleLogin() {
		newRegistration = false;
		if (googleApiClient != null) {
			googleApiClient.disconnect();
		}
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestProfile()
				.requestId()
				.requestIdToken(SdkConfig.GOOGLE_CLIENT_ID)
				.requestServerAuthCode(SdkConfig.GOOGLE_CLIENT_ID, false)
				.build();
		Common.showLog("VTCString.GOOGLE_CLIENT_ID:" + SdkConfig.GOOGLE_CLIENT_ID);
		googleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.addApi(Plus.API)
				.addScope(new Scope(Scopes.PROFILE))
				.build();

		Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
		// Request code 0 is the one onActivityResult checks to read a Google sign-in result.
		startActivityForResult(intent, 0);
		// This dialog stays up until handleGoogleSignInResult fails or the token exchange
		// finishes, either of which dismisses it.
		showProgressDialog();
		googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Common.showLog("onActivityResult");
		Common.showLog("requestCode: " + requestCode + "----resultCode: " + resultCode);

		if (requestCode == 0) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			// A result Google cannot parse ends the handling here, so the Facebook and switch
			// branches below are skipped for it.
			if (result == null)
				return;
			handleGoogleSignInResult(result);
		}
		if (resultCode == Activity.RESULT_OK) {
			// Every OK result goes to the Facebook callback manager, whatever its request code,
			// once a Facebook login has been started.
			if (callbackManager != null) {
				callbackManager.onActivityResult(requestCode, resultCode, data);
			}
			switch (requestCode) {
				case 1: // register
					if (data != null) {
						// Registration returns the new account name and password in its extras,
						// and they are put into the form for the next login.
						String username = String.valueOf(data.getExtras().get("accountName"));
						String password = String.valueOf(data.getExtras().get("password"));
						usernameInput.setText(username);
						passwordInput.setText(password);
						// Removing the saved hash makes requestVtcLogin hash the newly filled
						// password instead of sending an older stored one.
						Common.getPreferenceUtil(this).remove(SdkConfig.PASSWORD_PARAM_KEY);
						Crouton.makeText(Login.this, data.getExtras().get("description").toString(), Style.CONFIRM).show();
					}
					break;
				case 3: // reset password
					Crouton.makeText(Login.this, getString(R.string.sdk_popup_forget_pass_success), Style.CONFIRM).show();
					break;
				case 2: // change password
					Crouton.makeText(Login.this, getString(R.string.sdk_popup_change_pass_success), Style.CONFIRM).show();
					break;
				case 6: // re-login
					Common.showLog("REQUEST_CODE_RELOGIN");
					// ReLogin returns the original server reply; its "info" object goes to
					// handleLoginSuccess, which finishes this activity.
					String responseData = data.getExtras().getString("responseData");
					try {
						JSONObject jsonObject = new JSONObject(responseData);
						handleLoginSuccess(jsonObject.optJSONObject("info").toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 9: // OTP
					// The OTP screen returns a secure type and code, and the last login is
					// repeated with them: Facebook for "3", Google for "2", otherwise account and
					// password.
					String secureCode = String.valueOf(data.getExtras().get(SdkConfig.SECURE_CODE_KEY));
					String secureType = String.valueOf(data.getExtras().get(SdkConfig.SECURE_TYPE_KEY));
					Common.showLog("socialType:" + socialType);
					if (socialType.equals("3")) {
						loginWithSocialToken(accessToken, "", "3", "1", secureType, secureCode);
					} else if (socialType.equals("2")) {
						loginWithSocialToken(accessToken, "", "2", "1", secureType, secureCode);
					} else {
						requestVtcLogin(getUsername(), getPassword(), secureType, secureCode);
					}
					break;
				default:
					break;
			}
		} else if (resultCode == 2) {
			// A result code of 2 from the reset-password screen opens registration instead.
			if (requestCode == 3) {
				Intent intent = new Intent(Login.this, RegisterNew.class);
				startActivityForResult(intent, 1);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// Cancelling re-login clears the stored token, username, password hash, authen type
			// and account id, then rebuilds the form, which therefore shows empty fields because
			// initViews reads them from these keys.
			if (requestCode == 6) {
				Common.showLog("REQUEST_CODE_RELOGIN");
				Common.getPreferenceUtil(this).remove(SdkConfig.ACCESS_TOKEN_PARAM_KEY);
				Common.getPreferenceUtil(this).remove(SdkConfig.USERNAME_PARAM_KEY);
				Common.getPreferenceUtil(this).remove(SdkConfig.PASSWORD_PARAM_KEY);
				Common.getPreferenceUtil(this).remove(SdkConfig.AUTHEN_TYPE_PARAM_KEY);
				Common.getPreferenceUtil(this).remove(SdkConfig.ACCOUNT_ID_KEY);
				showLoginLayout();
			} else if (callbackManager != null) {
				callbackManager.onActivityResult(requestCode, resultCode, data);
			}
		} else if (resultCode == Activity.RESULT_FIRST_USER) {
			// Registration can end with a social token instead; its token, social type and authen
			// flag are sent as a social login.
			if (requestCode == 1 & data != null) {
				accessToken = String.valueOf(data.getExtras().get("accesToken"));
				socialType = String.valueOf(data.getExtras().get("socialType"));
				String authenLogin = String.valueOf(data.getExtras().get("authenLogin"));
				loginWithToken(accessToken, "", socialType, authenLogin);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		int id = v.getId();
		if (id == R.id.tv_Register) {
			intent = new Intent(this, RegisterNew.class);
			startActivityForResult(intent, 1);
		} else if (id == R.id.tv_Change_Password) {
			intent = new Intent(this, ChangePassword.class);
			startActivityForResult(intent, 2);
		} else if (id == R.id.btn_Login) {
			if (validateInput()) {
				Log.e("TAG", "user: " + getUsername());
				// Only the username is logged; the password is masked.
				Log.e("TAG", "pass: ***");
				requestVtcLogin(getUsername(), getPassword(), null, null);
			}
		} else if (id == R.id.btn_LoginFacebook) {
			// Facebook login runs only when an app id is configured, and any current Facebook
			// session is logged out first so a new login is performed.
			if (SdkConfig.FACEBOOK_APP_ID != null && !SdkConfig.FACEBOOK_APP_ID.isEmpty()) {
				if (AccessToken.getCurrentAccessToken() != null) {
					LoginManager.getInstance().logOut();
				}
				facebookLogin();
			}
		} else if (id == R.id.btn_LoginGoogle) {
			// Google login runs only when a client id is configured; otherwise the click does
			// nothing.
			if (SdkConfig.GOOGLE_CLIENT_ID != null && !SdkConfig.GOOGLE_CLIENT_ID.isEmpty()) {
				googleLogin();
			}
		} else if (id == R.id.img_Password) {
			// Setting the transformation method to null shows the plain text, and the password
			// transformation masks it again.
			if (passwordHidden) {
				passwordInput.setTransformationMethod(null);
				passwordHidden = false;
			} else {
				passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				passwordHidden = true;
			}
		} else if (id == R.id.tv_ResetPassword) {
			intent = new Intent(this, ResetPassword.class);
			startActivityForResult(intent, 3);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Creates the request sender with this activity as its callback, stores the context and
		// gets the analytics instance. Both branches of the check build the login form.
		super.onCreate(savedInstanceState);
		requestHelper = new RequestSender(this, this);
		context = this;
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		if (!Common.getPreferenceUtil(this).getString(SdkConfig.ACCESS_TOKEN_PARAM_KEY).isEmpty() && AppConstants.openRegisterFirst != 1) {
			showLoginLayout();
		} else { // show login layout
			showLoginLayout();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (googleApiClient != null) {
			googleApiClient.disconnect();
		}
		Crouton.cancelAllCroutons();
	}


	@Override
	public void onPostExecuteError(ActionType actionType, String errorCode, String message,
	                               String info, String response) {
		Common.showLog("ErrorCode-----" + errorCode);
		Common.showLog("Msg-----" + message);
		Common.showLog("Info-----" + info);

		if (actionType == ActionType.TYPE_ACTION_LOGIN) {
			// For an account login, error code "-1000" opens the OTP screen with request code 9,
			// and its result repeats the login with the code.
			if (errorCode.equals("-1000")) {
				Intent intent = new Intent(Login.this, LoginOtp.class);
				startActivityForResult(intent, 9);
			}
		} else if (actionType == ActionType.TYPE_ACTION_LOGIN_FB || actionType == ActionType.TYPE_ACTION_LOGIN_GOOGLE) {
			// For social logins, "-500" and "-501" both open the name-input dialog with the
			// current social type and token, and "-1000" opens the OTP screen as for account
			// logins.
			if (errorCode.equals("-500")) {
				showConfirmDialog(socialType, accessToken);
			} else if (errorCode.equals("-501")) {
				showConfirmDialog(socialType, accessToken);
			} else if (errorCode.equals("-1000")) {
				Intent intent = new Intent(Login.this, LoginOtp.class);
				startActivityForResult(intent, 9);
			}
		} else if (actionType == ActionType.TYPE_ACTION_AUTO_LOGIN) {
			if (message.equals("") || message.equals("null")) {
				showLoginLayout();
			} else {
				showLoginLayout();
			}
			return;
		}

		// An empty or "null" message shows the generic error string. Otherwise an English user
		// sees a fixed localized failure text, and any other language sees the server's message.
		if (message.equals("") || message.equals("null")) {
			Crouton.makeText(Login.this, getResources().getString(R.string.sdk_error_message), Style.ALERT).show();
		} else {
			if(LanguageManager.isEnglish(Login.this)) {
				Crouton.makeText(Login.this, getString(R.string.sdk_popup_login_fail_2), Style.ALERT).show();
			} else {
				Crouton.makeText(Login.this, message, Style.ALERT).show();
			}
		}
	}

	@Override
	public void onPostExecuteSuccess(ActionType actionType, String info, String response) {
		if (!info.equals("") && !info.equals("null")) {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(info);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String token;
			if (actionType == ActionType.TYPE_ACTION_LOGIN_FB) {
				// A Facebook login stores authen type "1" and socialType "3", and reports a
				// registration event only when it followed a confirmed name-input dialog.
				SDKManager.AnalyticsLoginEvent("fb", SdkConfig.INSTALL_URL);
				if (newRegistration) {
					newRegistration = false;
					Map<String, Object> map = new HashMap<>();
					map.put("fb_mobile_complete_registration", 1);
					SDKManager.hitActivityAppsFlyer(Login.this, "fb_mobile_complete_registration", map);
				}
				Common.showLog("Login FB Response:-----" + jsonObject.names());
				token = jsonObject.optString(SdkConfig.ACCESS_TOKEN_KEY);
				String accountName = jsonObject.optString(SdkConfig.ACCOUNT_NAME_KEY);
				Common.getPreferenceUtil(Login.this).putString(SdkConfig.ACCESS_TOKEN_PARAM_KEY, token);
				Common.getPreferenceUtil(Login.this).putString(SdkConfig.USERNAME_PARAM_KEY, accountName);
				// Social logins drop any saved password hash, so a later account login hashes what
				// is typed.
				Common.getPreferenceUtil(Login.this).remove(SdkConfig.PASSWORD_PARAM_KEY);
				Common.getPreferenceUtil(Login.this).putString(SdkConfig.AUTHEN_TYPE_PARAM_KEY, "1");
				Common.getPreferenceUtil(Login.this).putString(SdkConfig.ACCOUNT_ID_KEY, jsonObject.optString(SdkConfig.ACCOUNT_ID_KEY));
				AppConstants.serverGameVersion = jsonObject.optString(SdkConfig.GAME_VERSION_KEY);

				socialType = "3";
				handleLoginSuccess(info);
			} else if (actionType == ActionType.TYPE_ACTION_LOGIN) {
				SDKManager.AnalyticsLoginEvent("vtc", SdkConfig.INSTALL_URL);
				Common.showLog("Login Response:-----" + jsonObject.names());
				token = jsonObject.optString(SdkConfig.ACCESS_TOKEN_KEY);
				String accountName = jsonObject.optString(SdkConfig.ACCOUNT_NAME_KEY);
				Common.getPreferenceUtil(Login.this).putString(SdkConfig.ACCESS_TOKEN_PARAM_KEY, token);
				Common.getPreferenceUtil(Login.this).putString(SdkConfig.USERNAME_PARAM_KEY, accountName);
				// With "save password" ticked, a hash is stored only when none is saved yet. For
				// example, a first login with "abc" stores md5Hex("abc"). On the next launch the
				// form is pre-filled, and requestVtcLogin sends that stored hash, not the field
				// text.
				if (savePasswordCheckBox != null && savePasswordCheckBox.isChecked()) {
					String passwordHash = "";
					if ((Common.getPreferenceUtil(Login.this)
							.getString(SdkConfig.PASSWORD_PARAM_KEY)
							.equals(""))
							|| (Common.getPreferenceUtil(Login.this)
							.getString(SdkConfig.PASSWORD_PARAM_KEY)
							.isEmpty())) {
						if (getPassword().equals("") || getPassword().equals("null")) {
							passwordHash = "";
						} else {
							passwordHash = Md5Util.md5Hex(getPassword());
						}
						Common.getPreferenceUtil(Login.this).putString(SdkConfig.PASSWORD_PARAM_KEY, passwordHash);
					}
				} else {
					// Unticked, the saved hash is removed, so the next launch leaves the password
					// field empty.
					Common.getPreferenceUtil(Login.this).remove(SdkConfig.PASSWORD_PARAM_KEY);
				}
				Common.getPreferenceUtil(Login.this).putString(SdkConfig.AUTHEN_TYPE_PARAM_KEY, "0");
				Common.getPreferenceUtil(Login.this).putString(SdkConfig.ACCOUNT_ID_KEY, jsonObject.optString(SdkConfig.ACCOUNT_ID_KEY));
				AppConstants.serverGameVersion = jsonObject.optString(SdkConfig.GAME_VERSION_KEY);
				socialType = "0";
				handleLoginSuccess(info);
				// clear the first-login marker
				if (firstLoginFlag == 1){
					Common.getPreferenceUtil(this).remove(SdkConfig.FIRST_LOGIN_KEY);
					firstLoginFlag = 0;
				}
			} else if (actionType == ActionType.TYPE_ACTION_LOGIN_GOOGLE) {
				// A Google login stores authen type "2" and socialType "2".
				SDKManager.AnalyticsLoginEvent("google", SdkConfig.INSTALL_URL);
				if (newRegistration) {
					newRegistration = false;
					Map<String, Object> map = new HashMap<>();
					map.put("gg_mobile_complete_registration", 1);
					SDKManager.hitActivityAppsFlyer(Login.this, "gg_mobile_complete_registration", map);
				}
				Common.showLog("Login GG Response:-----" + jsonObject.names());
				token = jsonObject.optString(SdkConfig.ACCESS_TOKEN_KEY);
				String accountName = jsonObject.optString(SdkConfig.ACCOUNT_NAME_KEY);
				Common.getPreferenceUtil(Login.this).putString(SdkConfig.ACCESS_TOKEN_PARAM_KEY, token);
				Common.getPreferenceUtil(Login.this).putString(SdkConfig.USERNAME_PARAM_KEY, accountName);
				Common.getPreferenceUtil(Login.this).remove(SdkConfig.PASSWORD_PARAM_KEY);
				Common.getPreferenceUtil(Login.this).putString(SdkConfig.AUTHEN_TYPE_PARAM_KEY, "2");
				Common.getPreferenceUtil(Login.this).putString(SdkConfig.ACCOUNT_ID_KEY, jsonObject.optString(SdkConfig.ACCOUNT_ID_KEY));
				AppConstants.serverGameVersion = jsonObject.optString(SdkConfig.GAME_VERSION_KEY);
				socialType = "2";
				handleLoginSuccess(info);
			} else if (actionType == ActionType.TYPE_ACTION_AUTO_LOGIN) {
				Common.showLog("Get AUTO Response:-----" + jsonObject.names());
				token = jsonObject.optString(SdkConfig.ACCESS_TOKEN_KEY);
				String accountName = jsonObject.optString(SdkConfig.ACCOUNT_NAME_KEY);
				Common.getPreferenceUtil(Login.this).putString(SdkConfig.ACCESS_TOKEN_PARAM_KEY, token);
				Common.getPreferenceUtil(Login.this).putString(SdkConfig.USERNAME_PARAM_KEY, accountName);
				Common.getPreferenceUtil(Login.this).putString(SdkConfig.ACCOUNT_ID_KEY, jsonObject.optString(SdkConfig.ACCOUNT_ID_KEY));
				AppConstants.serverGameVersion = jsonObject.optString(SdkConfig.GAME_VERSION_KEY);
				Intent intent = new Intent(Login.this, ReLogin.class);
				Bundle bundle = new Bundle();
				bundle.putString("responseData", response);
				intent.putExtras(bundle);
				startActivityForResult(intent, 6);
			}
		}
	}

	/**
	 * Finishes a login from the server's info JSON. It logs an analytics login event and an
	 * AppsFlyer "af_login" event, copies the session fields into SDKManager.userModel, then sets
	 * RESULT_OK and finishes. If the JSON does not parse, nothing changes and the activity stays
	 * open.
	 */
	private void handleLoginSuccess(String info) {
		JSONObject json;
		Common.showLog("initCallBack");
		try {
			json = new JSONObject(info);

			Bundle bundle = new Bundle();
			bundle.putString("accountId", json.optString("accountId"));
			bundle.putString("accountName", json.optString("accountName"));
			bundle.putString("email", json.optString("email"));
			this.firebaseAnalytics.logEvent("LOGIN_ANDROID", bundle);

			HashMap<String, Object> eventValue = new HashMap<>();
			eventValue.put("af_login", json.optString("accountId"));
			SDKManager.hitActivityAppsFlyer(Login.this, "af_login", eventValue);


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

			// A failure in pushContent is caught so that it cannot stop setResult and finish
			// below.
			try {
				SDKManager.pushContent(json.optString("accountName"), 1);
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			setResult(Activity.RESULT_OK);
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the trimmed username, or "" before initViews has bound the field.
	 */
	private String getUsername() {
		if (usernameInput == null)
			return "";
		else
			return usernameInput.getText().toString().trim();
	}

	// Exchanges the Google server auth code for an access token
	private void exchangeGoogleAuthCode(String authCode) {
		// A new HTTP client posts the auth code with this app's Google client id and secret as a
		// form, using the authorization_code grant.
		OkHttpClient client = new OkHttpClient();
		String url = "https://www.googleapis.com/oauth2/v4/token";
		Common.showLog("Authen Code received");
		RequestBody formBody = new FormEncodingBuilder()
				.add("grant_type", "authorization_code")
				.add("client_id", SdkConfig.GOOGLE_CLIENT_ID)
				.add("client_secret", SdkConfig.GOOGLE_CLIENT_SECRET)
				.add("redirect_uri", "")
				.add("code", authCode)
				.build();
		Request request = new Request.Builder()
				.url(url)
				.post(formBody)
				.build();
		// The call is asynchronous and its callbacks run off the main thread, so UI work and the
		// SDK login are posted back with runOnUiThread.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Common.showLog("LOG" + e.toString());
				dismissProgressDialog();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Crouton.makeText(Login.this, getString(R.string.sdk_popup_login_fail), Style.ALERT).show();
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					dismissProgressDialog();
					// A body that is not JSON is only printed as a stack trace; no alert appears
					// and no login request is sent.
					JSONObject json = new JSONObject(response.body().string());
					Common.showLog("Response:-----" + json.names());
					Common.showLog("Access Token:-----" + (json.optString("access_token").isEmpty() ? "" : "***"));
					// An absent "access_token" gives "", which is still sent to the SDK server as
					// the Google token.
					final String accessToken = json.optString("access_token");

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The outer field is set explicitly because the local variable has the
							// same name; the OTP retry reads the field.
							Login.this.accessToken = accessToken;
							socialType = "2";
							loginWithToken(accessToken, "", "2", "1");
						}
					});

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Binds the login form's views, sets their listeners and fills them from preferences. It also
	 * shows the SDK and app versions, shows or hides the social buttons by flag, and either opens
	 * registration or sets up the language spinner.
	 */
	private void initViews() {
		containerView = (LinearLayout) findViewById(R.id.lout_container_view);
		savePasswordCheckBox = (CheckBox) findViewById(R.id.checkBox_SavePassword);
		savePasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					savePasswordCheckBox.setTextColor(Color.BLACK);
				} else {
					savePasswordCheckBox.setTextColor(Color.GRAY);
				}
			}
		});
		usernameInput = (EditText) findViewById(R.id.txt_UserName);
		// A stored username of "null" is treated as no username.
		if (!Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY).isEmpty()) {
			if (Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY).equals("null")) {
				usernameInput.setText("");
			} else {
				usernameInput.setText(Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY));
			}
		} else {
			usernameInput.setText("");
		}
		passwordInput = (EditText) findViewById(R.id.txt_Password);

		// Focusing the password field clears it and the saved hash, so the user types a fresh
		// password and requestVtcLogin hashes that instead.
		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					passwordInput.setText("");
					Common.getPreferenceUtil(Login.this).remove(SdkConfig.PASSWORD_PARAM_KEY);
				}
			}
		});
		// With a saved hash other than "null", the field shows eight fixed characters and the
		// checkbox is ticked; the hash itself stays in preferences and is what requestVtcLogin
		// sends.
		if (!Common.getPreferenceUtil(this).getString(SdkConfig.PASSWORD_PARAM_KEY).isEmpty()
				&& !Common.getPreferenceUtil(this).getString(SdkConfig.PASSWORD_PARAM_KEY).equals("")) {
			if (Common.getPreferenceUtil(this).getString(SdkConfig.PASSWORD_PARAM_KEY).equals("null")) {
				passwordInput.setText("");
				savePasswordCheckBox.setChecked(false);
			} else {
				passwordInput.setText("11111111");
				savePasswordCheckBox.setChecked(true);
			}
		} else {
			passwordInput.setText("");
			savePasswordCheckBox.setChecked(false);
		}

		PackageInfo pInfo = null;
		try {
			// The app's version name is stored globally as well as shown, and a lookup failure
			// leaves the previous value in place.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			AppConstants.appVersionName = pInfo.versionName;
			Common.showLog("Version Code: " + AppConstants.appVersionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		TextView sdkVersionText = (TextView) findViewById(R.id.tv_SdkVersion);
		TextView appVersionText = (TextView) findViewById(R.id.tv_GameVersion);
		sdkVersionText.setText(getResources().getString(R.string.sdk_sdk_version_title) + SdkConfig.SDK_VERSION);
		appVersionText.setText(getResources().getString(R.string.sdk_game_version_title) + AppConstants.appVersionName);

		registerText = (TextView) findViewById(R.id.tv_Register);
		registerText.setOnClickListener(Login.this);
		TextView changePasswordText = (TextView) findViewById(R.id.tv_Change_Password);
		changePasswordText.setOnClickListener(Login.this);
		this.forgotPasswordText = (TextView) findViewById(R.id.tv_ResetPassword);
		this.forgotPasswordText.setOnClickListener(Login.this);
		ImageView showHidePasswordImageView = (ImageView) findViewById(R.id.img_Password);
		showHidePasswordImageView.setOnClickListener(Login.this);
		loginButton = (Button) findViewById(R.id.btn_Login);
		loginButton.setOnClickListener(Login.this);

		//Hien thi phuong thuc dang nhap Facebook
		facebookButton = (Button) findViewById(R.id.btn_LoginFacebook);
		facebookButton.setOnClickListener(Login.this);
		// Each social button is shown only when its flag equals 1, and is otherwise removed from
		// the layout.
		if (AppConstants.showFacebookButton == 1) {
			facebookButton.setVisibility(View.VISIBLE);
		} else {
			facebookButton.setVisibility(View.GONE);
		}

		//Hien thi phuong thuc dang nhap Google
		googleButton = (Button) findViewById(R.id.btn_LoginGoogle);
		googleButton.setOnClickListener(Login.this);
		if (AppConstants.showGoogleButton == 1) {
			googleButton.setVisibility(View.VISIBLE);
		} else {
			googleButton.setVisibility(View.GONE);
		}
		errorMessageText = (TextView) findViewById(R.id.tv_ErrorMsg);

		// Registration opens at most once per flag: the flag is reset to 0 right after. In that
		// case the language spinner is not set up.
		if (AppConstants.openRegisterFirst == 1) {
			Intent intent = new Intent(this, Register.class);
			startActivityForResult(intent, 1);
			AppConstants.openRegisterFirst = 0;
		} else {
			this.setupLanguageSpinner();
		}
	}

	/**
	 * A successful Google sign-in with an account goes on to the server auth-code exchange; a
	 * success with no account, or a failure, shows the login-failed alert.
	 */
	private void handleGoogleSignInResult(GoogleSignInResult result) {
		if (result.isSuccess()) {
			Common.showLog("Google:isSuccess:" + result.isSuccess());
			if (result.getSignInAccount() == null) {
				Crouton.makeText(Login.this, getString(R.string.sdk_popup_login_fail), Style.ALERT).show();
			} else {
				exchangeGoogleAuthCode(result.getSignInAccount().getServerAuthCode());
			}
		} else {
			// Only the failure branch dismisses the dialog here; on success it stays up until the
			// token exchange ends.
			dismissProgressDialog();
			Common.showLog("Login failed:handleSignInResult:" + result.getStatus());
			Crouton.makeText(Login.this, getString(R.string.sdk_popup_login_fail), Style.ALERT).show();
		}
	}

	/**
	 * Dismisses the current dialog and drops the reference, so repeated calls do nothing.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected Context getContext() {
		return context;
	}

	/**
	 * Builds the social login query with client credentials, device details, tracking values and
	 * the token, then sends it to "/sdk/login". The ActionType is chosen by oauthSystemID: "3" for
	 * Facebook, "2" for Google. Any other id builds the parameters but sends nothing, so no reply
	 * arrives.
	 */
	private void loginWithSocialToken(final String accessToken, String username,
									  final String oauthSystemID, String autoAuthen,
									  String secureType, String secureCode) {
		Common.showLog("Token:" + (accessToken == null || accessToken.isEmpty() ? "" : "***") + "-----username:" + username + "------oauthSystem:"
				+ oauthSystemID
				+ "----------autoAuthen:" + autoAuthen + "-------secureType:" + secureType
				+ "---------secureCode:" + secureCode);
		// Only "3" is labelled "fb"; any other id is labelled "google".
		String label = oauthSystemID.equals("3") ? "fb" : "google";
		Map<String, String> params = new HashMap<>();
		params.put("client_id", SdkConfig.CLIENT_ID);
		params.put("client_secret", SdkConfig.CLIENT_SECRET);
		params.put("grant_type", "password");
		params.put("service_id", "100000");
		params.put("auto_authen", autoAuthen);
		params.put("authen_social", "1");
		params.put("manufacture", Device.manufacturer);
		params.put("model_name", Device.modelName);
		params.put("operating_system", SdkConfig.OPERATING_SYSTEM + " " + Device.osVersion);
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
		params.put("event_label", label);
		params.put("access_token", accessToken);
		params.put("username", username);
		params.put("oauth_system_id", oauthSystemID);
		params.put("client_ip", SdkConfig.CLIENT_IP);
		params.put("gatracking_id", SdkConfig.GA_TRACKING_ID);
		params.put("gaclient_id", SdkConfig.GA_CLIENT_ID);
		params.put("secure_type", secureType);
		params.put("secure_code", secureCode);
		params.put("game_version", SdkConfig.GAME_VERSION);
		params.put("ads_id", SdkConfig.ADS_ID);
		params.put("email", SDKManager.userModel.getEmail());
		params.put("sdk_version", SdkConfig.SDK_VERSION);
		params.put("utm", Common.getPreferenceUtil(this).getString("url_install"));
		params.put("bundle_id", getPackageName());
		params.put("direct", String.valueOf(AppConstants.directDownload));

		if (oauthSystemID.equals("3")) {
			requestHelper.sendRequest(ActionType.TYPE_ACTION_LOGIN_FB, "/sdk/login" + QueryBuilder.toQueryString(params));
		} else if (oauthSystemID.equals("2")) {
			requestHelper.sendRequest(ActionType.TYPE_ACTION_LOGIN_GOOGLE, "/sdk/login" + QueryBuilder.toQueryString(params));
		}
	}


	/**
	 * Shorthand for a social login without OTP values; secure type and code go out as null.
	 */
	private void loginWithToken(String accessToken, String username, String oauthSystem, String autoAuthen) {
		loginWithSocialToken(accessToken, username, oauthSystem, autoAuthen, null, null);
	}

	/**
	 * Trims the password, so leading or trailing spaces are never part of the hashed value.
	 */
	private String getPassword() {
		if (passwordInput == null)
			return "";
		else
			return passwordInput.getText().toString().trim();
	}

	/**
	 * Sends an account login. The stored hash wins whenever one is saved; otherwise an empty or
	 * "null" password sends "", and anything else sends md5Hex of the trimmed text. For example,
	 * with no saved hash, "abc" is sent as md5Hex("abc").
	 */
	private void requestVtcLogin(String username, String password, String secureType, String secureCode) {
		Common.showLog("1111111111111111111111111111: " + !Common.getPreferenceUtil(this).getString(SdkConfig.PASSWORD_PARAM_KEY).isEmpty());
		String passwordHash;
		if (!Common.getPreferenceUtil(this).getString(SdkConfig.PASSWORD_PARAM_KEY).isEmpty() && !Common.getPreferenceUtil(this).getString(SdkConfig.PASSWORD_PARAM_KEY).equals("")) {
			passwordHash = Common.getPreferenceUtil(this).getString(SdkConfig.PASSWORD_PARAM_KEY);
		} else if (password.equals("") || password.equals("null")) {
			passwordHash = "";
		} else {
			passwordHash = Md5Util.md5Hex(password);
		}
		Map<String, String> params = new HashMap<>();
		params.put("username", username);
		params.put("password", passwordHash);
		params.put("client_id", SdkConfig.CLIENT_ID);
		params.put("client_secret", SdkConfig.CLIENT_SECRET);
		params.put("grant_type", "password");
		params.put("service_id", "100000");
		params.put("authen_type", "0");
		params.put("model_name", Device.modelName);
		params.put("manufacture", Device.manufacturer);
		params.put("operating_system", SdkConfig.OPERATING_SYSTEM + " " + Device.osVersion);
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
		params.put("utm", Common.getPreferenceUtil(this).getString("url_install"));
		params.put("bundle_id", getPackageName());
		params.put("direct", String.valueOf(AppConstants.directDownload));
		//first login
		if (Common.getPreferenceUtil(this).getString(SdkConfig.FIRST_LOGIN_KEY) == "") {

		} else if (Common.getPreferenceUtil(this).getString(SdkConfig.FIRST_LOGIN_KEY).equals(username)) {
			params.put("first_login", "1");
			Common.showLog("first_login");
			firstLoginFlag = 1;
		}
		Common.showLog("Login VTC:" + params);
		requestHelper.sendRequest(ActionType.TYPE_ACTION_LOGIN, "/sdk/login" + QueryBuilder.toQueryString(params));
	}

	/**
	 * Set to 1 by requestVtcLogin when first_login is sent, and reset by onPostExecuteSuccess
	 * after the marker is removed.
	 */
	private int firstLoginFlag = 0;
	// Shows the input dialog and retries the social login with the values it returns
	private void showConfirmDialog(final String socialType, final String accessToken) {
		InputDialog dialog = new InputDialog(Login.this, socialType, accessToken);
		dialog.setListener(new InputDialog.InputListener() {
			@Override
			public void onInputConfirmed(String accountName, String socialType, String accessToken) {
				// The confirmed account name is sent with the same token and social type, and
				// autoAuthen is "0" instead of "1". newRegistration then makes a successful reply
				// report a completed registration.
				loginWithToken(accessToken, accountName, socialType, "0");
				Common.showLog("Click Ok");
				newRegistration = true;
			}
		});
		dialog.show();
	}

}
