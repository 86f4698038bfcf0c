/*
 * Lets a user change their password. onCreate inflates the layout and calls initViews, which wires
 * the spinner, the text fields, the eye icons and the buttons to this activity. On Confirm,
 * validateInput copies the trimmed field values into the package-private fields, and
 * sendChangePasswordRequest then reads them, so validation must run first. The server reply comes
 * back through the ActionCallback methods at the end, and a parsed success finishes with
 * RESULT_OK. The spinner's selected position is kept in otpTypeIndex, and each of the three hidden
 * flags tracks whether its password field is masked.
 */
package com.dorbetor.intecom.vtc.login.changepassword;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.AppConstants;
import app.core.LanguageManager;
import app.integrity.SdkConfig;
import network.RequestSender;
import callbacks.ActionCallback;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.Device;
import com.dorbetor.intecom.vtc.vtclogin.R;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import model.types.ActionType;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is used to change password for user.
 */
public class ChangePassword extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener , ActionCallback {

    /**
     * Selected position in the otp_type spinner, sent as secureType; validateInput rejects
     * position 0 as "no method chosen".
     */
    private    Integer              otpTypeIndex             = 0;
    /**
     * Each flag is true while its field is masked; onClick flips the flag and the field's
     * transformation together, so a tap on the matching eye icon reveals the text when the flag is
     * true.
     */
    private    boolean            currentPasswordHidden      = true;
    private    boolean            newPasswordHidden          = true;
    private    boolean            confirmPasswordHidden      = true;
    private    TextView           errorMsgView;
    /**
     * Filled in onCreate from the map that Common.getOrientation returns.
     */
    private    int                width;
    private    int                height;
    private    EditText           userNameInput;
    private    EditText           currentPasswordInput;
    private    EditText           newPasswordInput;
    private    EditText           newPasswordConfirmInput;
    private    EditText           codeInput;
    private    LinearLayout       contentLayout;
    private    RequestSender      requestSender;
    private    Spinner            otpTypeSpinner;
     /**
      * Set by validateInput and read by sendChangePasswordRequest; confirmPassword is used only
      * for the match check.
      */
     String              accountName ="";
     String              oldPassword  ="";
     String              newPassword ="";
     String              confirmPassword  ="";
     String              secureCode ="";

    /**
     * Builds the JSON body from SdkConfig and Device values, the fields captured by validateInput
     * and otpTypeIndex as secureType. It sends the body under TYPE_ACTION_CHANGE_PASSWORD, so the
     * reply reaches the onPostExecute methods tagged with that type.
     */
    private void sendChangePasswordRequest() {
        try {
            JSONObject inputJson = new JSONObject();
            inputJson.put("clientIp", SdkConfig.CLIENT_IP);
            inputJson.put("deviceType", 4);
            inputJson.put("deviceToken", SdkConfig.DEVICE_TOKEN);
            inputJson.put("clientId", SdkConfig.CLIENT_ID);
            inputJson.put("manufacture", Device.manufacturer);
            inputJson.put("model_name", Device.modelName);
            inputJson.put("operating_system", SdkConfig.PLATFORM_ANDROID + " " + Device.osVersion);
            inputJson.put("operating_system_version", Device.osVersion);
            inputJson.put("newPassword", newPassword);
            inputJson.put("oldPassword", oldPassword);
            inputJson.put("secureCode", secureCode);
            inputJson.put("secureType", otpTypeIndex);
            inputJson.put("accountName", accountName);
            inputJson.put("screenResolution", SdkConfig.SCREEN_RESOLUTION);
            inputJson.put("gameVersion", SdkConfig.GAME_VERSION);
            inputJson.put("sdkVersion", SdkConfig.SDK_VERSION);
            inputJson.put("bundleId", getPackageName());
            inputJson.put("direct", AppConstants.directDownload);
            // Only the account name is logged, not the passwords or code.
            Common.showLog("changePass:" + accountName);
            requestSender.send(ActionType.TYPE_ACTION_CHANGE_PASSWORD, inputJson, "/sdk/user/changepassword");
        } catch (JSONException exception) {
            // On a JSON error nothing is sent and the user sees no message.
            exception.printStackTrace();
        }
    }

    /**
     * Initialize components.
     */
    private void initViews() {
        // The activity implements ActionCallback, so passing it here is how request results get
        // back to onPostExecuteSuccess and onPostExecuteError.
        this.requestSender = new RequestSender(this, this);
        this.otpTypeSpinner = (Spinner) findViewById(R.id.sp_Otp_Type);
        // Spinner entries come from the otp_type array, so positions in otpTypeIndex follow that
        // array's order.
        String[] otpTypes = getResources().getStringArray(R.array.otp_type);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.sdk_spiner_item, otpTypes);
        spinnerAdapter.setDropDownViewResource(R.layout.sdk_spiner_dropdown);
        otpTypeSpinner.setAdapter(spinnerAdapter);
        otpTypeSpinner.setOnItemSelectedListener(this);
        userNameInput = (EditText) findViewById(R.id.edit_UserName);
        currentPasswordInput = (EditText) findViewById(R.id.edit_Current_Password);
        newPasswordInput = (EditText) findViewById(R.id.edit_New_Password);
        newPasswordConfirmInput = (EditText) findViewById(R.id.edit_New_Password_2);
        codeInput = (EditText) findViewById(R.id.edit_Code);
        findViewById(R.id.img_show_Current_Password).setOnClickListener(this);
        findViewById(R.id.img_show_Now_Password_1).setOnClickListener(this);
        findViewById(R.id.img_show_Now_Password_2).setOnClickListener(this);
        findViewById(R.id.btn_Confirm).setOnClickListener(this);
        findViewById(R.id.btn_Back).setOnClickListener(this);
        errorMsgView = (TextView) findViewById(R.id.tv_ErrorMsg);
    }

    /**
     * Validate user input.
     *
     * @return true if input is valid.
     */
    private boolean validateInput() {
        // Values are trimmed, so a whitespace-only field counts as empty and a typed "  abc " is
        // stored and sent as "abc".
        accountName = String.valueOf(userNameInput.getText()).trim();
        oldPassword = String.valueOf(currentPasswordInput.getText()).trim();
        newPassword = String.valueOf(newPasswordInput.getText()).trim();
        confirmPassword = String.valueOf(newPasswordConfirmInput.getText()).trim();
        secureCode = String.valueOf(codeInput.getText()).trim();
        // Checks run in order (all filled, passwords match, method chosen), and only the first
        // failure's alert is shown.
        if (accountName.equals("")
                || oldPassword.equals("")
                || newPassword.equals("")
                || confirmPassword.equals("")
                || secureCode.equals("")) {
            Crouton.makeText(this, "Nhập thông tin chưa đầy đủ", Style.ALERT).show();
            return false;
        }
        // Compared after trimming, so "pass1 " and "pass1" are treated as equal.
        if (!newPassword.equals(confirmPassword)) {
            Crouton.makeText(this, "Mật khẩu không trùng nhau.", Style.ALERT).show();
            return false;
        }
        if (otpTypeIndex == 0) {
            Crouton.makeText(this, "Chưa chọn phương thức xác thực", Style.ALERT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Taps on img_icon are ignored.
        if (viewId == R.id.img_icon) {
            return;
        }
        if (viewId == R.id.btn_Confirm) {
            if (validateInput()) {
                // Send change password request to server.
                sendChangePasswordRequest();
            }
        } else if (viewId == R.id.img_show_Current_Password) {
            if (currentPasswordHidden) {
                // A null transformation shows the plain text; PasswordTransformationMethod masks
                // it again.
                this.currentPasswordInput.setTransformationMethod(null);
                this.currentPasswordHidden = false;
            } else {
                this.currentPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                this.currentPasswordHidden = true;
            }
        } else if (viewId == R.id.img_show_Now_Password_1) {
            if (newPasswordHidden) {
                this.newPasswordInput.setTransformationMethod(null);
                this.newPasswordHidden = false;
            } else {
                this.newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                this.newPasswordHidden = true;
            }
        } else if (viewId == R.id.img_show_Now_Password_2) {
            if (confirmPasswordHidden) {
                this.newPasswordConfirmInput.setTransformationMethod(null);
                this.confirmPasswordHidden = false;
            } else {
                this.newPasswordConfirmInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                this.confirmPasswordHidden = true;
            }
        } else if (viewId == R.id.btn_Back) {
            // Finishing without setResult leaves the activity's default RESULT_CANCELED for the
            // caller.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the keyboard stays hidden when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_change_password);
        contentLayout = (LinearLayout) findViewById(R.id.lout_ChangePass_Content);
        Map<String, Integer> resolutionMap = Common.getOrientation(this, contentLayout);
        // Unboxing into int throws NullPointerException if the map lacks the "width" or "height"
        // key.
        this.width = resolutionMap.get("width");
        this.height = resolutionMap.get("height");
        initViews();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Called on every spinner change; the position stored here is what validateInput and the
        // request body use.
        this.otpTypeIndex = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onPostExecuteError(ActionType actionType, String responseCode, String errorDetail, String info, String rawResponse) {
        // Errors for other action types are ignored; this one shows the server detail both as a
        // Crouton and as a localized alert.
        if (actionType == ActionType.TYPE_ACTION_CHANGE_PASSWORD) {
            Crouton.makeText(this,errorDetail, Style.ALERT).show();
            LanguageManager.showLocalizedAlert(this, errorDetail, getString(R.string.sdk_change_password_fail));
        }
    }

    @Override
    public void onPostExecuteSuccess(ActionType actionType, String info, String rawResponse) {
        if (actionType == ActionType.TYPE_ACTION_CHANGE_PASSWORD) {
            try {
                // If info is not valid JSON, the exception skips setResult and finish, and the
                // screen stays open.
                JSONObject outputJson = new JSONObject(info);

                // RESULT_OK tells the launching activity the change succeeded; no data is returned
                // with it.
                setResult(Activity.RESULT_OK);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
