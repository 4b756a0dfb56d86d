/*
 * Shows a radio group built from parallel label and value arrays and reports the chosen value
 * under the pane's label. createView must run first, because it assigns the group and button ids
 * that collectFromView, validate and getValue use to find the group and map the checked button
 * back to an index. collectFromView stores that index as defaultOption, so a pane rebuilt from
 * toBundle's output comes back with the same option chosen.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A group of radio buttons, one per option. The value of the chosen option goes out under the
 * pane's name (label).
 */
public class PickerPane extends DialogPane {

    private String label;
    private String[] labels;
    private String[] values;
    /**
     * 0 means no check; n means option n - 1 must be chosen.
     */
    private int expected;
    /**
     * The option chosen at first; -1 for none.
     */
    private int defaultOption;
    private String errorLabel;
    private boolean remember;
    private int[] optionIds;
    private int viewId;

    /**
     * Copies each option's label and value to the same index, so labels[i] and values[i] always
     * describe one option.
     */
    public PickerPane(String label, ActionDialogBuilder.Option[] options, int expected, int defaultOption, String errorLabel, boolean remember) {
        this.label = label;
        labels = new String[options.length];
        values = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            labels[i] = options[i].label;
            values[i] = options[i].value;
        }
        this.expected = expected;
        this.defaultOption = defaultOption;
        this.errorLabel = errorLabel;
        this.remember = remember;
    }

    /**
     * Restores a pane from toBundle's keys. A missing expected reads as 0 (no check) and a missing
     * selection as -1 (nothing chosen).
     */
    public PickerPane(Bundle bundle) {
        label = bundle.getString("com.fortumo.android.key.LABEL");
        labels = bundle.getStringArray("com.fortumo.android.key.LABELS");
        values = bundle.getStringArray("com.fortumo.android.key.VALUES");
        expected = bundle.getInt("com.fortumo.android.key.EXPECTED", 0);
        defaultOption = bundle.getInt("com.fortumo.android.key.SELECTED", -1);
        errorLabel = bundle.getString("com.fortumo.android.key.ERROR_LABEL");
        remember = bundle.getBoolean("com.fortumo.android.key.REMEMBER");
    }

    @Override
    public View createView(Context context, DialogFactory dialogFactory) {
        // An earlier answer stored under this label replaces defaultOption when it equals one of
        // the values. The loop does not stop at a match, so the last equal value wins.
        String userInput = ActionDialogBuilder.getUserInput(context, label);
        for (int i = 0; !TextUtils.isEmpty(userInput) && i < values.length; i++) {
            if (userInput.equals(values[i])) {
                defaultOption = i;
            }
        }
        RadioGroup group = new RadioGroup(context);
        optionIds = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setText(labels[i]);
            button.setId(optionIds[i] = ActionDialogBuilder.nextId());
            group.addView(button);
        }
        // An out-of-range default, such as -1, checks nothing.
        if (defaultOption >= 0 && defaultOption < labels.length) {
            group.check(optionIds[defaultOption]);
        }
        group.setId(viewId = ActionDialogBuilder.nextId());
        return group;
    }

    /**
     * Maps the checked button id back to its option index. It gives -1 when no id matches or when
     * createView has not run yet and optionIds is null.
     */
    private int getChosen(RadioGroup group) {
        for (int i = 0; optionIds != null && i < optionIds.length; i++) {
            if (group.getCheckedRadioButtonId() == optionIds[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Bundle collectFromView(View contentPane) {
        RadioGroup group = (RadioGroup) contentPane.findViewById(viewId);
        if (group != null) {
            defaultOption = getChosen(group);
        }
        return toBundle();
    }

    @Override
    public boolean validate(View contentPane) {
        RadioGroup group = (RadioGroup) contentPane.findViewById(viewId);
        // Validation is off when there is nothing to check, no group in the view, or no error text
        // to show.
        if (expected == 0 || group == null || TextUtils.isEmpty(errorLabel)) {
            return true;
        }
        // A RadioGroup has no setError, so the error is shown on its last button.
        RadioButton last = (RadioButton) group.getChildAt(group.getChildCount() - 1);
        // expected is one-based: with expected 2, the check passes only when the option at index 1
        // is chosen.
        if (getChosen(group) != expected - 1) {
            last.setError(errorLabel);
            return false;
        }
        // Clears an error left by an earlier failed check.
        last.setError(null);
        return true;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.key.LABEL", label);
        bundle.putStringArray("com.fortumo.android.key.LABELS", labels);
        bundle.putStringArray("com.fortumo.android.key.VALUES", values);
        bundle.putInt("com.fortumo.android.key.EXPECTED", expected);
        bundle.putInt("com.fortumo.android.key.SELECTED", defaultOption);
        bundle.putString("com.fortumo.android.key.ERROR_LABEL", errorLabel);
        bundle.putBoolean("com.fortumo.android.key.REMEMBER", remember);
        return bundle;
    }

    @Override
    public boolean isRemembered() {
        return remember;
    }

    @Override
    public String getParamName() {
        return label;
    }

    @Override
    public String getValue(View contentPane) {
        RadioGroup group = (RadioGroup) contentPane.findViewById(viewId);
        // With no group or no choice, the pane sends null rather than a value.
        int chosen = group == null ? -1 : getChosen(group);
        return chosen < 0 ? null : values[chosen];
    }
}
