/*
 * Shows a single-line text field whose keyboard and sent parameter name both come from inputType.
 * createView must run first, because it assigns the view id that collectFromView, validate and
 * getValue use to find the field. collectFromView stores the typed text as inputValue. createView
 * ranks that above any remembered or default value, so a pane rebuilt from toBundle's output shows
 * what the user typed.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

/**
 * A text field. Its input goes out under the name given as inputType, which also picks the
 * keyboard: "msisdn" and "phone" a phone pad, "email" an e-mail keyboard, "number" digits.
 */
public class TextPane extends DialogPane {

    private String inputType;
    private String hintLabel;
    private String inputValue;
    private String defaultValue;
    private String errorLabel;
    /**
     * The least number of characters the input must have; 0 means no check.
     */
    private int expected;
    private boolean enabled;
    private boolean remember;
    private int viewId;

    /**
     * Leaves remember false; call setRemember to have isRemembered report true.
     */
    public TextPane(String inputType, String hintLabel, String inputValue, String defaultValue, String errorLabel, int expected, boolean enabled) {
        this.inputType = inputType;
        this.hintLabel = hintLabel;
        this.inputValue = inputValue;
        this.defaultValue = defaultValue;
        this.errorLabel = errorLabel;
        this.expected = expected;
        this.enabled = enabled;
    }

    public TextPane(Bundle bundle) {
        inputType = bundle.getString("com.fortumo.android.key.INPUT_TYPE");
        hintLabel = bundle.getString("com.fortumo.android.key.HINT_LABEL");
        inputValue = bundle.getString("com.fortumo.android.key.INPUT_VALUE");
        defaultValue = bundle.getString("com.fortumo.android.key.DEFAULT_VALUE");
        errorLabel = bundle.getString("com.fortumo.android.key.ERROR_LABEL");
        expected = bundle.getInt("com.fortumo.android.key.EXPECTED", 0);
        // A missing enabled flag reads as true and a missing expected as 0. So only an explicit
        // bundle value disables the field or turns the length check on.
        enabled = bundle.getBoolean("com.fortumo.android.key.ENABLED", true);
        remember = bundle.getBoolean("com.fortumo.android.key.REMEMBER");
    }

    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    @Override
    public View createView(Context context, DialogFactory dialogFactory) {
        // The given value comes first, then a remembered one, then the default.
        String text = inputValue;
        if (TextUtils.isEmpty(text)) {
            // The remembered answer is looked up under inputType, the same name the value is sent
            // under.
            text = ActionDialogBuilder.getUserInput(context, inputType);
        }
        if (TextUtils.isEmpty(text)) {
            text = defaultValue;
        }
        EditText input = new EditText(context);
        input.setHint(hintLabel);
        input.setText(text);
        input.setEnabled(enabled);
        input.setSingleLine(true);
        // Any other inputType, or null, keeps the EditText's default keyboard.
        if ("msisdn".equalsIgnoreCase(inputType) || "phone".equalsIgnoreCase(inputType)) {
            input.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if ("email".equalsIgnoreCase(inputType)) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if ("number".equalsIgnoreCase(inputType)) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        input.setId(viewId = ActionDialogBuilder.nextId());
        return input;
    }

    @Override
    public Bundle collectFromView(View contentPane) {
        EditText input = (EditText) contentPane.findViewById(viewId);
        if (input != null) {
            // Keeps the untrimmed text, unlike getValue, which trims.
            inputValue = input.getText().toString();
        }
        return toBundle();
    }

    @Override
    public boolean validate(View contentPane) {
        EditText input = (EditText) contentPane.findViewById(viewId);
        // The check is off when expected is 0, when the field is missing from the view, or when
        // there is no error text. A disabled field is still checked.
        if (expected == 0 || input == null || TextUtils.isEmpty(errorLabel)) {
            return true;
        }
        // Length is counted after trimming: with expected 5, "  12 " counts as 2 characters and
        // fails.
        if (input.getText().toString().trim().length() < expected) {
            input.setError(errorLabel);
            return false;
        }
        input.setError(null);
        return true;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.key.INPUT_TYPE", inputType);
        bundle.putString("com.fortumo.android.key.HINT_LABEL", hintLabel);
        bundle.putString("com.fortumo.android.key.INPUT_VALUE", inputValue);
        bundle.putString("com.fortumo.android.key.DEFAULT_VALUE", defaultValue);
        bundle.putString("com.fortumo.android.key.ERROR_LABEL", errorLabel);
        bundle.putInt("com.fortumo.android.key.EXPECTED", expected);
        bundle.putBoolean("com.fortumo.android.key.ENABLED", enabled);
        bundle.putBoolean("com.fortumo.android.key.REMEMBER", remember);
        return bundle;
    }

    @Override
    public boolean isRemembered() {
        return remember;
    }

    @Override
    public String getParamName() {
        return inputType;
    }

    @Override
    public String getValue(View contentPane) {
        EditText input = (EditText) contentPane.findViewById(viewId);
        // Sends the trimmed text, or null when the field from createView is not in the given view.
        return input == null ? null : input.getText().toString().trim();
    }
}
