/*
 * Shows a password screen with a show/hide toggle, a save-password checkbox and a link that opens
 * ResetPassword for a result. Tapping login reads the field into password and shows an alert when
 * it is empty. The RequestSender is created with this activity as its callback, and both callback
 * methods have empty bodies. The back key returns RESULT_CANCELED to the caller.
 */
package com.dorbetor.intecom.vtc.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.login.resetpassword.ResetPassword;
import com.dorbetor.intecom.vtc.vtclogin.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import network.RequestSender;
import callbacks.ActionCallback;
import model.types.ActionType;

import java.util.HashMap;
import java.util.Map;

public class LoginPassword extends Activity implements View.OnClickListener, ActionCallback {
	private int width;
	private int height;
	private Context context;
	private FirebaseAnalytics mFirebaseAnalytics;

	private LinearLayout container;
	private EditText passwordInput;
	private Button loginButton;
	private TextView forgetPasswordText;
	private TextView errorText;
	private CheckBox savePasswordBox;

	/**
	 * Holds the text last read by validatePassword. It starts empty until the login button is
	 * tapped.
	 */
	private String password = "";

	/**
	 * Starts true, so the first tap on the password image shows the text in plain form and the
	 * next tap masks it again.
	 */
	private boolean passwordHidden = true;

	private RequestSender requestSender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestSender = new RequestSender(this, this);
		setContentView(R.layout.sdk_ui_login_password);
		context = this;

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		container = (LinearLayout) findViewById(R.id.lout_LoginPass_Container);
		final Map<String, Integer> sizes = new HashMap<String, Integer>();
		sizes.putAll(Common.getOrientation(this, container));
		width = sizes.get("width");
		height = sizes.get("height");

		initViews();
	}

	private void initViews() {

		passwordInput = (EditText) findViewById(R.id.txt_Login_Password);
		savePasswordBox = (CheckBox) findViewById(R.id.checkBox_SavePassword);
		savePasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				// Gray marks the unchecked state and black the checked one. The color changes only
				// when the box is toggled, not when the screen opens.
				if (!checked) {
					savePasswordBox.setTextColor(Color.GRAY);
				} else {
					savePasswordBox.setTextColor(Color.BLACK);
				}
			}
		});
		forgetPasswordText = (TextView) findViewById(R.id.tvForgetPassword);
		forgetPasswordText.setOnClickListener(this);
		loginButton = (Button) findViewById(R.id.btn_Login);
		loginButton.setOnClickListener(this);
		ImageView imgPassword = (ImageView) findViewById(R.id.img_Password);
		imgPassword.setOnClickListener(this);
		errorText = (TextView) findViewById(R.id.tv_ErrorMsg);
	}

	private void validatePassword() {
		// Not trimmed, unlike the OTP input, so a password made only of spaces passes the empty
		// check.
		password = passwordInput.getText().toString();

		// Clears any earlier error message before the new check.
		errorText.setText("");
		if (password.length() == 0) {
			Crouton.makeText(LoginPassword.this, getString(R.string.sdk_popup_register_empty_pass),
					Style.ALERT).show();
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
		if (id == R.id.btn_Login) {
			validatePassword();
		} else if (id == R.id.tvForgetPassword) {
			Intent intent = new Intent(LoginPassword.this, ResetPassword.class);
			// Starts the reset flow for a result, using request code 3.
			startActivityForResult(intent, 3);

		} else if (id == R.id.img_Password) {
			if (passwordHidden) {
				// A null transformation shows the characters as typed. Setting
				// PasswordTransformationMethod masks them again.
				passwordInput.setTransformationMethod(null);
				passwordHidden = false;
			} else {
				passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				passwordHidden = true;
			}
		}
	}

	@Override
	public void onPostExecuteError(ActionType actionType, String errorCode, String message,
			String info, String response) {
	}

	@Override
	public void onPostExecuteSuccess(ActionType actionType, String info,
			String response) {

	}

}
