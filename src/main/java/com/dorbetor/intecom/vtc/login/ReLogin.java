/*
 * Asks the user to confirm continuing with an account already saved in preferences. It shows the
 * stored username together with the SDK and game versions. Accept returns RESULT_OK with the
 * launch extras copied back, and Cancel returns RESULT_CANCELED.
 */
package com.dorbetor.intecom.vtc.login;

import app.integrity.SdkConfig;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.vtclogin.R;

import java.util.HashMap;
import java.util.Map;

import app.core.AppConstants;

public class ReLogin extends Activity implements View.OnClickListener {
	private LinearLayout container;
	private int width;
	private int height;
	/**
	 * Kept so that Accept can hand the same extras back to the caller.
	 */
	Bundle extras;
	private String responseData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdk_ui_confirm_login);

		extras = getIntent().getExtras();
		if (extras != null) {
			// responseData stays null when the activity is started without extras.
			responseData = extras.getString("responseData");
		}
		container = (LinearLayout) findViewById(R.id.lout_Container);
		final Map<String, Integer> sizes = new HashMap<String, Integer>();
		sizes.putAll(Common.getOrientation(this, container));
		width = sizes.get("width");
		height = sizes.get("height");
		initViews();
	}

	private void initViews() {
		try {
			// The game version is the package's versionName, stored in the shared static
			// AppConstants.appVersionName. If the lookup fails, the trace is printed and whatever
			// that field held before is displayed.
			final PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			AppConstants.appVersionName = pinfo.versionName; // Game Version
			Common.showLog("Version Code: " + AppConstants.appVersionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView tvSDKVersion = (TextView) findViewById(R.id.tv_SdkVersion); // SDK VERSION
		TextView tvGameVersion = (TextView) findViewById(R.id.tv_GameVersion); // GAME VERSION
		tvSDKVersion.setText(
				getResources().getString(R.string.sdk_sdk_version_title) + SdkConfig.SDK_VERSION);
		tvGameVersion.setText(getResources().getString(R.string.sdk_game_version_title)
				+ AppConstants.appVersionName);
		TextView tvUsername = (TextView) findViewById(R.id.tv_UserName);
		// Shows the account name saved under USERNAME_PARAM_KEY, the key LoginOtpNew writes after
		// a successful login.
		tvUsername.setText(
				Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY));
		Button btnAcceptLogin = (Button) findViewById(R.id.btn_Accept);
		btnAcceptLogin.setOnClickListener(this);
		Button btnCancelLogin = (Button) findViewById(R.id.btn_Cancel);
		btnCancelLogin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_Accept) {
			Intent returnIntent = new Intent();
			// Copies the launch extras into the result, so the caller gets back its own data, such
			// as "responseData".
			returnIntent.putExtras(extras);
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		} else if (id == R.id.btn_Cancel) {
			Common.showLog("ReLogin --- RESULT_CANCELED");
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
