/*
 * A checkbox pane of the action dialog that keeps label, parameter name, checked state, an
 * expected-state rule and an error label, and round-trips them through a Bundle. createView
 * prefills the state from a remembered input and assigns the view id that collectFromView,
 * validate and getValue then use to find the checkbox in the dialog's content view. The rule value
 * 0 means no check, 1 requires checked and 2 requires unchecked.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

public class CheckBoxPane extends DialogPane {

    private String label;
    private String paramName;
    private boolean checked;
    private int expected;

    private String errorLabel;
    private boolean remember;
    /**
     * Assigned by createView from ActionDialogBuilder.nextId(); until then it is 0.
     */
    private int viewId;

    public CheckBoxPane(final String label, final String paramName, final boolean checked, final int expected, final String errorLabel, final boolean remember) {
        this.label = label;
        this.paramName = paramName;
        this.checked = checked;
        this.expected = expected;
        this.errorLabel = errorLabel;
        this.remember = remember;
    }

    @Override
    public View createView(final Context context, final DialogFactory dialogFactory) {
        // A remembered value overrides the constructor's checked flag; parseBoolean gives true
        // only for "true" in any case, so any other saved text unchecks the box.
        String userInput = ActionDialogBuilder.getUserInput(context, paramName);
        if (!TextUtils.isEmpty(userInput)) {
            checked = Boolean.parseBoolean(userInput);
        }
        final CheckBox inputCheckBox = dialogFactory.createCheckBox();
        inputCheckBox.setText(Html.fromHtml(label));
        inputCheckBox.setChecked(checked);
        // A new id is taken on each createView call, so only the most recent view can be found
        // afterwards.
        inputCheckBox.setId(viewId = ActionDialogBuilder.nextId());
        return inputCheckBox;
    }

    @Override
    public Bundle collectFromView(final View contentPane) {
        final CheckBox inputCheckBox = (CheckBox) contentPane.findViewById(viewId);
        // If the view is not found, the last known checked state is bundled unchanged.
        if (inputCheckBox != null) {
            checked = inputCheckBox.isChecked();
        }

        return toBundle();
    }

    @Override
    public boolean validate(final View contentPane) {
        final CheckBox inputCheckBox = (CheckBox) contentPane.findViewById(viewId);

        // No rule, no view or no error text each mean the box always passes.
        if (expected == 0 || inputCheckBox == null || TextUtils.isEmpty(errorLabel)) {
            return true;
        }

        // For example, expected 1 with the box unchecked makes both flags false, so the error is
        // shown; any rule value other than 1 or 2 always fails.
        final boolean expectChecked = inputCheckBox.isChecked() && expected == 1;
        final boolean expectUnchecked = !inputCheckBox.isChecked() && expected == 2;

        if (!expectChecked && !expectUnchecked) {
            inputCheckBox.setError(errorLabel);
            return false;
        }
        // Clearing the error lets a field that failed before look valid after the user corrects
        // it.
        inputCheckBox.setError(null);

        return true;
    }

    @Override
    public Bundle toBundle() {
        final Bundle paneBundle = new Bundle();
        paneBundle.putString("com.fortumo.android.key.LABEL", label);
        paneBundle.putString("com.fortumo.android.key.PARAM", paramName);
        paneBundle.putBoolean("com.fortumo.android.key.CHECKED", checked);
        paneBundle.putInt("com.fortumo.adnroid.key.EXPECTED", expected);
        paneBundle.putString("com.fortumo.android.key.ERROR_LABEL", errorLabel);
        paneBundle.putBoolean("com.fortumo.android.key.REMEMBER", remember);
        return paneBundle;
    }

    @Override
    public boolean isRemembered() {
        return remember;
    }

    public CheckBoxPane(Bundle bundle) {
        label = bundle.getString("com.fortumo.android.key.LABEL");
        paramName = bundle.getString("com.fortumo.android.key.PARAM");
        checked = bundle.getBoolean("com.fortumo.android.key.CHECKED");
        // Bundles without the key default to 0, which disables validation.
        expected = bundle.getInt("com.fortumo.adnroid.key.EXPECTED", 0);
        errorLabel = bundle.getString("com.fortumo.android.key.ERROR_LABEL");
        remember = bundle.getBoolean("com.fortumo.android.key.REMEMBER");
    }

    @Override
    public String getParamName() {
        return paramName;
    }

    @Override
    public String getValue(View contentPane) {
        final CheckBox inputCheckBox = (CheckBox) contentPane.findViewById(viewId);
        // The value is always "true" or "false", never empty, so getParams keeps it whenever the
        // name is set, and a remembered value reads back through parseBoolean.
        return Boolean.toString(inputCheckBox.isChecked());
    }
}
