/*
 * Handles the CVV prompt. Confirm (id 4) reads view 12, requires a value of 3 or 4 characters,
 * encrypts it when card crypto is present, and submits it as "card_cvv" on the "confirm_cvv"
 * action. Id 5 cancels the dialog.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import mp.lib.model.Action;

class CvvConfirmClickListener implements View.OnClickListener {

    public final PaymentDialog owner;

    public CvvConfirmClickListener(PaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        Action action;
        switch (view.getId()) {

            case 4:

                action = PaymentDialog.findAction(owner, "confirm_cvv");
                // If the action or the dialog is missing, the click does nothing.
                if (action != null && PaymentDialog.getDialog(owner) != null) {

                    CardCrypto.Encryptor encryptor = null;
                    // An encryptor exists only when card crypto is set; otherwise the CVV is sent
                    // as typed.
                    if (PaymentDialog.getCardCrypto(owner) != null) {
                        encryptor = PaymentDialog.getCardCrypto(owner).createEncryptor();
                    }

                    final EditText cvv = (EditText) PaymentDialog.getDialog(owner).findViewById(12);
                    final String cvvValue = cvv.getText().toString();

                    // An empty value and a wrong length get different error texts, and each stops
                    // before anything is added.
                    if (TextUtils.isEmpty(cvvValue)) {
                        cvv.setError(UiUtils.getString(cvv.getContext(), "cc_error_required", new String[0]));
                        cvv.requestFocus();
                        return;
                    }

                    // Only the length is checked here, not the characters: "12a" passes, while
                    // "12" and "12345" get the length error.
                    if (cvvValue.length() != 3 && cvvValue.length() != 4) {
                        cvv.setError(UiUtils.getString(cvv.getContext(), "cc_error_cvv_length", new String[0]));
                        cvv.requestFocus();
                        return;
                    }

                    // When an encryptor exists, the cipher text replaces the typed CVV, so the raw
                    // value is not added.
                    final String value = (encryptor != null) ? encryptor.encrypt(cvvValue) : cvvValue;

                    action.addParameter(new Action.ActionParameter("card_cvv", value, true, null));

                    PaymentDialog.trackEvent(owner, "Confirm clicked");

                    PaymentDialog.trackScreen(owner, "Payment cvv displayed");
                    owner.submitAction(action);
                }

                break;

            // Cancelling goes through the dialog's cancel, so the dialog's registered cancel
            // listener decides what follows.
            case 5:
                if (PaymentDialog.getDialog(owner) != null) {
                    PaymentDialog.getDialog(owner).cancel();
                }
                break;
        }
    }
}
