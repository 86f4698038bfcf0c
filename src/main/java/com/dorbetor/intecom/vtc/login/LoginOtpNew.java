/*
 * Collects a one-time password and completes a login using the username and password passed in by
 * the launching activity. On creation it requests the OTP guide text from the server. That request
 * and the later login request go through one RequestSender, and their results come back to
 * onPostExecuteSuccess or onPostExecuteError, tagged with an ActionType. A successful login stores
 * the token, account name and account id in preferences and returns the raw response as RESULT_OK.
 * The back key and the back button return RESULT_CANCELED.
 */
package com.dorbetor.intecom.vtc.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class LoginOtpNew extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		ActionCallback {
	private int width, height;
	private Context context;

	private LinearLayout otpContainer;
	private EditText otpInput;
	private String username, password;
	private String otpCode;

	private RequestSender requestSender;

	private TextView guideText;

	/**
	 * Sent as secure_type with the login. It starts as "1" and onItemSelected replaces it with the
	 * one-based position of a selection.
	 */
	private String secureType ="1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdk_ui_otp_login);
		context = this;
		otpContainer = (LinearLayout) findViewById(R.id.lout_OTP_Container);
		final Map<String, Integer> sizes = new HashMap<String, Integer>();
		sizes.putAll(Common.getOrientation(this, otpContainer));
		// sizes.get returns an Integer, and unboxing it into these int fields throws
		// NullPointerException if Common.getOrientation leaves out the "width" or "height" key.
		width = sizes.get("width");
		height = sizes.get("height");
		// The activity is its own ActionCallback, so replies to every request made here arrive in
		// this class's onPostExecute methods.
		requestSender = new RequestSender(this, this);
		setup();
	}

	private void setup() {
		// getExtras returns null when the intent has no extras, and the next line would then
		// throw. The launching activity must supply both "username" and "password".
		Bundle extras = getIntent().getExtras();
		username = extras.getString("username");
		password = extras.getString("password");
		// The account name is URI-encoded so that characters such as spaces or '&' cannot break
		// the query. The reply is handled under TYPE_ACTION_GET_OTP_GUIDE.
		requestSender.request(ActionType.TYPE_ACTION_GET_OTP_GUIDE,
				"/sdk/config/getconfigsyntax?accountname=" + Uri.encode(username), false);
		Button btnConfirm = (Button) findViewById(R.id.btn_Confirm);
		btnConfirm.setOnClickListener(this);
		Button btnBack = (Button) findViewById(R.id.btn_Back);
		btnBack.setOnClickListener(this);
		otpInput = (EditText) findViewById(R.id.edit_OTP_Code);
		guideText = (TextView) findViewById(R.id.tv_Otp_Guide);

	}

	// Validate OTP
	private boolean validateOtp() {
		// Stores the trimmed text in otpCode, which onClick then passes to doLogin as the secure
		// code. Input of only whitespace trims to "" and is rejected as empty.
		otpCode = otpInput.getText().toString().trim();
		if (otpCode.equals("")) {
			Crouton.makeText(LoginOtpNew.this,
					getString(R.string.sdk_popup_loginotp_empty_otp), Style.ALERT).show();
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_Back) {
			setResult(RESULT_CANCELED);
			finish();
		}

		else if (id == R.id.btn_Confirm) {
			if (validateOtp()) {
				doLogin(username, password, secureType, otpCode);
			}
		}
		else if (id == R.id.tv_Register_Footer) {
			// Result code 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
			// tell this exit apart from the other two.
			setResult(2);
			this.finish();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Converts the zero-based position to a one-based string. For example, position 0 gives
		// "1" and position 2 gives "3".
		secureType = String.valueOf(position+1);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	@Override
	public void onPostExecuteError(ActionType actionType, String errorCode, String message,
			String info, String response) {
		// Only login failures are shown to the user. A failed guide request is ignored here.
		if (actionType == ActionType.TYPE_ACTION_LOGIN) {
			Crouton.makeText(LoginOtpNew.this, message, Style.ALERT).show();
		}
	}

	@Override
	public void onPostExecuteSuccess(ActionType actionType, String info, String response) {

		switch (actionType) {
		case TYPE_ACTION_LOGIN:
			try {
				// If info is not a JSON object, the exception is printed and the activity stays
				// open with no result set.
				JSONObject json = new JSONObject(info);
				// Login analytics event
				SDKManager.AnalyticsLoginEvent("vtc", SdkConfig.INSTALL_URL);
				String accessToken = null, accountName = null;
				Common.showLog("Login Response:-----" + json.names());
				// optString returns "" for an absent key, so missing fields are stored as empty
				// strings rather than null.
				accessToken = json.optString(SdkConfig.ACCESS_TOKEN_KEY);
				accountName = json.optString(SdkConfig.ACCOUNT_NAME_KEY);
				Common.getPreferenceUtil(this).putString(SdkConfig.ACCESS_TOKEN_PARAM_KEY,
						accessToken);
				Common.getPreferenceUtil(this).putString(SdkConfig.USERNAME_PARAM_KEY,
						accountName);
				// Authentication type "0" is the same value that doLogin sends as authen_type.
				Common.getPreferenceUtil(this).putString(SdkConfig.AUTHEN_TYPE_PARAM_KEY, "0");

				Common.getPreferenceUtil(this).putString(SdkConfig.ACCOUNT_ID_KEY,
						json.optString(SdkConfig.ACCOUNT_ID_KEY));
				AppConstants.serverGameVersion = json.optString(SdkConfig.GAME_VERSION_KEY);

				Intent returnIntent = new Intent();
				// The caller receives the full login response body under the key "jsonUser".
				returnIntent.putExtra("jsonUser", info);
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case TYPE_ACTION_GET_OTP_GUIDE:
			try {
				// Expects a JSON array whose first element is an object holding "configValue".
				// With an empty array, get(0) throws a JSONException, which is caught below and
				// leaves the guide text unchanged.
				JSONArray json = new JSONArray(info);
				JSONObject resObj = new JSONObject(json.get(0).toString());
				String guideString = resObj.optString("configValue");

				// configValue is parsed as HTML, so markup from the server is rendered rather than
				// shown as raw tags.
				guideText.setText(Html.fromHtml(guideString));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		default:
			break;
		}
	}

	private void doLogin(String username, String password, String secureType, String secureCode) {
		Common.showLog("LoginOTP New");
		// The password is sent as its MD5 hex digest, not as the text the user typed.
		String passEnc = Md5Util.md5Hex(password);

		Map<String, String> params = new HashMap<>();
		params.put("username", username);
		params.put("password", passEnc);
		params.put("client_id", SdkConfig.CLIENT_ID);
		params.put("client_secret", SdkConfig.CLIENT_SECRET);
		params.put("grant_type", "password");
		params.put("service_id", "100000");
		params.put("authen_type", "0");
		params.put("model_name", Device.modelName);
		params.put("manufacture", Device.manufacturer);
		params.put("operating_system",
				SdkConfig.PLATFORM_ANDROID + " " + Device.osVersion);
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
		params.put("game_version", SdkConfig.VERSION_1_0);
		params.put("ads_id", SdkConfig.ADS_ID);
		params.put("email", SDKManager.userModel.getEmail());
		params.put("sdk_version", SdkConfig.SDK_VERSION);
		params.put("utm",
				Common.getPreferenceUtil(this).getString("url_install"));
		params.put("bundle_id", getPackageName());
		params.put("direct", String.valueOf(AppConstants.directDownload));

		// first_login is added only when the stored first-login account name equals the username
		// being logged in.
		if (Common.getPreferenceUtil(this).getString(SdkConfig.FIRST_LOGIN_KEY) != ""
				&& Common.getPreferenceUtil(this).getString(SdkConfig.FIRST_LOGIN_KEY)
						.equals(username)) {
			params.put("first_login", "1");
			Common.showLog("first_login");
		}

		// Credentials and the OTP are kept out of the log
		Map<String, String> logParams = new HashMap<>(params);
		logParams.remove("password");
		logParams.remove("client_secret");
		logParams.remove("secure_code");
		Common.showLog("Login VTC:" + logParams);
		// All parameters are turned into the query string of /sdk/login. The reply arrives under
		// TYPE_ACTION_LOGIN.
		requestSender.sendRequest(ActionType.TYPE_ACTION_LOGIN, "/sdk/login" + QueryBuilder.toQueryString(params));
	}
}
