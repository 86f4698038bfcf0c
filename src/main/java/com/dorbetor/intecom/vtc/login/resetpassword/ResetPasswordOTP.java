/*
 * Completes a password reset for one account, either with a code plus a new password or with an
 * e-mail address, depending on the "otptype" extra. onCreate reads "username" and "otptype" from
 * the intent. initViews then shows the fields for that mode and asks the server for the guide
 * text. Confirm runs validateInputs and, if it passes, posts either the code-and-password request
 * or the e-mail request through the shared RequestSender. Replies come back to
 * onPostExecuteSuccess and onPostExecuteError keyed by ActionType and only change messages on
 * screen, while the footers finish with result 2 or -2.
 */
package com.dorbetor.intecom.vtc.login.resetpassword;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.integrity.SdkConfig;
import app.core.AppConstants;
import app.core.LanguageManager;
import network.RequestSender;
import callbacks.ActionCallback;
import model.types.ActionType;

import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.Device;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.vtclogin.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordOTP extends Activity implements View.OnClickListener, ActionCallback {
	
	
	private TextView errorMsg;
	private EditText otpCode;
	private EditText newPassword;
	private EditText newPasswordConfirm;
	private TextView otpGuide;
	
	private  int width;
	private  int height;
	private LinearLayout otpContainer;
	
	/**
	 * Each flag records whether its field is masked. Both start true, so the first tap on either
	 * eye icon removes the mask.
	 */
	private boolean newPasswordHidden = true;
	private boolean confirmPasswordHidden = true;
	
	/**
	 * Created in initViews and given this activity, which implements ActionCallback; the two
	 * callback methods below handle the replies by ActionType.
	 */
	private RequestSender requestSender;
	
	/**
	 * The value "Phone" selects the code-and-new-password path, and any other value, including
	 * "Email" from ResetPasswordType, selects the e-mail path. onCreate overwrites both fields
	 * from the intent before initViews reads them.
	 */
	private String otpType ="";
	private String username = "";
	
	private void initViews() {
		// This has to exist before requestOtpGuide further down, which sends through it.
		requestSender = new RequestSender(this, this);
		
		
		RelativeLayout loutAccontName = (RelativeLayout) findViewById(R.id.lout_Account_Name);
		RelativeLayout loutCurrentPassword = (RelativeLayout) findViewById(R.id.lout_Curent_Password2);
		RelativeLayout loutNewPassword = (RelativeLayout) findViewById(R.id.lout_Curent_Password);
	
		// Phone mode hides the account-name row and shows the two password rows, and e-mail mode
		// does the opposite.
		if(otpType.equals("Phone")){
			loutAccontName.setVisibility(View.GONE);
			loutCurrentPassword.setVisibility(View.VISIBLE);
			loutNewPassword.setVisibility(View.VISIBLE);
		}else {
			loutAccontName.setVisibility(View.VISIBLE);
			loutCurrentPassword.setVisibility(View.GONE);
			loutNewPassword.setVisibility(View.GONE);
		}
		
		TextView accountTextView = (TextView) findViewById(R.id.tv_Account_Name);
		accountTextView.setText(username);
		
		Button btnBack = (Button) findViewById(R.id.btn_Back);
		btnBack.setOnClickListener(this);
		
		Button btnConfirm =  (Button) findViewById(R.id.btn_Confirm);
		btnConfirm.setOnClickListener(this);
		
		
		ImageView showCurrentPassword = (ImageView) findViewById(R.id.img_show_Current_Password);
		showCurrentPassword.setOnClickListener(this);
		
		
		ImageView showConfirmPassword = (ImageView) findViewById(R.id.img_show_Confirm_Password);
		showConfirmPassword.setOnClickListener(this);
		
		
		TextView textFooter = (TextView) findViewById(R.id.tv_Register_Footer);
		textFooter.setOnClickListener(this);
		
		TextView loginTextview = (TextView) findViewById(R.id.tv_Login_Footer);
		loginTextview.setOnClickListener(this);
		
		
		RelativeLayout loutOtp = (RelativeLayout) findViewById(R.id.lout_OTP);
		errorMsg = (TextView) findViewById(R.id.tv_ErrorMsg);
		
		// otpGuide is assigned before the request is sent because onPostExecuteSuccess writes the
		// guide reply into this view.
		otpGuide = (TextView) findViewById(R.id.tv_Otp_Guide);
		TextView otpGuideVT = (TextView) findViewById(R.id.tv_Otp_Guide_VT);
		requestOtpGuide();
		

        newPassword = (EditText) findViewById(R.id.edit_New_Password);
        newPasswordConfirm = (EditText) findViewById(R.id.edit_New_Password_Confirm);
        otpCode = (EditText) findViewById(R.id.edit_OTP_Code);
        
		if(otpType.equals("Phone")){
			loutOtp.setVisibility(View.VISIBLE);
			otpGuide.setVisibility(View.VISIBLE);
			otpGuideVT.setVisibility(View.GONE);
		}else {
			// In e-mail mode the code field takes the e-mail address, so only its hint changes,
			// and onClick later sends its text as the email value.
			otpCode.setHint(getResources().getString(R.string.sdk_input_email_txt));
			otpGuide.setVisibility(View.GONE);
			otpGuideVT.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Encoding keeps spaces, ampersands and similar characters in the account name from breaking
	 * the query string.
	 */
	private void requestOtpGuide(){
		// The account name is appended to the query URL-encoded. It is read from the intent again,
		// not from the username field.
		requestSender.requestGet(ActionType.TYPE_ACTION_GET_OTP_GUIDE, "/sdk/config/getconfigsyntax"
				+ "?accountname=" + Uri.encode(getIntent().getExtras().getString("username")), false);
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, which is shown as an alert. In
	 * Phone mode the order is empty new password, empty confirmation, then mismatch; in both modes
	 * the code field is checked last, with a code or e-mail message depending on mode. For
	 * example, new password "abc" with confirmation "abd" fails at the mismatch and never reaches
	 * the code check. Returns true only when every check that applies passes; the comparison is
	 * exact and untrimmed.
	 */
	private boolean validateInputs() {
		if(otpType.equals("Phone")){
			if(newPassword.getText().toString().isEmpty()){
				LanguageManager.showAlert(this, getString(R.string.sdk_reset_pw_otp_empty_pass));
				return false;
			}
			
			if(newPasswordConfirm.getText().toString().isEmpty()){
				LanguageManager.showAlert(this, getString(R.string.sdk_reset_pw_otp_empty_pass_confirm));
				return false;
			}
			
			if(!String.valueOf(newPasswordConfirm.getText()).equals(String.valueOf(newPassword.getText()))){
				LanguageManager.showAlert(this, getString(R.string.sdk_reset_pw_otp_pass_incorrect));
				return false;
			}
		}
		
		if(otpCode.getText().toString().isEmpty()){
			if(otpType.equals("Phone")){
				LanguageManager.showAlert(this, getString(R.string.sdk_reset_pw_otp_empty_otp));
				return false;
			}else {
				LanguageManager.showAlert(this, getString(R.string.sdk_reset_pw_otp_empty_email));
				return false;
			}
		
		}

		
		return true;
	}
	
	@Override 
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		if(id == R.id.btn_Back){
			finish();
			
		}else if(id == R.id.btn_Confirm){
			// The values go straight from the fields without trimming; username is the intent
			// value, not anything typed on this screen.
			if(validateInputs()) {
				if(otpType.equals("Phone")){
					resetPasswordByOtp(username,otpCode.getText().toString(), newPassword.getText().toString());
				}else {
					resetPasswordByEmail(username, otpCode.getText().toString());
				}
			}
			
		}else if(id == R.id.img_show_Current_Password){
			if(newPasswordHidden) {
				// A null transformation method shows plain text, and the flag lets the next tap
				// put the password mask back.
				newPassword.setTransformationMethod(null);
				newPasswordHidden = false;
			}
			else{
				newPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				newPasswordHidden = true;
			}
			
		}else if(id == R.id.img_show_Confirm_Password){
			if(confirmPasswordHidden) {
				newPasswordConfirm.setTransformationMethod(null);
				confirmPasswordHidden = false;
			}
			else{
				newPasswordConfirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
				confirmPasswordHidden = true;
			}
			
		}else if(id == R.id.tv_Register_Footer){
			// ResetPasswordType and ResetPassword both forward 2 and -2, so these footers close
			// the whole reset chain.
			setResult(2);
			finish();
			
		}else if(id == R.id.tv_Login_Footer){
			setResult(-2);
			finish();
		}
		
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdk_ui_forget_password_otp);
		
		Bundle bundle = getIntent().getExtras();
		username = bundle.getString("username");
		otpType = bundle.getString("otptype");
		Common.showLog("Type-----"+otpType);
		
		Common.showLog(username);
		
		otpContainer = (LinearLayout) findViewById(R.id.lout_OTP_Container);
		
		Map<String, Integer> resolutionWXH = Common.getOrientation(this, otpContainer);
		// The width and height are read only when the size lookup returns a map.
		if(resolutionWXH!=null){
			this.width = resolutionWXH.get("width");
			this.height = resolutionWXH.get("height");
		}

		initViews();
		
	}
	

	@Override
	public void onPostExecuteError(ActionType type, String errorCode, String message,
                                   String info, String response) {
        // In English one generic failure text is shown for every action type, including a failed
        // guide request. In other languages the server message is shown for the two reset calls,
        // and guide errors show nothing.
        if(LanguageManager.isEnglish(this)){
			LanguageManager.showAlert(this, getString(R.string.sdk_popup_reset_password_fail));
		}else {
			switch (type) {
				case TYPE_ACTION_RESET_PASS_EMAIL:
					LanguageManager.showAlert(this, message);
					break;

				case TYPE_ACTION_RESET_PASS_PHONE:
					LanguageManager.showAlert(this, message);
					break;

				default:
					break;
			}
		}


		
	}

	@Override
	public void onPostExecuteSuccess(ActionType type, String info, String response) {
		// The two reset calls only show a confirmation banner; no result is set and the screen
		// stays open.
		switch (type) {
		case TYPE_ACTION_RESET_PASS_EMAIL:
			Crouton.makeText(this,getString(R.string.sdk_popup_reset_password_success),Style.CONFIRM).show();
			break;
		case TYPE_ACTION_RESET_PASS_PHONE:
			Crouton.makeText(this,getString(R.string.sdk_popup_reset_password_success),Style.CONFIRM).show();
			break;
		case TYPE_ACTION_GET_OTP_GUIDE:
			try {
				String otpGuideConfig = "";
				
				// The guide reply is expected to be a JSON array whose first element holds
				// configValue. An empty array throws JSONException at get(0), which is caught
				// below. A missing key gives an empty string through optString, which clears the
				// guide text.
				JSONArray jsonArray = new JSONArray(info);
				JSONObject jsonObj = new JSONObject(jsonArray.get(0).toString());
				otpGuideConfig = jsonObj.optString("configValue");
				
				otpGuide.setText(Html.fromHtml(otpGuideConfig));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Function: Reset password by Email
	 * */
	public void resetPasswordByEmail(String accountName, String email){
		// Builds the body from the account, the typed e-mail, and device and build details from
		// SdkConfig, then posts it. If a JSONException is thrown before the post, nothing is sent
		// and the user sees no message.
		try {
			JSONObject resetPassword = new JSONObject();
			resetPassword.put("accountName",accountName);
			resetPassword.put("clientIp", SdkConfig.CLIENT_IP);
			resetPassword.put("email",email);
			resetPassword.put("manufacture", SdkConfig.MANUFACTURER);
			resetPassword.put("modelName",SdkConfig.MODEL_NAME);
			// Here operatingSystem joins the platform name and Device.osVersion with a space,
			// while the code request sends the platform name alone.
			resetPassword.put("operatingSystem",SdkConfig.PLATFORM_ANDROID+" "+ Device.osVersion);
			resetPassword.put("operatingSystemVersion",SdkConfig.OS_VERSION);
			// utm carries the preference value stored under "url_install".
			resetPassword.put("utm", Common.getPreferenceUtil(this).getString("url_install"));
			resetPassword.put("clientId",SdkConfig.CLIENT_ID);
			resetPassword.put("deviceToken",SdkConfig.DEVICE_TOKEN);
			resetPassword.put("deviceType",4);
			resetPassword.put("adsId",SdkConfig.ADS_ID);
			resetPassword.put("screenResolution", SdkConfig.SCREEN_RESOLUTION);
	        resetPassword.put("gameVersion",SdkConfig.GAME_VERSION);
	        resetPassword.put("sdkVersion",SdkConfig.SDK_VERSION);
	        resetPassword.put("bundleId",getPackageName());
	        resetPassword.put("direct", AppConstants.directDownload);
			
			Common.showLog("TYPE_ACTION_RESET_PASS_EMAIL"+ resetPassword);
			requestSender.requestPost(ActionType.TYPE_ACTION_RESET_PASS_EMAIL, resetPassword, "/sdk/user/resetpassbyemail");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Function: Reset password by OTP
	 * */
	public void resetPasswordByOtp(String accountName,String secureCode, String password){
		// secureCode carries the typed code and secureType is fixed at 1. email is taken from
		// SDKManager.userModel rather than from this screen, so that model must be set before this
		// runs.
		try {
			JSONObject restPasswordOtp = new JSONObject();
			restPasswordOtp.put("manufacture",SdkConfig.MANUFACTURER);
			restPasswordOtp.put("modelName",SdkConfig.MODEL_NAME);
			restPasswordOtp.put("operatingSystem",SdkConfig.PLATFORM_ANDROID);
			restPasswordOtp.put("operatingSystemVersion",SdkConfig.OS_VERSION);
			restPasswordOtp.put("utm", Common.getPreferenceUtil(this).getString("url_install"));
			restPasswordOtp.put("clientId",SdkConfig.CLIENT_ID);
			restPasswordOtp.put("deviceToken",SdkConfig.DEVICE_TOKEN);
			restPasswordOtp.put("deviceType",4);
			restPasswordOtp.put("accountName",accountName);
			restPasswordOtp.put("clientIp",SdkConfig.CLIENT_IP);
			restPasswordOtp.put("secureCode",secureCode);
			restPasswordOtp.put("secureType",1);
			restPasswordOtp.put("password",password);
			restPasswordOtp.put("adsId",SdkConfig.ADS_ID);
			restPasswordOtp.put("email",SDKManager.userModel.getEmail());
			 restPasswordOtp.put("screenResolution", SdkConfig.SCREEN_RESOLUTION);
		     restPasswordOtp.put("gameVersion", SdkConfig.GAME_VERSION);
		     restPasswordOtp.put("sdkVersion", SdkConfig.SDK_VERSION);
		     restPasswordOtp.put("bundleId",getPackageName());
		     restPasswordOtp.put("direct", AppConstants.directDownload);
			

			requestSender.requestPost(ActionType.TYPE_ACTION_RESET_PASS_PHONE, restPasswordOtp, "/sdk/user/resetpassbyotp");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
