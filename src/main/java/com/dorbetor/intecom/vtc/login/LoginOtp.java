/*
 * Asks for a secure code at login and hands it back to the caller. Confirm checks only that the
 * input is not empty, then finishes with RESULT_OK, the code and the selected type. Back and the
 * system back cancel, and the register footer finishes with result code 2. On load it fetches the
 * OTP guide and renders it as HTML. The selected type stays "1" unless onItemSelected runs.
 */
package com.dorbetor.intecom.vtc.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.vtclogin.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import app.integrity.SdkConfig;
import network.RequestSender;
import callbacks.ActionCallback;
import model.types.ActionType;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginOtp extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, ActionCallback {

    private TextView guideView;
    private EditText otpInput;

    private String otpCode;
    /**
     * onItemSelected maps list positions 0, 1, 2 to "1", "2", "3".
     */
    private String selectedOption = "1";

    private Context context;
    private LinearLayout container;
    private int width, height;

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_Back) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (id == R.id.btn_Confirm) {
            if (validateInput()) {
                // otpCode was set by validateInput in the condition just above, so it holds the
                // trimmed input.
                Intent result = new Intent();
                result.putExtra(SdkConfig.SECURE_CODE_KEY, otpCode);
                result.putExtra(SdkConfig.SECURE_TYPE_KEY, selectedOption);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        } else if (id == R.id.tv_Register_Footer) {
            // Code 2 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), which lets the caller
            // recognise a request to switch to registration.
            setResult(2);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_otp_login);
        context = this;
        container = (LinearLayout) findViewById(R.id.lout_OTP_Container);
        Map<String, Integer> mapDimension = Common.getOrientation(LoginOtp.this, container);
        width = mapDimension.get("width");
        // Taken from the map Common.getOrientation returns; a missing "width" or "height" entry
        // unboxes null and throws.
        height = mapDimension.get("height");
        initViews();
    }

    private void initViews() {
        // Get the guide from API

        RequestSender apiClient = new RequestSender(this, this);
        apiClient.send(ActionType.TYPE_ACTION_GET_OTP_GUIDE, "/sdk/config/getconfigsyntax", false);


        findViewById(R.id.btn_Confirm).setOnClickListener(this);

        findViewById(R.id.btn_Back).setOnClickListener(this);
        otpInput = (EditText) findViewById(R.id.edit_OTP_Code);

        guideView = (TextView) findViewById(R.id.tv_Otp_Guide);
    }

    private boolean validateInput() {
        // Stores the trimmed code as a side effect that onClick relies on; no length rule applies
        // here, unlike ActiveOtp.
        otpCode = otpInput.getText().toString().trim();
        if (otpCode.equals("")) {
            Crouton.makeText(LoginOtp.this, getString(R.string.sdk_popup_loginotp_empty_otp), Style.ALERT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // Converts the zero-based position to the one-based type string sent as SECURE_TYPE_KEY.
        selectedOption = String.valueOf(position + 1);

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPostExecuteSuccess(ActionType actionType, String info, String response) {
        switch (actionType) {
            case TYPE_ACTION_GET_OTP_GUIDE:
                try {
                    // Only the first element's configValue is rendered; an empty array throws a
                    // JSONException, which is caught and leaves the guide as laid out.
                    JSONArray description = new JSONArray(info);
                    JSONObject jObject = new JSONObject(description.get(0).toString());
                    String gDescription = jObject.optString("configValue");
                    guideView.setText(Html.fromHtml(gDescription));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onPostExecuteError(ActionType actionType, String errorCode, String message, String info, String response) {

    }
}
