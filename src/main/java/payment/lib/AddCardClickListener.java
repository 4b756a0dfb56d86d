/*
 * Handles the buttons of the add-card form. Confirm (id 4) looks up the "confirm" action and, when
 * it is a CardRequest, walks nine parallel arrays of names, view ids and encrypt flags. For each
 * field the request asks for, it reads the value, validates it through PaymentDialog helpers,
 * optionally encrypts it and adds it to the action. The action is submitted only if no field
 * failed; otherwise a failure event lists the failed names. Id 1005 routes to the state URL and id
 * 5 cancels the dialog.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import mp.lib.model.Action;
import mp.lib.model.CardRequest;

class AddCardClickListener implements View.OnClickListener {

    public final PaymentDialog owner;

    public AddCardClickListener(PaymentDialog owner) {
        this.owner = owner;
    }


    @Override
    public void onClick(View view) {

        final Action action;

        switch (view.getId()) {

            case 4:
                // The whole block runs only when the action exists, the dialog is showing and the
                // action is a CardRequest; otherwise a click does nothing.
                action = PaymentDialog.findAction(owner, "confirm");
                if (action != null && PaymentDialog.getDialog(owner) != null && (action instanceof CardRequest)) {

                    // The three arrays are read by the same index: names[i] is the parameter,
                    // ids[i] the view holding its value, encrypts[i] whether it goes through the
                    // encryptor. Index 3, for example, is "card_cvv" from view 1004, encrypted.
                    final String[] names = {
                            "card_holder_name", "card_number", "card_expiration_date", "card_cvv", "card_holder_state",
                            "card_holder_zip", "card_holder_zip_numeric", "card_holder_city", "card_holder_address"
                    };

                    final int[] ids = {
                            1001, 1002, 1003, 1004, 1005,
                            1007, 1007, 1006, 1008
                    };

                    final boolean[] encrypts = {
                            true, true, true, true, false, false, false, false, false
                    };

                    // The encryptor stays null without card crypto, so values flagged for
                    // encryption are then added as typed.
                    CardCrypto.Encryptor encryptor = null;
                    if (PaymentDialog.getCardCrypto(owner) != null) {
                        encryptor = PaymentDialog.getCardCrypto(owner).createEncryptor();
                    }

                    // Collects the failed names, space separated, for example "card_number
                    // card_cvv ", for the failure event.
                    String requiredParameterMissing = "";
                    // The validators receive !fail, which is true only until the first failure.
                    boolean fail = false;

                    for (int i = 0; i < 9; ++i) {

                        // Fields the request does not ask for have a null parameter and are
                        // skipped, so they are never added.
                        Action.ActionParameter currentParam = ((CardRequest) action).getParameter(names[i]);
                        if (currentParam != null) {

                            final TextView fieldView = (TextView) PaymentDialog.getDialog(owner).findViewById(ids[i]);

                            String value;
                            // The state is not read from a view but from the stored "__state__"
                            // field value; an empty one (no state applies) skips the field.
                            if (ids[i] == 1005) {
                                value = owner.getParam("__state__");
                                if (value != null && value.equals(""))
                                    continue;
                            } else {
                                value = (fieldView != null) ? fieldView.getText().toString() : "";
                            }

                            // Expiry, number and CVV are validated even when empty, so an empty
                            // card number fails its own check; other empty fields fall to the
                            // optional or required branch below.
                            if (!TextUtils.isEmpty(value) || ids[i] == 1003 || ids[i] == 1002 || ids[i] == 1004) {

                                // Set when this field failed its own format check
                                boolean fieldInvalid = false;

                                if (ids[i] == 1003) {
                                    if (!PaymentDialog.validateExpiry(owner, fieldView, !fail)) {
                                        requiredParameterMissing += names[i] + " ";
                                        fieldInvalid = true;
                                        fail = true;
                                    }
                                } else if (ids[i] == 1002) {
                                    if (!PaymentDialog.validateCardNumber(owner, fieldView, !fail)) {
                                        requiredParameterMissing += names[i] + " ";
                                        fieldInvalid = true;
                                        fail = true;
                                    } else {
                                        // Once valid, the card number loses its spaces before any
                                        // encryption, so "1234 5678" is stored as "12345678".
                                        value = value.replace(" ", "");
                                    }
                                } else if (ids[i] == 1004) {
                                    if (!PaymentDialog.validateCvv(owner, fieldView, !fail)) {
                                        requiredParameterMissing += names[i] + " ";
                                        fieldInvalid = true;
                                        fail = true;
                                    }
                                }

                                // A field that already failed its card check skips the pattern
                                // check, so its name is not listed twice.
                                if (!fieldInvalid && !PaymentDialog.validatePattern(owner, fieldView, currentParam.getPattern(), !fail)) {
                                    requiredParameterMissing += names[i] + " ";
                                    fail = true;
                                }

                                // The value is added even when a check failed; submission is still
                                // held back by fail.
                                final String processedValue = (encrypts[i] && encryptor != null) ? encryptor.encrypt(value) : value;
                                action.addParameter(new Action.ActionParameter(names[i], processedValue, currentParam.isRequired(), currentParam.getPattern()));
                            } else {
                                // An empty optional field is still added, with a null value, so
                                // the request carries the parameter.
                                if (!currentParam.isRequired()) {
                                    action.addParameter(new Action.ActionParameter(names[i], null, false, currentParam.getPattern()));
                                } else {
                                    if (fieldView != null) {
                                        // A required empty field gets the required error, and
                                        // takes focus only if it is the first failure.
                                        fieldView.setError(UiUtils.getString(fieldView.getContext(), "cc_error_required", new String[0]));

                                        if (!fail) {
                                            fieldView.requestFocus();
                                        }
                                    }

                                    requiredParameterMissing += names[i] + " ";
                                    fail = true;
                                }
                            }
                        }
                    }

                    if (!fail) {
                        PaymentDialog.trackEvent(owner, "Confirm clicked");
                        PaymentDialog.trackScreen(owner, "Add card displayed");
                        owner.submitAction(action);
                    } else {
                        // Nothing is submitted; the event carries the collected names, for example
                        // "card_cvv " when only the CVV failed.
                        PaymentDialog.trackFailure(owner, "Add card declined", requiredParameterMissing);
                    }
                }
                break;

            case 1005:
                owner.handleUrl("fortumo:dialog/state");
                break;

            case 5:
                if (PaymentDialog.getDialog(owner) != null) {
                    PaymentDialog.getDialog(owner).cancel();
                }
                break;
        }
    }
}
