/*
 * Builds the card-payment screens and carries their state across re-creation. The constructor
 * flattens the request's chain of actions into a list. toBundle and the Bundle constructor save
 * and restore that list with the screen state and the kept values. Each createDialog call draws
 * one screen from actionState, actionName and those values. Listener classes reach the private
 * state through the static accessors that take an owner, move between screens with setActionState,
 * and send work out through submitAction or handleUrl. bindDialog attaches the cancel listener
 * that the last built screen chose.
 */
package payment.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobilepay.Statistics;
import mp.lib.model.Action;
import mp.lib.model.CardRequest;

/**
 * The screens of a card payment, for the card request that the billing server answered with card
 * data. The request's name picks the first screen: "add_credit_card" the card form, "verify_cvv"
 * the security code of the card on file, any other (such as "setup_account") the account choice.
 * The action state picks the others: 1 log in, 2 confirm with the password, 3 recover the
 * password, 4 other options, 5 another card, 6 new account, 7 terms. The screens' buttons run
 * the actions that the request chains to ("confirm", "login_account", ...) through the event
 * handler.
 */
public class PaymentDialog extends DialogBase {

    /**
     * The request and the actions it chains to, looked up by name.
     */
    private final List actions = new ArrayList();
    private final String actionName;
    private final String cardNumber;
    private String termsUrl;
    /**
     * Stays 0 until a listener sets it; at 0 the first screen is chosen by actionName alone.
     */
    private int actionState;
    /**
     * -1 means no icon; createDialog adds an ImageView only for another value.
     */
    private int iconId = -1;
    /**
     * The dialog last built or bound; putParam and the options list read it when they run.
     */
    private Dialog dialog;
    private DialogInterface.OnCancelListener dialogCancelListener;
    /**
     * Rebuilt on every createDialog; while it is null, showStatus does nothing.
     */
    private TextView statusView;

    public PaymentDialog(CardRequest request) {
        actionName = request.getName();
        cardNumber = request.getCardNumber();
        Action.ActionParameter terms = request.getParameter("terms_url");
        termsUrl = terms != null ? terms.getValue() : null;
        // The walk stops at the end of the chain, after the first action that is not a
        // CardRequest, or at an action already in the list, so a chain that loops back ends
        // instead of growing forever.
        for (Action action = request; action != null && !actions.contains(action);
             action = action instanceof CardRequest ? ((CardRequest) action).getNextAction() : null) {
            actions.add(action);
        }
    }

    /**
     * Rebuilds the dialog from toBundle's output.
     */
    public PaymentDialog(Bundle bundle) {
        actionName = bundle.getString("com.fortumo.android.key.ACTION_NAME");
        cardNumber = bundle.getString("com.fortumo.android.key.CARD_NUMBER");
        termsUrl = bundle.getString("com.fortumo.android.key.TERMS_URL");
        actionState = bundle.getInt("com.fortumo.android.key.ACTION_STATE");
        iconId = bundle.getInt("com.fortumo.android.key.ICON_ID_KEY", -1);
        Bundle valueBundle = bundle.getBundle("com.fortumo.android.bundle.VALUES");
        // Restores the kept string values that toBundle stored in a nested Bundle, one entry per
        // key.
        for (String key : valueBundle.keySet()) {
            values.put(key, valueBundle.getString(key));
        }
        // If one action fails to parse, the actions read before it stay in the list and the rest
        // are dropped after logging.
        try {
            JSONArray list = new JSONArray(bundle.getString("com.fortumo.android.key.ACTIONS"));
            for (int i = 0; i < list.length(); i++) {
                actions.add(Action.fromJson(list.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.Errors.log("PaymentDialog(Bundle) : can't read the actions: " + e);
        }
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // A type tag written with the state; the Bundle constructor does not read it back.
        bundle.putString("com.fortumo.android.key.ATYPE", "CC");
        bundle.putString("com.fortumo.android.key.ACTION_NAME", actionName);
        bundle.putString("com.fortumo.android.key.CARD_NUMBER", cardNumber);
        bundle.putString("com.fortumo.android.key.TERMS_URL", termsUrl);
        bundle.putInt("com.fortumo.android.key.ACTION_STATE", actionState);
        bundle.putInt("com.fortumo.android.key.ICON_ID_KEY", iconId);
        Bundle valueBundle = new Bundle();
        for (Iterator it = values.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            valueBundle.putString((String) entry.getKey(), (String) entry.getValue());
        }
        bundle.putBundle("com.fortumo.android.bundle.VALUES", valueBundle);
        JSONArray list = new JSONArray();
        // The actions go out as one JSON array string; on a failure, the array holds the actions
        // written so far.
        try {
            for (Object action : actions) {
                list.put(((Action) action).toJson());
            }
        } catch (JSONException e) {
            Logger.Errors.log("PaymentDialog.toBundle() : can't write the actions: " + e);
        }
        bundle.putString("com.fortumo.android.key.ACTIONS", list.toString());
        return bundle;
    }

    /**
     * Returns the first action in chain order with that name, or null; name must not be null.
     */
    public static Action findAction(PaymentDialog owner, String name) {
        for (Object action : owner.actions) {
            if (name.equals(((Action) action).getName())) {
                return (Action) action;
            }
        }
        return null;
    }

    public static String getActionName(PaymentDialog owner) {
        return owner.actionName;
    }

    public static int getActionState(PaymentDialog owner) {
        return owner.actionState;
    }

    public static void setActionState(PaymentDialog owner, int state) {
        owner.actionState = state;
    }

    /**
     * The listener MpActivity gave for leaving the dialog.
     */
    public static DialogInterface.OnCancelListener getCancelListener(PaymentDialog owner) {
        return owner.cancelListener;
    }

    /**
     * The listener of the dialog on screen, which the back key also reaches.
     */
    public static DialogInterface.OnCancelListener getDialogCancelListener(PaymentDialog owner) {
        return owner.dialogCancelListener;
    }

    /**
     * Encrypts card fields with the service's key; null when the service has none.
     */
    public static CardCrypto getCardCrypto(PaymentDialog owner) {
        // A new CardCrypto is made on each call; there is none without an event handler or without
        // its encryptor.
        crypto.Encryptor encryptor = owner.eventHandler != null ? owner.eventHandler.getEncryptor() : null;
        return encryptor != null ? new CardCrypto(encryptor) : null;
    }

    public static Dialog getDialog(PaymentDialog owner) {
        return owner.dialog;
    }

    public static Map getExtras(PaymentDialog owner) {
        return owner.values;
    }

    public static Action getTermsAction(PaymentDialog owner) {
        return findAction(owner, "terms");
    }

    public static String getTermsUrl(PaymentDialog owner) {
        return owner.termsUrl;
    }

    /**
     * The SHA-256 of the password, as lower-case hex.
     */
    public static String hashPassword(String password) {
        try {
            // The password is encoded as UTF-8 before hashing, so the same text always gives the
            // same 64-character result.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0 to 255, so byte -1 prints as "ff"
                // and not as a sign-extended value.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 12 to 19 digits that pass the Luhn check.
     */
    public static boolean isValidCardNumber(String digits) {
        // Anything but 12 to 19 plain digits fails before the checksum, so spaces must already be
        // removed.
        if (!digits.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        // Every second digit from the right is doubled, minus 9 when the double exceeds 9. For
        // example, 7 becomes 14 - 9 = 5. For 4111111111111111 the digits add to 8 + 14 + 8 = 30,
        // which passes because 30 % 10 is 0.
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public static void trackEvent(PaymentDialog owner, String event) {
        Statistics.logEventWithParams(event, owner.trackingParams());
    }

    public static void trackScreen(PaymentDialog owner, String screen) {
        Statistics.logEventWithParams(screen, owner.trackingParams());
    }

    public static void trackFailure(PaymentDialog owner, String event, String reason) {
        // trackingParams returns a new map each time, so the added Reason never leaks into later
        // events.
        Map params = owner.trackingParams();
        params.put("Reason", reason);
        Statistics.logEventWithParams(event, params);
    }

    private Map trackingParams() {
        Map params = new HashMap();
        params.put("Action", actionName);
        params.put("State", Integer.toString(actionState));
        return params;
    }

    public static boolean validateCardNumber(PaymentDialog owner, TextView view, boolean focus) {
        // Spaces are removed first, so a number shown in groups is checked as bare digits; a null
        // view counts as empty.
        String digits = view == null ? "" : view.getText().toString().replace(" ", "");
        if (digits.length() == 0) {
            return showError(view, "cc_error_required", focus);
        }
        return isValidCardNumber(digits) ? clearError(view) : showError(view, "cc_error_card_number", focus);
    }

    /**
     * A month and year as "MM/YY" (the slash may be left out), not before this month.
     */
    public static boolean validateExpiry(PaymentDialog owner, TextView view, boolean focus) {
        String text = view == null ? "" : view.getText().toString().trim();
        if (text.length() == 0) {
            return showError(view, "cc_error_required", focus);
        }
        // The month must be 01 to 12, followed by an optional slash and two year digits, so both
        // "0527" and "05/27" pass this step.
        if (!text.matches("(0[1-9]|1[0-2])/?[0-9]{2}")) {
            return showError(view, "cc_error_expiry", focus);
        }
        int month = Integer.parseInt(text.substring(0, 2));
        // Taking the last two characters finds the year with or without the slash, and the year is
        // always read as 2000 plus those digits.
        int year = 2000 + Integer.parseInt(text.substring(text.length() - 2));
        Calendar now = Calendar.getInstance();
        // Both sides count months since year 0. Calendar.MONTH is zero-based, hence the +1. A card
        // that runs out in the current month gives two equal values and passes; only an earlier
        // month fails.
        if (year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            return showError(view, "cc_error_expiry", focus);
        }
        return clearError(view);
    }

    public static boolean validateCvv(PaymentDialog owner, TextView view, boolean focus) {
        String text = view == null ? "" : view.getText().toString().trim();
        if (text.length() == 0) {
            return showError(view, "cc_error_required", focus);
        }
        // Any length other than 3 or 4 digits, or any non-digit, gets the length error.
        return text.matches("[0-9]{3,4}") ? clearError(view) : showError(view, "cc_error_cvv_length", focus);
    }

    /**
     * The field's text must match the pattern of its parameter, when there is one.
     */
    public static boolean validatePattern(PaymentDialog owner, TextView view, String pattern, boolean focus) {
        // With no pattern, or no field to check, the check passes without touching any error mark.
        if (TextUtils.isEmpty(pattern) || view == null) {
            return true;
        }
        return view.getText().toString().trim().matches(pattern) ? clearError(view) : showError(view, "cc_error_format", focus);
    }

    /**
     * Always returns false, so validators can return its result directly; a null view just fails
     * with nothing shown.
     */
    private static boolean showError(TextView view, String key, boolean focus) {
        if (view != null) {
            view.setError(UiUtils.getString(view.getContext(), key));
            if (focus) {
                view.requestFocus();
            }
        }
        return false;
    }

    /**
     * The validators reach this only with a non-null view, since a null view always takes the
     * empty-text path first.
     */
    private static boolean clearError(TextView view) {
        view.setError(null);
        return true;
    }

    /**
     * Without an event handler, URLs and actions are dropped.
     */
    public void handleUrl(String url) {
        if (eventHandler != null) {
            eventHandler.onEvent(url);
        }
    }

    public void submitAction(Action action) {
        if (eventHandler != null) {
            eventHandler.onAction(action);
        }
    }

    @Override
    public void putParam(String name, String value) {
        super.putParam(name, value);
        // Id 1005 is the state line of the card form, so only that screen relabels when
        // "__state__" changes.
        TextView stateView = dialog != null ? (TextView) dialog.findViewById(1005) : null;
        if ("__state__".equals(name) && stateView != null) {
            stateView.setText(stateName(stateView.getContext()));
        }
    }

    @Override
    public void setIconId(int icon) {
        iconId = icon;
    }

    @Override
    public void setMessage(String message) {
        super.setMessage(message);
        showStatus();
    }

    @Override
    public void setStatus(String status) {
        super.setStatus(status);
        showStatus();
    }

    /**
     * The status (an error, in red) or else the message, above the screen's fields.
     */
    private void showStatus() {
        if (statusView != null) {
            // A status wins over the message and shows in red; with both null the view is hidden.
            String text = status != null ? status : message;
            statusView.setText(text);
            statusView.setTextColor(status != null ? Color.rgb(229, 57, 53) : Color.GRAY);
            statusView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public Dialog createDialog(Context context, DialogFactory factory) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (iconId != -1) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(context.getResources().getDrawable(iconId));
            content.addView(icon);
        }
        statusView = new TextView(context);
        content.addView(statusView);
        // Called right after the view is made, so a status or message set before this build
        // appears at once.
        showStatus();
        String ok = UiUtils.getString(context, "ok");
        String cancel = UiUtils.getString(context, "cancel");
        // The back-key default; the terms and options screens replace it below, and bindDialog
        // attaches whichever is left.
        dialogCancelListener = new BackCancelListener(this);

        // A kept success text overrides every state and leaves only an OK button that finishes.
        if (values.get("__success__") != null) {
            content.addView(newText(context, (String) values.get("__success__")));
            dialog = factory.createLayoutDialog(null, new String[]{ok, null, null}, content, new FinishClickListener(this));
        } else if (actionState == 1) {
            addField(content, 1010, "cc_email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            addField(content, 1011, "cc_password", InputType.TYPE_TEXT_VARIATION_PASSWORD);
            dialog = factory.createLayoutDialog(UiUtils.getString(context, "cc_login"), new String[]{UiUtils.getString(context, "cc_login"),
                    UiUtils.getString(context, "cc_forgot_password"), cancel}, content, new LoginClickListener(this));
        } else if (actionState == 2) {
            addField(content, 12, "cc_password", InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The confirm button's listener depends on whether the chain has a "confirm_new_card"
            // action.
            View.OnClickListener listener = findAction(this, "confirm_new_card") != null
                    ? (View.OnClickListener) new NewCardConfirmClickListener(this) : new PasswordConfirmClickListener(this);
            dialog = factory.createLayoutDialog(UiUtils.getString(context, "cc_confirm_password"), new String[]{ok,
                    UiUtils.getString(context, "cc_forgot_password"), cancel}, content, listener);
        } else if (actionState == 3) {
            addField(content, 12, "cc_email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            dialog = factory.createLayoutDialog(UiUtils.getString(context, "cc_recover_password"), new String[]{ok, null, cancel},
                    content, new RecoverPasswordClickListener(this));
        } else if (actionState == 4) {
            dialog = createOptionsDialog(context, factory, content);
        } else if (actionState == 6) {
            addField(content, 1010, "cc_email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            addField(content, 1011, "cc_password", InputType.TYPE_TEXT_VARIATION_PASSWORD);
            addField(content, 1012, "cc_password_confirm", InputType.TYPE_TEXT_VARIATION_PASSWORD);
            dialog = factory.createLayoutDialog(UiUtils.getString(context, "cc_create_account"), new String[]{UiUtils.getString(context, "cc_create_account"),
                    UiUtils.getString(context, "cc_login"), cancel}, content, new CreateAccountClickListener(this));
        } else if (actionState == 7) {
            Action terms = getTermsAction(this);
            Action.ActionParameter text = terms instanceof CardRequest ? ((CardRequest) terms).getParameter("text") : null;
            // The terms request's "text" parameter is shown when present; otherwise the terms URL
            // is shown as text.
            content.addView(newText(context, text != null ? text.getValue() : termsUrl));
            dialogCancelListener = new ActionCancelListener(this);
            dialog = factory.createLayoutDialog(UiUtils.getString(context, "terms_and_conditions"), new String[]{ok, null,
                    UiUtils.getString(context, "back")}, content, new CancelButtonClickListener(this));
        } else if (actionState == 5 || "add_credit_card".equals(actionName)) {
            dialog = createCardForm(context, factory, content);
        } else if ("verify_cvv".equals(actionName)) {
            EditText cvv = addField(content, 12, "cc_card_cvv", InputType.TYPE_CLASS_NUMBER);
            cvv.setOnFocusChangeListener(new CvvFocusListener(this));
            dialog = factory.createLayoutDialog(UiUtils.getString(context, "cc_verify_cvv", String.valueOf(cardNumber)),
                    new String[]{ok, null, cancel}, content, new CvvConfirmClickListener(this));
        } else {
            // The fallback for state 0 with any other name, and for any state not tested above.
            content.addView(newText(context, "setup_account".equals(actionName) ? UiUtils.getString(context, "cc_setup_account")
                    : UiUtils.getString(context, "cc_pay_with_card", String.valueOf(cardNumber))));
            dialog = factory.createLayoutDialog(null, new String[]{ok, UiUtils.getString(context, "cc_more_options"), cancel},
                    content, new SetupAccountClickListener(this));
        }
        return dialog;
    }

    /**
     * The card form: the fields that the "confirm" request asks for, the terms, help and other-options
     * links.
     */
    private Dialog createCardForm(Context context, DialogFactory factory, LinearLayout content) {
        // Without a "confirm" CardRequest, asks is false for every field and the form holds only
        // the links.
        Action confirm = findAction(this, "confirm");
        CardRequest request = confirm instanceof CardRequest ? (CardRequest) confirm : null;
        if (asks(request, "card_holder_name")) {
            addKeptField(content, 1001, "cc_card_holder_name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                    new ParameterFocusListener(confirm, "card_holder_name"));
        }
        if (asks(request, "card_number")) {
            // A phone field, since the digits are grouped with spaces.
            EditText number = addField(content, 1002, "cc_card_number", InputType.TYPE_CLASS_PHONE);
            number.addTextChangedListener(new CardNumberFormat(new CardNumberFormat.CardType[]{
                    new AmexNumberValidator(this, new int[]{4, 6, 5})}));
            number.addTextChangedListener(new CardNumberValidator(this, number, 15));
            number.setOnFocusChangeListener(new CardNumberFocusListener(this));
        }
        if (asks(request, "card_expiration_date")) {
            addKeptField(content, 1003, "cc_card_expiry", InputType.TYPE_CLASS_DATETIME,
                    new ExpiryFocusListener(this, confirm, "card_expiration_date"));
        }
        if (asks(request, "card_cvv")) {
            addField(content, 1004, "cc_card_cvv", InputType.TYPE_CLASS_NUMBER)
                    .setOnFocusChangeListener(new CvvFocusListener(this));
        }
        // One listener serves both the OK button and a tap on the state line.
        AddCardClickListener listener = new AddCardClickListener(this);
        if (asks(request, "card_holder_state")) {
            TextView state = newText(context, stateName(context));
            state.setId(1005);
            state.setOnClickListener(listener);
            content.addView(state);
        }
        if (asks(request, "card_holder_city")) {
            addKeptField(content, 1006, "cc_card_city", InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
                    new ParameterFocusListener(confirm, "card_holder_city"));
        }
        if (asks(request, "card_holder_zip") || asks(request, "card_holder_zip_numeric")) {
            // When both zip parameters are asked for, the text zip wins and the field takes
            // postal-address input; otherwise it takes numbers only.
            String name = asks(request, "card_holder_zip") ? "card_holder_zip" : "card_holder_zip_numeric";
            addKeptField(content, 1007, "cc_card_zip", asks(request, "card_holder_zip") ? InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                    : InputType.TYPE_CLASS_NUMBER, new ParameterFocusListener(confirm, name));
        }
        if (asks(request, "card_holder_address")) {
            addKeptField(content, 1008, "cc_card_address", InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
                    new ParameterFocusListener(confirm, "card_holder_address"));
        }
        TermsClickListener links = new TermsClickListener(this);
        // The terms link appears only when there is a URL or a "terms" action to show.
        if (termsUrl != null || getTermsAction(this) != null) {
            addLink(content, 1014, UiUtils.getString(context, "terms_and_conditions"), links);
        }
        // Help and terms share one listener, and the two links differ only by id.
        addLink(content, 11, UiUtils.getString(context, "cc_help"), links);
        // Other options (another account, a new account) go through state 4, as from the account screen.
        addLink(content, 6, UiUtils.getString(context, "cc_more_options"), new SetupAccountClickListener(this));

        // The form goes into a ScrollView, so a long list of fields can scroll inside the dialog.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        return factory.createLayoutDialog(UiUtils.getString(context, "cc_add_card"), new String[]{UiUtils.getString(context, "ok"),
                null, UiUtils.getString(context, "cancel")}, scroll, listener);
    }

    /**
     * The other options: another card, another account, a new account (ChangeOptionClickListener
     * takes them by their position).
     */
    private Dialog createOptionsDialog(Context context, DialogFactory factory, LinearLayout content) {
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, new String[]{
                UiUtils.getString(context, "cc_change_card"), UiUtils.getString(context, "cc_change_account"),
                UiUtils.getString(context, "cc_create_account")}));
        final ChangeOptionClickListener options = new ChangeOptionClickListener(this);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Reads the dialog field when the click happens. createDialog assigns the field
                // when this method returns, so clicks see the built dialog. List positions 0, 1
                // and 2 follow the order of the labels above.
                options.onClick(dialog, position);
            }
        });
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Leaving this screen by the back key goes through the same kind of listener as the terms
        // screen.
        dialogCancelListener = new ActionCancelListener(this);
        return factory.createLayoutDialog(UiUtils.getString(context, "cc_more_options"), new String[]{null, null,
                UiUtils.getString(context, "back")}, content, new OptionsBackClickListener(this));
    }

    private static boolean asks(CardRequest request, String name) {
        return request != null && request.getParameter(name) != null;
    }

    private String stateName(Context context) {
        String code = getParam("__state__");
        // Codes match without regard to case. With no match, an empty code gives the "not
        // applicable" text and any other code gives the plain state prompt.
        for (StateTable state : StateTable.getStates()) {
            if (state.code.equalsIgnoreCase(code)) {
                return state.getName();
            }
        }
        return UiUtils.getString(context, "".equals(code) ? "cc_card_state_na" : "cc_card_state");
    }

    /**
     * A field whose text the listener keeps under its parameter name, filled with what was kept.
     */
    private void addKeptField(LinearLayout content, int id, String hintKey, int inputType, ParameterFocusListener listener) {
        // The field is filled from the value kept under the listener's parameter name, so text
        // typed before a rebuild returns.
        EditText field = addField(content, id, hintKey, inputType);
        field.setText(getParam(listener.name));
        field.setOnFocusChangeListener(listener);
    }

    private EditText addField(LinearLayout content, int id, String hintKey, int inputType) {
        EditText field = new EditText(content.getContext());
        field.setId(id);
        field.setHint(UiUtils.getString(content.getContext(), hintKey));
        field.setSingleLine(true);
        // A bare variation such as TYPE_TEXT_VARIATION_PASSWORD has no class bits, so it gets
        // TYPE_CLASS_TEXT added; a number, phone or date class stays as given.
        field.setInputType((inputType & InputType.TYPE_MASK_CLASS) != 0 ? inputType : InputType.TYPE_CLASS_TEXT | inputType);
        content.addView(field);
        return field;
    }

    private void addLink(LinearLayout content, int id, String text, View.OnClickListener listener) {
        TextView link = newText(content.getContext(), text);
        link.setId(id);
        link.setTextColor(Color.rgb(66, 165, 245));
        link.setOnClickListener(listener);
        content.addView(link);
    }

    private static TextView newText(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(16);
        view.setPadding(0, 12, 0, 12);
        return view;
    }

    @Override
    public void bindDialog(Context context, Dialog dialog, DialogFactory factory) {
        // A dialog not built here gets the content of a newly built one, as in ActionDialogBuilder.
        if (dialog != this.dialog) {
            // The content view is taken from a newly built dialog and detached from its parent
            // before it goes into the given dialog, since a view can have only one parent.
            View content = createDialog(context, factory).findViewById(9);
            ((ViewGroup) content.getParent()).removeAllViews();
            dialog.setContentView(content);
            this.dialog = dialog;
        }
        // Runs on every bind, so the given dialog always gets the listener chosen by the last
        // built screen.
        dialog.setOnCancelListener(dialogCancelListener);
    }

    /**
     * Keeps what was typed in a field when it loses focus, so the field is filled again when the
     * screen is rebuilt, and marks a field that its parameter requires but that is left empty (a
     * filled one loses its mark).
     */
    public class ParameterFocusListener implements View.OnFocusChangeListener {
        private final Action action;
        private final String name;

        public ParameterFocusListener(Action action, String name) {
            this.action = action;
            this.name = name;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only losing focus counts, so the value is kept once the user leaves the field.
            if (hasFocus) {
                return;
            }
            TextView field = (TextView) v;
            String text = field.getText().toString().trim();
            putParam(name, text);
            Action.ActionParameter parameter = action instanceof CardRequest ? ((CardRequest) action).getParameter(name) : null;
            // Only a required parameter gets the empty-field mark; any other case clears a mark
            // left from before.
            if (text.length() == 0 && parameter != null && parameter.isRequired()) {
                showError(field, "cc_error_required", false);
            } else {
                field.setError(null);
            }
        }
    }
}
