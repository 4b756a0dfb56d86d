/*
 * Handles the login form. Confirm (id 4) requires both the email (view 1010) and the password
 * (view 1011). It then adds the email and the hashed password to "login_account" and submits. Id 5
 * cancels the dialog, and id 6 tracks a forgot click and moves to state 3.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import mp.lib.model.Action;

class LoginClickListener implements View.OnClickListener {

    public final PaymentDialog owner;

    public LoginClickListener(PaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        Action action;
        switch (view.getId()) {
            case 4:
                action = PaymentDialog.findAction(owner, "login_account");
                if (action != null && PaymentDialog.getDialog(owner) != null) {

                    final EditText email = (EditText) PaymentDialog.getDialog(owner).findViewById(1010);
                    // Both fields are read before either is checked, but the email is checked
                    // first, so with both empty only the email gets the error.
                    final String emailValue = email.getText().toString();

                    final EditText password = (EditText) PaymentDialog.getDialog(owner).findViewById(1011);
                    // The password is not trimmed here, unlike in the create-account form, so a
                    // password of only spaces passes and is hashed as typed.
                    final String passwordValue = password.getText().toString();

                    if (TextUtils.isEmpty(emailValue)) {
                        email.setError(UiUtils.getString(email.getContext(), "cc_error_required", new String[0]));
                        email.requestFocus();
                        return;
                    }

                    if (TextUtils.isEmpty(passwordValue)) {
                        password.setError(UiUtils.getString(password.getContext(), "cc_error_required", new String[0]));
                        password.requestFocus();
                        return;
                    }

                    PaymentDialog.trackEvent(owner, "Confirm clicked");
                    action.addParameter(new Action.ActionParameter("email", emailValue, true, null));
                    // The confirm event is tracked before the parameters are added, and the screen
                    // event just before submit.
                    action.addParameter(new Action.ActionParameter("password", PaymentDialog.hashPassword(passwordValue), true, null));

                    PaymentDialog.trackScreen(owner, "Login view displayed");
                    owner.submitAction(action);
                }
                break;

            case 5:
                if (PaymentDialog.getDialog(owner) != null) {
                    PaymentDialog.getDialog(owner).cancel();
                }
                break;

            // Forgot switches to state 3 and redraws, and the typed values are not used.
            case 6:
                PaymentDialog.trackEvent(owner, "Forgot clicked");
                PaymentDialog.setActionState(owner, 3);
                owner.handleUrl("fortumo:dialog/action");
                break;
        }
    }
}
