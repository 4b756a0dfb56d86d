/*
 * Shows a fixed list of options as a spinner and keeps the chosen index between screen rebuilds.
 * The index comes first from the constructor or a restored Bundle. A remembered user input can
 * replace it in createView, and collectFromView updates it from the spinner. toBundle carries the
 * pane across a rebuild, and validate can require one particular option. collectFromView, validate
 * and getValue find the spinner by the id that createView gives it, so createView must run first
 * on the same pane.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * A drop-down list of options. The value of the chosen option goes out under name.
 */
public class DropdownPane extends DialogPane {

    private String name;
    private String[] labels;
    private String[] values;
    private int selectedOptionIndex;
    /**
     * 0 means no check; n means option n - 1 must be chosen.
     */
    private int expected;
    private String errorLabel;
    private boolean remember;
    private int viewId;

    /**
     * labels and values are parallel arrays built from the same options, so index i always names
     * one option in both.
     */
    public DropdownPane(String name, ActionDialogBuilder.Option[] options, int selectedOptionIndex, int expected, String errorLabel, boolean remember) {
        this.name = name;
        labels = new String[options.length];
        values = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            labels[i] = options[i].label;
            values[i] = options[i].value;
        }
        this.selectedOptionIndex = selectedOptionIndex;
        this.expected = expected;
        this.errorLabel = errorLabel;
        this.remember = remember;
    }

    /**
     * Reads the keys that toBundle writes; a missing SELECTED or EXPECTED gives 0 and a missing
     * REMEMBER gives false.
     */
    public DropdownPane(Bundle bundle) {
        name = bundle.getString("com.fortumo.android.key.PARAM");
        labels = bundle.getStringArray("com.fortumo.android.key.LABELS");
        values = bundle.getStringArray("com.fortumo.android.key.VALUES");
        selectedOptionIndex = bundle.getInt("com.fortumo.android.key.SELECTED", 0);
        expected = bundle.getInt("com.fortumo.android.key.EXPECTED", 0);
        errorLabel = bundle.getString("com.fortumo.android.key.ERROR_LABEL");
        remember = bundle.getBoolean("com.fortumo.android.key.REMEMBER");
    }

    @Override
    public View createView(Context context, DialogFactory dialogFactory) {
        // A remembered value picks its option over the given index.
        String userInput = ActionDialogBuilder.getUserInput(context, name);
        // The loop scans every value, so with duplicate values the last match wins; an empty or
        // null remembered input skips the loop and keeps the given index.
        for (int i = 0; !TextUtils.isEmpty(userInput) && i < values.length; i++) {
            if (userInput.equals(values[i])) {
                selectedOptionIndex = i;
            }
        }
        Spinner spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // An index outside the labels, such as -1 or one past the end, is ignored and the spinner
        // keeps its own first selection.
        if (selectedOptionIndex >= 0 && selectedOptionIndex < labels.length) {
            spinner.setSelection(selectedOptionIndex);
        }
        // The id is stored so that the later lookups by findViewById reach this spinner; a new id
        // is taken on every createView.
        spinner.setId(viewId = ActionDialogBuilder.nextId());
        return spinner;
    }

    @Override
    public Bundle collectFromView(View contentPane) {
        Spinner spinner = (Spinner) contentPane.findViewById(viewId);
        if (spinner != null) {
            // When the spinner isn't found, the previous index is kept and still goes into the
            // Bundle.
            selectedOptionIndex = spinner.getSelectedItemPosition();
        }
        return toBundle();
    }

    @Override
    public boolean validate(View contentPane) {
        Spinner spinner = (Spinner) contentPane.findViewById(viewId);
        // No check is made when none is asked for (expected 0), the spinner is gone, or there is
        // no message to show.
        if (expected == 0 || spinner == null || TextUtils.isEmpty(errorLabel)) {
            return true;
        }
        // The selected row's view can be null, for example before the spinner is laid out; then
        // only the result is returned.
        TextView shown = (TextView) spinner.getSelectedView();
        // With expected 3 the spinner must sit at position 2; any other position fails and marks
        // the row.
        if (spinner.getSelectedItemPosition() != expected - 1) {
            if (shown != null) {
                shown.setError(errorLabel);
            }
            return false;
        }
        if (shown != null) {
            shown.setError(null);
        }
        return true;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.key.PARAM", name);
        bundle.putStringArray("com.fortumo.android.key.LABELS", labels);
        bundle.putStringArray("com.fortumo.android.key.VALUES", values);
        bundle.putInt("com.fortumo.android.key.SELECTED", selectedOptionIndex);
        bundle.putInt("com.fortumo.android.key.EXPECTED", expected);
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
        return name;
    }

    @Override
    public String getValue(View contentPane) {
        Spinner spinner = (Spinner) contentPane.findViewById(viewId);
        // A missing spinner or no selection gives -1, and the pane then reports no value (null).
        int position = spinner == null ? -1 : spinner.getSelectedItemPosition();
        return position < 0 ? null : values[position];
    }
}
