/*
 * Handles the create-account form. Confirm (id 4) checks the email, then the password, then the
 * confirmation, stopping at the first problem with an error and focus on that field. When all
 * pass, it adds the email and the hashed password to the "create_account" action and submits it.
 * Id 5 cancels the dialog, and id 6 switches to state 1 and redraws.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import mp.lib.model.Action;

class CreateAccountClickListener implements View.OnClickListener {

    public final PaymentDialog owner;

    public CreateAccountClickListener(PaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        Action action;
        switch (view.getId()) {
            case 4:
                action = PaymentDialog.findAction(owner, "create_account");
                // Without the action or a showing dialog, the click does nothing.
                if (action != null && PaymentDialog.getDialog(owner) != null) {

                    final EditText email = (EditText) PaymentDialog.getDialog(owner).findViewById(1010);
                    // The email is taken untrimmed, so a value of only spaces passes the empty
                    // check.
                    final String emailValue = email.getText().toString();
                    if (TextUtils.isEmpty(emailValue)) {
                        email.setError(UiUtils.getString(email.getContext(), "cc_error_required", new String[0]));
                        email.requestFocus();
                        return;
                    }

                    final EditText password = (EditText) PaymentDialog.getDialog(owner).findViewById(1011);
                    // The password and confirmation are both trimmed before checking and
                    // comparing, so "secret " and "secret" match.
                    final String passwordValue = password.getText().toString().trim();
                    if (TextUtils.isEmpty(passwordValue)) {
                        password.setError(UiUtils.getString(password.getContext(), "cc_error_required", new String[0]));
                        password.requestFocus();
                        return;
                    }
                    // Length is counted after trimming: "abc12 " becomes "abc12", which has 5
                    // characters and is rejected.
                    if (passwordValue.length() < 6) {
                        password.setError(UiUtils.getString(password.getContext(), "cc_error_password_format", new String[0]));
                        password.requestFocus();
                        return;
                    }

                    final EditText confirmPassword = (EditText) PaymentDialog.getDialog(owner).findViewById(1012);
                    final String confirmPasswordValue = confirmPassword.getText().toString().trim();
                    if (TextUtils.isEmpty(confirmPasswordValue)) {
                        confirmPassword.setError(UiUtils.getString(confirmPassword.getContext(), "cc_error_required", new String[0]));
                        confirmPassword.requestFocus();
                        return;
                    }
                    // The mismatch error goes on the confirmation field, which also takes focus,
                    // leaving the password as entered.
                    if (!passwordValue.equals(confirmPasswordValue)) {
                        confirmPassword.setError(UiUtils.getString(confirmPassword.getContext(), "cc_error_password_mismatch", new String[0]));
                        confirmPassword.requestFocus();
                        return;
                    }

                    action.addParameter(new Action.ActionParameter("email", emailValue, true, null));
                    // Only the hash of the trimmed password is added; the confirmation value is
                    // never sent.
                    action.addParameter(new Action.ActionParameter("password", PaymentDialog.hashPassword(passwordValue), true, null));

                    PaymentDialog.trackEvent(owner, "Confirm clicked");

                    PaymentDialog.trackScreen(owner, "Create new Account displayed");
                    owner.submitAction(action);
                }
                break;

            case 5:
                if (PaymentDialog.getDialog(owner) != null) {
                    PaymentDialog.getDialog(owner).cancel();
                }
                break;

            // Id 6 leaves the form for state 1 without submitting anything, tracked as a login
            // click.
            case 6:
                PaymentDialog.trackEvent(owner, "Login clicked");
                PaymentDialog.setActionState(owner, 1);
                owner.handleUrl("fortumo:dialog/action");
                break;
        }
    }
}
