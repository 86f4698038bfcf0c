/*
 * Lets the user choose how to reset the password for the account passed in, by phone code or by
 * e-mail, and passes the outcome back. Each choice starts ResetPasswordOTP under request code 5
 * with the username and an "otptype" of "Phone" or "Email". The back actions and the register and
 * login footers finish this screen with RESULT_CANCELED, 2 or -2.
 */
package com.dorbetor.intecom.vtc.login.resetpassword;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.vtclogin.R;

import java.util.Map;

public class ResetPasswordType extends Activity implements View.OnClickListener{
	
	
	private  int width;
	private  int height;
	private LinearLayout container;
	
	private String username = "";
	
	private void initViews() {
		Button btnBack = (Button) findViewById(R.id.btn_Back);
		btnBack.setOnClickListener(this);
		
		Button btnPhone =  (Button) findViewById(R.id.btn_Phone);
		btnPhone.setOnClickListener(this);
		
		Button btnEmail =  (Button) findViewById(R.id.btn_Email);
		btnEmail.setOnClickListener(this);
		
		
		
		TextView textRegister = (TextView) findViewById(R.id.tv_Register_Footer);
		textRegister.setOnClickListener(this);
		
		TextView loginTextview = (TextView) findViewById(R.id.tv_Login_Footer);
		loginTextview.setOnClickListener(this);
		

		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Pass register (2), login (-2) and success results back to the caller
		if(resultCode == 2){
			setResult(2);
			finish();
		}else if(resultCode == -2) {
			setResult(-2);
			finish();
		}else if(resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}
	

	
	
	@Override 
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		if(id == R.id.btn_Back){
			setResult(RESULT_CANCELED);
			finish();
			
		}else if(id == R.id.btn_Phone){
			openOtpScreen(username,"Phone");
			
		}else if(id == R.id.btn_Email){
			openOtpScreen(username,"Email");
			
		}else if(id == R.id.tv_Register_Footer){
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
		setContentView(R.layout.sdk_ui_forget_password_detail);
		
		Bundle bundle = getIntent().getExtras();
        // Without extras, username keeps its empty default and is passed on unchanged; a bundle
        // without the key gives null instead.
        if(bundle != null) {
        	username = bundle.getString("username");
        }
		
		container = (LinearLayout) findViewById(R.id.lout_Container);
		
		Map<String, Integer> resolutionWXH = Common.getOrientation(this, container);
		this.width = resolutionWXH.get("width");
		this.height = resolutionWXH.get("height");

		initViews();
		initViews();
	}
	
	/**
	 * The "otptype" value must match the "Phone" literal that ResetPasswordOTP checks; any other
	 * string there selects the e-mail path.
	 */
	private void openOtpScreen(String username, String type){
		Intent myIntent = new Intent(this, ResetPasswordOTP.class);
		Bundle bundle = new Bundle();
		bundle.putString("username",username);
		bundle.putString("otptype",type);
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, 5);
	}
	
	
}
