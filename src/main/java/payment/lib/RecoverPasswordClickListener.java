/*
 * Handles the forgot-password form. Confirm (id 4) reads the email from view 12 and, when it is
 * non-empty, adds it to "recover_password" and submits. An empty email tracks a failure naming
 * "email" and marks the field. Id 5 cancels the dialog, and other ids do nothing.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import mp.lib.model.Action;

class RecoverPasswordClickListener implements View.OnClickListener {

    public final PaymentDialog owner;

    public RecoverPasswordClickListener(PaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        Action action;
        switch (view.getId()) {
            case 4:
                action = PaymentDialog.findAction(owner, "recover_password");
                if (action != null && PaymentDialog.getDialog(owner) != null) {

                    final EditText email = (EditText) PaymentDialog.getDialog(owner).findViewById(12);
                    // The email is taken as typed and untrimmed; only emptiness is checked, so any
                    // non-empty text is sent.
                    final String emailValue = email.getText().toString();

                    if (TextUtils.isEmpty(emailValue)) {
                        PaymentDialog.trackFailure(owner, "Forgot failed", "email");
                        email.setError(UiUtils.getString(email.getContext(), "cc_error_required", new String[0]));
                        email.requestFocus();
                    } else {
                        PaymentDialog.trackEvent(owner, "Confirm clicked");
                        // Unlike the passwords in the other forms, the email is added unhashed.
                        action.addParameter(new Action.ActionParameter("email", emailValue, true, null));

                        PaymentDialog.trackScreen(owner, "Forgot view displayed");
                        owner.submitAction(action);
                    }
                }
                break;

            case 5:
                if (PaymentDialog.getDialog(owner) != null) {
                    PaymentDialog.getDialog(owner).cancel();
                }
                break;

        }
    }
}
