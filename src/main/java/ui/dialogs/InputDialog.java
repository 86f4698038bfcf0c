/*
 * A dialog with one text field and an OK button. On OK it hands the typed text, together with the
 * key and hint given at construction, to the listener and then closes. setListener must be called
 * before OK is pressed, because onClick calls the listener without checking it.
 */
package ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.dorbetor.intecom.vtc.vtclogin.R;

public class InputDialog extends Dialog implements View.OnClickListener {


    /**
     * Never read by this class itself; both values are passed unchanged to the listener as key and
     * inputLabel.
     */
    String inputKey, inputHint;
    private EditText inputField;

    private InputListener listener;
    public InputDialog(Context context, String inputKey, String inputHint) {
        super(context);
        this.inputKey = inputKey;
        this.inputHint = inputHint;
    }

    private void initViews() {
        inputField = findViewById(R.id.etxt_input);
        findViewById(R.id.btnOK).setOnClickListener(this);
    }

    public InputListener getListener() {
        return listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnOK) {
            if (inputField.getText().toString() != null) {
                getListener().onInputConfirmed(inputField.getText().toString(), inputKey, inputHint);
            }
            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, and initViews must come after it,
        // because findViewById can only find views once the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setCancelable(true);
        setContentView(R.layout.sdk_dl_input_data);

        initViews();
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    public interface InputListener {
        void onInputConfirmed(String inputText, String key, String inputLabel);

    }

}
