/*
 * Handles the payment password prompt. Confirm (id 4) requires view 12 to be non-empty, then adds
 * the hashed password to "confirm_password" and submits. An empty value tracks a failure and shows
 * the required error. Id 5 cancels the dialog, and id 6 moves to state 3 and redraws.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import mp.lib.model.Action;

class PasswordConfirmClickListener implements View.OnClickListener {

    public final PaymentDialog owner;

    public PasswordConfirmClickListener(PaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        Action action;

        switch (view.getId()) {

            case 4:

                action = PaymentDialog.findAction(owner, "confirm_password");
                if (action != null && PaymentDialog.getDialog(owner) != null) {

                    final EditText password = (EditText) PaymentDialog.getDialog(owner).findViewById(12);
                    final String passwordValue = password.getText().toString();

                    // Any non-empty text passes, spaces included; there is no length or format
                    // rule at this step.
                    if (TextUtils.isEmpty(passwordValue)) {
                        PaymentDialog.trackFailure(owner, "Payment confirmation declined", "password");
                        password.setError(UiUtils.getString(password.getContext(), "cc_error_required", new String[0]));
                        password.requestFocus();
                    } else {
                        PaymentDialog.trackEvent(owner, "Confirm clicked");
                        // The hash of the untrimmed password is added, so the typed text itself
                        // never goes into the action.
                        action.addParameter(new Action.ActionParameter("password", PaymentDialog.hashPassword(passwordValue), true, null));

                        PaymentDialog.trackScreen(owner, "Payment confirmation displayed");
                        owner.submitAction(action);
                    }
                }

                break;

            case 5:
                if (PaymentDialog.getDialog(owner) != null) {
                    PaymentDialog.getDialog(owner).cancel();
                }
                break;

            // Forgot changes the state to 3 and redraws through the action URL, and the typed
            // password is not used.
            case 6:
                PaymentDialog.trackEvent(owner, "Forgot clicked");
                PaymentDialog.setActionState(owner, 3);
                owner.handleUrl("fortumo:dialog/action");
                break;

        }


    }
}
