/*
 * Builds an action dialog from an ordered list of input panes, which come from a Bundle or from
 * the nested Builder and are written back by toBundle with the same keys. createDialog builds the
 * content view and stores the dialog; validatePanes, getParams and toBundle find that view through
 * contentViewId and fall back to accept, empty or stored state while no dialog exists. bindDialog
 * wires the buttons: submit validates every pane and only then calls the inherited
 * positiveClickListener, while cancelling goes to the inherited cancelListener. getParams saves
 * remembered inputs to shared preferences, and getUserInput reads them back to prefill panes.
 */
package payment.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ActionDialogBuilder extends DialogBase {
    /**
     * Holds DialogPane objects in display order; position i matches the "PANE_TYPE"+i and "PANE"+i
     * bundle keys, and every reader casts entries to DialogPane.
     */
    public final ArrayList panes = new ArrayList();

    /**
     * Shared by every builder and pane in the process, so view ids stay distinct across dialogs;
     * the first three nextId calls return 100, 101 and 102.
     */
    private static int idCounter = 100;
    /**
     * Set in buildContentView; every lookup of the dialog's inputs goes through this id.
     */
    private int contentViewId;

    public String submitText;
    public String cancelText;
    public String headerText;
    /**
     * Assigned only by createDialog; while null, validation passes and getParams returns an empty
     * map.
     */
    private Dialog dialog = null;
    /**
     * Set to -1 to use the bundled "cart" drawable instead of a resource id.
     */
    public int iconId = -1;
    public boolean showIcon;

    /**
     * Reads the same keys that toBundle writes, so the two must change together.
     */
    public ActionDialogBuilder(Bundle paramsBundle) {
        submitText = paramsBundle.getString("com.fortumo.android.key.SUBMIT_TEXT_KEY");
        cancelText = paramsBundle.getString("com.fortumo.android.key.CANCLE_TEXT_KEY");
        headerText = paramsBundle.getString("com.fortumo.android.key.HEADER_TEXT_KEY");
        iconId = paramsBundle.getInt("com.fortumo.android.key.ICON_ID_KEY", -1);
        showIcon = paramsBundle.getBoolean("com.fortumo.android.key.SHOW_ICON_KEY", false);

        // A missing count reads as 0, which produces a builder with no panes.
        int paneCount = paramsBundle.getInt("com.fortumo.android.key.PANE_COUNT");
        for (int i = 0; i < paneCount; i++) {
            // read pane type
            int paneType = paramsBundle.getInt("com.fortumo.android.key.PANE_TYPE" + i, 0);
            // read pane bundle
            Bundle paneBundle = paramsBundle.getBundle("com.fortumo.android.bundle.PANE" + i);
            // decode pane instance from bundle
            DialogPane pane = null;
            // These type codes must match the instanceof mapping in toBundle, or panes change
            // class or are dropped on a round trip.
            switch (paneType) {
                case 1:
                    pane = new TextPane(paneBundle);
                    break;
                case 2:
                    pane = new RadioPane(paneBundle);
                    break;
                case 3:
                    pane = new CheckBoxPane(paneBundle);
                    break;
                case 4:
                    pane = new DropdownPane(paneBundle);
                    break;
                case 5:
                    SelectionPane selectionPane = new SelectionPane(paneBundle);
                    pane = selectionPane;
                    // A selection pane keeps a reference to this builder; the Builder's
                    // addSelection does the same.
                    selectionPane.setBuilder(this);
                    break;
                case 6:
                    pane = new PickerPane(paneBundle);
                    break;
                default:
                    // Unknown types, including the 0 written for unknown classes, are skipped, so
                    // later panes move up one list position.
                    Logger.Errors.log("DcbActionDialogBuilder(Bundle) : can't extract pane from bundle.");
                    break;
            }
            // add pane to panes list
            if (pane != null) {
                panes.add(pane);
            }
        }
    }

    /**
     * Perform the submit operation.
     *
     * @param builder The action dialog builder to be submitted.
     */
    public static void triggerSubmit(ActionDialogBuilder builder) {
        // Gives the same-package SubmitClickListener access to the private submit().
        builder.submit();
    }

    /**
     * Get the cancellation listener.
     *
     * @param builder The action dialog builder instance to use.
     * @return The cancellation listener instance.
     */
    public static DialogInterface.OnCancelListener getCancelListener(ActionDialogBuilder builder) {
        // DismissCancelListener checks this getter before calling getDismissListener, and both
        // return the same field.
        return builder.cancelListener;
    }

    /**
     * Get the cancellation listener as well.
     *
     * @param builder The action dialog builder instance to use.
     * @return The cancellation listener instance.
     */
    public static DialogInterface.OnCancelListener getDismissListener(ActionDialogBuilder builder) {
        return builder.cancelListener;
    }

    /**
     * Get the next valid ID value.
     *
     * @return The next valid ID value.
     */
    public static int nextId() {
        // Post-increment hands out the current value and then advances the counter.
        return idCounter++;
    }

    private boolean validatePanes() {
        // With no dialog, or no content view, there is nothing to check, so submit goes ahead.
        if (dialog == null) {
            return true;
        }
        View contentPane = dialog.findViewById(contentViewId);
        if (contentPane == null) {
            return true;
        }
        // every pane is validated so that each one can show its error
        boolean allValid = true;
        for (Object obj : panes) {
            // Each pane receives the content view and finds its own child view by the id it got in
            // createView.
            allValid &= ((DialogPane) obj).validate(contentPane);
        }
        return allValid;
    }

    private void submit() {
        // The positive listener runs only after every pane passes; with no listener set, a valid
        // submit does nothing.
        boolean isValid = validatePanes();
        if (isValid) {
            final DialogInterface.OnClickListener actionListener = positiveClickListener;
            if (actionListener != null) {
                // The listener receives the stored dialog and BUTTON_POSITIVE, as if the
                // platform's positive button had been clicked.
                actionListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        }
    }

    @Override
    public void setIconId(final int icon) {
        iconId = icon;
    }

    @Override
    public Map getParams() {
        // Without a dialog there are no views to read, so an empty map is returned after logging.
        if (dialog == null) {
            Logger.Errors.log("DcbActionDialogBuilder.getParams() : dialog isn't created");
            return new HashMap();
        }

        final View contentPane = dialog.findViewById(contentViewId);
        if (contentPane == null) {
            Logger.Errors.log("DcbActionDialogBuilder.getParams() : dialog's content pane isn't found");
            return new HashMap();
        }

        final HashMap params = new HashMap();
        final Dialog dialog = this.dialog;
        if (dialog != null) {
            // Remembered values go to the private "PREFS_USER_INPUTS" preferences that
            // getUserInput reads.
            SharedPreferences.Editor userInputsEditor = dialog.getContext().getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS", Context.MODE_PRIVATE).edit();

            for (final Object obj : panes) {
                final DialogPane pane = (DialogPane) obj;

                final String paramName = pane.getParamName();
                final String paramValue = pane.getValue(contentPane);
                // Panes with an empty name or value add nothing and are not remembered.
                if (!TextUtils.isEmpty(paramName) && !TextUtils.isEmpty(paramValue)) {
                    if (pane.isRemembered()) {
                        userInputsEditor.putString(paramName, paramValue);
                    }
                    // On duplicate parameter names, the later pane's value replaces the earlier
                    // one.
                    params.put(paramName, paramValue);
                }
            }
            // All remembered edits from this pass are written together after the loop.
            PrefsUtils.apply(userInputsEditor);
        }
        return params;
    }

    /**
     * Leaves the fields at their defaults; the nested Builder fills them in.
     */
    public ActionDialogBuilder() {
    } // used to create empty action dialog builder

    @Override
    public Bundle toBundle() {
        final View contentView;
        if (dialog != null) {
            // When the dialog exists, the panes' live view state is saved instead of their stored
            // state.
            contentView = dialog.findViewById(contentViewId);
        } else {
            contentView = null;
        }

        final Bundle dialogBundle = new Bundle();
        dialogBundle.putString("com.fortumo.android.key.ATYPE", "DCB");
        // The count is taken from the current list, so panes dropped on load are not counted
        // again.
        dialogBundle.putInt("com.fortumo.android.key.PANE_COUNT", panes.size());
        dialogBundle.putString("com.fortumo.android.key.SUBMIT_TEXT_KEY", submitText);
        dialogBundle.putString("com.fortumo.android.key.CANCLE_TEXT_KEY", cancelText);
        dialogBundle.putString("com.fortumo.android.key.HEADER_TEXT_KEY", headerText);
        dialogBundle.putBoolean("com.fortumo.android.key.SHOW_ICON_KEY", showIcon);
        dialogBundle.putInt("com.fortumo.android.key.ICON_ID_KEY", iconId);

        for (int i = 0; i < panes.size(); i++) {
            final DialogPane pane = (DialogPane) panes.get(i);

            // put pane type
            int paneType = 0;
            // Subclasses are matched in this order and the first match wins, which matters if one
            // pane class extends another.
            if (pane instanceof RadioPane) {
                paneType = 2;
            } else if (pane instanceof TextPane) {
                paneType = 1;
            } else if (pane instanceof CheckBoxPane) {
                paneType = 3;
            } else if (pane instanceof DropdownPane) {
                paneType = 4;
            } else if (pane instanceof SelectionPane) {
                paneType = 5;
            } else if (pane instanceof PickerPane) {
                paneType = 6;
            } else {
                // An unknown class is written with type 0, which the Bundle constructor logs and
                // skips.
                Logger.Errors.log("DcbActionDialogBuilder.toBundle() : unknown pane class");
            }
            dialogBundle.putInt("com.fortumo.android.key.PANE_TYPE" + i, paneType);

            // put pane bundle
            final Bundle paneBundle;
            if (contentView != null) {
                // collectFromView first copies the widget state into the pane and then bundles it,
                // as CheckBoxPane does.
                paneBundle = pane.collectFromView(contentView);
            } else {
                paneBundle = pane.toBundle();
            }
            dialogBundle.putBundle("com.fortumo.android.bundle.PANE" + i, paneBundle);
        }

        return dialogBundle;
    }

    /**
     * Returns the remembered value for a name, or null when none was saved.
     */
    public static String getUserInput(Context context, String paramName) {
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS", Context.MODE_PRIVATE);
        String input = prefs.getString(paramName, null);

        // Only "msisdn", in any letter case, falls back to the device phone number when nothing is
        // saved.
        if (TextUtils.isEmpty(input) && "msisdn".equalsIgnoreCase(paramName)) {
            input = CarrierInfo.getPhoneNumber(context);
        }
        return input;
    }

    @Override
    public Dialog createDialog(Context context, final DialogFactory factory) {
        // A null submit or cancel text falls back to the localized "ok" or "cancel" string.
        String okText = submitText == null ? UiUtils.getString(context, "ok") : submitText;
        String cancelText = this.cancelText == null ? UiUtils.getString(context, "cancel") : this.cancelText;
        // The middle button label is null, so only the positive and cancel buttons get text.
        dialog = factory.createLayoutDialog(headerText, new String[]{okText, null, cancelText}, buildContentView(context, factory), null);
        return dialog;
    }

    @Override
    public void bindDialog(Context context, Dialog dialog, DialogFactory dialogFactory) {
        // A dialog that this builder did not create gets the content of view 9 from a freshly
        // built one; createDialog also replaces the stored dialog.
        if (dialog != this.dialog) {
            Dialog builtDialog = createDialog(context, dialogFactory);
            View contentView = builtDialog.findViewById(9);
            ViewGroup contentViewParent = (ViewGroup) contentView.getParent();
            // The view is detached from its parent first, because a view that still has a parent
            // cannot be set as another dialog's content.
            contentViewParent.removeAllViews();
            dialog.setContentView(contentView);
        }
        // If button 4 is missing, the dialog is shown first and the button is then searched for by
        // its text, the submit text or else the localized ok text, as createDialog labels it.
        Button submitButton = (Button) dialog.findViewById(4);
        if (submitButton == null) {
            dialog.show();
            if (submitButton == null) {
                submitButton = findButtonByText(dialog, submitText == null ? UiUtils.getString(context, "ok") : submitText);
            }
        }
        // A click runs triggerSubmit, so the dialog's own button handling never skips validation.
        submitButton.setOnClickListener(new SubmitClickListener(this));

        // The cancel button is optional; its click cancels the dialog, which fires the listener
        // set below.
        Button cancelButton = (Button) dialog.findViewById(5);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new CancelClickListener(this, dialog));
        }

        // Back-key cancels and cancel-button clicks both reach the inherited cancelListener, and
        // nothing happens if it is null.
        dialog.setOnCancelListener(new DismissCancelListener(this));
    }

    private View buildContentView(Context context, final DialogFactory factory) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // A 280dp minimum width keeps short panes from shrinking the dialog.
        int minWidth = UiUtils.dpToPx(context, 280);
        linearLayout.setMinimumWidth(minWidth);

        // A fresh id is taken on every build, so lookups find only the latest content view.
        contentViewId = nextId();
        linearLayout.setId(contentViewId);
        View view;
        LinearLayout.LayoutParams layoutParams;
        for (int i = 0; i < panes.size(); i++) {
            final DialogPane pane = (DialogPane) panes.get(i);

            // create pane's view
            view = pane.createView(context, factory);
            if (view != null) {

                // The icon sits only beside the first pane's view; if that view is null, no icon
                // row is added.
                if (showIcon && i == 0) {
                    LinearLayout topLayout = new LinearLayout(context);
                    topLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = UiUtils.dpToPx(context, 24);
                    layoutParams.rightMargin = UiUtils.dpToPx(context, 24);
                    view.setLayoutParams(layoutParams);
                    topLayout.setOrientation(LinearLayout.HORIZONTAL);
                    ImageView iconView = new ImageView(context);
                    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = UiUtils.dpToPx(context, 12);
                    layoutParams.bottomMargin = UiUtils.dpToPx(context, 12);
                    iconView.setLayoutParams(layoutParams);
                    // -1 selects the bundled "cart" drawable; any other value is used as a
                    // resource id.
                    if (iconId == -1) {
                        iconView.setImageDrawable(UiUtils.getDrawable(context, "cart"));
                    } else {
                        iconView.setImageDrawable(context.getResources().getDrawable(iconId));
                    }

                    topLayout.addView(iconView);
                    topLayout.addView(view);
                    linearLayout.addView(topLayout);
                } else {
                    // add pane's view to linear layout
                    linearLayout.addView(view);
                }
            } else {
                // A null pane view is logged and left out, and the remaining panes are still
                // added.
                Logger.Errors.log("DcbActionDialogBuilder.create(Context) : created pane view is null.");
            }
        }

        // embed the linear layout into scroll view
        ScrollView scrollView = new ScrollView(context);
        // The ScrollView lets a long list of panes scroll inside the dialog.
        scrollView.addView(linearLayout);

        return scrollView;
    }

    /**
     * Searches the window's view tree depth-first with a stack and returns the first Button whose
     * text matches, ignoring letter case, or null if none does.
     */
    private Button findButtonByText(Dialog dialog, String buttonText) {
        Stack stack = new Stack();
        View anyView = dialog.getWindow().getDecorView();
        stack.push(anyView);
        while (!stack.isEmpty()) {
            anyView = (View) stack.pop();
            if (anyView instanceof ViewGroup) {
                ViewGroup anyVG = (ViewGroup) anyView;
                for (int i = 0; i < anyVG.getChildCount(); i++) {
                    View child = anyVG.getChildAt(i);
                    if (child instanceof Button) {
                        Button childButton = (Button) child;
                        if (buttonText.equalsIgnoreCase(childButton.getText().toString())) {
                            return childButton;
                        }
                    }
                    // Every child is pushed, Buttons included, so each ViewGroup in the tree is
                    // searched.
                    stack.push(child);
                }
            }
        }
        return null;
    }

    /**
     * Every call fills the same builder instance, and build() returns that instance instead of a
     * copy.
     */
    public static class Builder {
        private ActionDialogBuilder config;

        public Builder() {
            config = new ActionDialogBuilder();
        }

        public Builder addText(String text) {
            // A text line is stored as a RadioPane, so toBundle writes it with type 2.
            config.panes.add(new RadioPane(text));
            return this;
        }

        /**
         * @param label         label string
         * @param options       array of options
         * @param expected      expected option
         * @param defaultOption value of default option
         * @param errorLabel    error string
         * @param remember      remember flag
         * @return this
         */
        public Builder addChoice(String label, Option[] options, int expected, int defaultOption, String errorLabel, boolean remember) {
            config.panes.add(new PickerPane(label, options, expected, defaultOption, errorLabel, remember));
            return this;
        }

        public Builder setSubmitText(String okText) {
            config.submitText = okText;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            config.cancelText = cancelText;
            return this;
        }

        public Builder addInput(String inputType, String hintLabel, String inputValue, String defaultValue, String errorLabel, int expected, boolean enabled, boolean remember) {
            TextPane pane = new TextPane(inputType, hintLabel, inputValue, defaultValue, errorLabel, expected, enabled);
            // The remember flag is set after construction because the TextPane constructor has no
            // parameter for it.
            pane.setRemember(remember);
            config.panes.add(pane);
            return this;
        }

        public Builder addSelection(String selection) {
            final SelectionPane selectionPane = new SelectionPane(selection);
            // Like the Bundle constructor's case 5, a selection pane is linked to the builder it
            // belongs to.
            selectionPane.setBuilder(config);
            config.panes.add(selectionPane);
            return this;
        }

        public Builder addCheckBox(String label, String paramName, boolean checked, int expected, String errorLabel, boolean remember) {
            config.panes.add(new CheckBoxPane(label, paramName, checked, expected, errorLabel, remember));
            return this;
        }

        public Builder addDropdown(String name, Option[] options, int selectedOptionIndex, int expected, String errorLabel, boolean remember) {
            config.panes.add(new DropdownPane(name, options, selectedOptionIndex, expected, errorLabel, remember));
            return this;
        }

        public Builder setShowIcon(boolean showIcon) {
            config.showIcon = showIcon;
            return this;
        }

        public ActionDialogBuilder build() {
            return config;
        }

    }

    /**
     * Pairs a label with a value; the constructor takes the label first, although value is
     * declared first.
     */
    public static class Option {
        public final String value;
        public final String label;

        public Option(String label, String value) {
            this.label = label;
            this.value = value;
        }

    }

}
