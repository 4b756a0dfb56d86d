/*
 * DialogFactory that builds every dialog in code from LinearLayouts, with no layout resources.
 * Each dialog has a padded root with id 9 inside a titleless Dialog. Buttons are laid out by
 * addButtons, which turns the {positive, neutral, negative} label array into ids 4, 6 and 5, and
 * honours the reverse-order option. String options set through setOption change the footer, the
 * extra button and the button order.
 */
package payment.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the SDK's dialogs in code, with the view ids its listeners look for: 1 message of a
 * simple dialog, 2 title, 4/6/5 positive/neutral/negative buttons, 7 price choice, 8 price text,
 * 9 the whole content of a dialog, 11 the alternative ("complete") button.
 */
public class DefaultDialogFactory implements DialogFactory {

    private final Context context;
    /**
     * Option values stay raw strings; addButtons compares its option to "true" and
     * createIconDialog reads the texts.
     */
    private final Map options = new HashMap();

    public DefaultDialogFactory(Context context) {
        this.context = context;
    }

    @Override
    public void setOption(String key, String value) {
        options.put(key, value);
    }

    /**
     * Dialogs get an own back button only on devices without a back key.
     */
    @Override
    public boolean hasBackButton() {
        // When the device has a hardware back key this gives false.
        return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    @Override
    public CheckBox createCheckBox() {
        return new CheckBox(context);
    }

    @Override
    public Dialog createSimpleDialog(String text) {
        LinearLayout root = newRoot(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(new ProgressBar(context));
        TextView message = newText(text);
        message.setId(1);
        // The left padding separates the message from the spinner.
        message.setPadding(dp(16), 0, 0, 0);
        root.addView(message);
        return newDialog(root);
    }

    @Override
    public Dialog createLayoutDialog(String title, String[] buttons, View content, View.OnClickListener listener) {
        LinearLayout root = newRoot(LinearLayout.VERTICAL);
        TextView titleView = newText(title);
        titleView.setId(2);
        titleView.setTextSize(20);
        // A null title leaves the view in place but hidden, so id 2 can still be found.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        root.addView(titleView);
        // Weight 1 makes the content take the space left between the title and the buttons.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addButtons(root, buttons, listener);
        return newDialog(root);
    }

    @Override
    public Dialog createChoiceDialog(String text, String[] buttons, View.OnClickListener listener) {
        LinearLayout root = newRoot(LinearLayout.VERTICAL);
        // This text gets no id, unlike the message of a simple dialog.
        root.addView(newText(text));
        addButtons(root, buttons, listener);
        return newDialog(root);
    }

    @Override
    public Dialog createMessageDialog(String text, View.OnClickListener listener) {
        // Only the positive button, with the localized "ok" label and id 4, is shown.
        return createChoiceDialog(text, new String[]{UiUtils.getString(context, "ok"), null, null}, listener);
    }

    /**
     * The payment dialog: icon and text, the price (8), the price choice (7, hidden), the footer
     * text, and the buttons buy (4), terms (6), cancel (5) and, with an alternative button text,
     * the complete button (11).
     */
    @Override
    public Dialog createIconDialog(String text, Drawable icon, View.OnClickListener listener) {
        LinearLayout root = newRoot(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        header.addView(iconView, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView textView = newText(text);
        textView.setPadding(dp(12), 0, 0, 0);
        textView.setTextSize(18);
        header.addView(textView);
        root.addView(header);

        // Empty until whoever binds the dialog finds it by id 8 and fills it.
        TextView price = newText(null);
        price.setId(8);
        root.addView(price);

        Button choice = new Button(context);
        choice.setId(7);
        // Hidden until a binder shows it; its clicks already go to the same listener.
        choice.setVisibility(View.GONE);
        choice.setOnClickListener(listener);
        root.addView(choice);

        // The footer appears only when the option is a non-empty string.
        String footer = (String) options.get("DialogFactory.FEATURE_FOOTER_TEXT");
        if (!TextUtils.isEmpty(footer)) {
            TextView footerView = newText(footer);
            footerView.setTextSize(12);
            root.addView(footerView);
        }

        addButtons(root, new String[]{UiUtils.getString(context, "accept_and_buy"),
                UiUtils.getString(context, "terms_and_conditions"), UiUtils.getString(context, "cancel")}, listener);

        String altText = (String) options.get("DialogFactory.FEATURE_ALT_BUTTON_TEXT");
        if (!TextUtils.isEmpty(altText)) {
            // The alternative button sits below the button row, full width, with id 11.
            root.addView(newButton(11, altText, listener));
        }
        return newDialog(root);
    }

    /**
     * Adds a row with the buttons whose label is not null, in reverse order when the option
     * "DialogFactory.FEATURE_REVERSE_BUTTON_ORDER" is "true".
     */
    private void addButtons(LinearLayout root, String[] buttons, View.OnClickListener listener) {
        // Array positions {positive, neutral, negative} map to ids 4, 6 and 5.
        int[] ids = {4, 6, 5};
        boolean reverse = "true".equals(options.get("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER"));
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < ids.length; i++) {
            // Reversed, i = 0 picks index 2, so the negative button (5) comes first and the
            // positive (4) last.
            int index = reverse ? ids.length - 1 - i : i;
            // The array must have three entries; a null label leaves that button out.
            if (buttons[index] != null) {
                // Zero width with weight 1 gives each shown button an equal share of the row.
                row.addView(newButton(ids[index], buttons[index], listener),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }
        // When every label is null, no empty row is added.
        if (row.getChildCount() > 0) {
            root.addView(row);
        }
    }

    private Button newButton(int id, String label, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    private TextView newText(String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(16);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    private LinearLayout newRoot(int orientation) {
        LinearLayout root = new LinearLayout(context);
        // Every root gets id 9, so listeners can find the whole content of any dialog.
        root.setId(9);
        root.setOrientation(orientation);
        root.setPadding(dp(16), dp(16), dp(16), dp(8));
        root.setMinimumWidth(dp(280));
        return root;
    }

    private Dialog newDialog(View content) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        return dialog;
    }

    /**
     * Converts through UiUtils, so all sizes scale with screen density.
     */
    private int dp(int value) {
        return UiUtils.dpToPx(context, value);
    }
}
