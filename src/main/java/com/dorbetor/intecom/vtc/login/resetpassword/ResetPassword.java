/*
 * Takes an account name and opens the reset-method chooser for it, then passes the outcome back to
 * its own caller. Confirm with a non-empty name starts ResetPasswordType with a "username" extra
 * under request code 4. The back key and the back button return RESULT_CANCELED, and the register
 * footer returns 2 directly. Results from the chooser are copied into this activity's result
 * before it finishes, so a register, login or success outcome from deeper in the flow also closes
 * this screen.
 */
package com.dorbetor.intecom.vtc.login.resetpassword;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.vtclogin.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Map;

public class ResetPassword extends Activity implements View.OnClickListener{
	
	
	private TextView errorMsg;
	private EditText editUserName;
	
	private  int width;
	private  int height;
	
	private LinearLayout contentView;
	
	private void initViews() {
		Button btnConfirm =  (Button) findViewById(R.id.btn_Confirm);
		btnConfirm.setOnClickListener(this);
		
		Button btnBack = (Button) findViewById(R.id.btn_Back);
		btnBack.setOnClickListener(this);
		
		
		TextView textFooter = (TextView) findViewById(R.id.tv_Register_Footer);
		textFooter.setOnClickListener(this);
		
		
		editUserName = (EditText) findViewById(R.id.edit_UserName);
		
		errorMsg = (TextView) findViewById(R.id.tv_ErrorMsg);

	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Pass register (2), login (-2) and success results of the reset flow back to the caller
		if(resultCode == 2){
			if(requestCode == 4){
				setResult(2);
				finish();
			}
		}else if(resultCode == -2) {
			if(requestCode == 4){
				setResult(-2);
				finish();
			}
		}else if(resultCode == RESULT_OK) {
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
			
		}else if(id == R.id.btn_Confirm){
			// The text is not trimmed, so only a zero-length name is rejected here and a name of
			// spaces goes through.
			if(editUserName.getText().toString().isEmpty()){
				Crouton.makeText(this,getString(R.string.sdk_popup_reset_password_empty_account),Style.ALERT).show();
			}else{
				Intent myIntent = new Intent(this, ResetPasswordType.class);
				Bundle bundle = new Bundle();
				bundle.putString("username",editUserName.getText().toString());
				myIntent.putExtras(bundle);
				startActivityForResult(myIntent, 4);
			}
			
		}else if(id == R.id.tv_Register_Footer){
			setResult(2);
			finish();
		}
		
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdk_ui_forget_password);
		
		contentView = (LinearLayout) findViewById(R.id.lout_Content_View);
		
		Map<String, Integer> resolutionWXH = Common.getOrientation(this, contentView);
		this.width = resolutionWXH.get("width");
		this.height = resolutionWXH.get("height");

		initViews();
		
	}
	

	
}
