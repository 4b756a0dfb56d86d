/*
 * Focus listener for the expiry field. On losing focus, the expiry is validated first, and the
 * base handling for the action parameter runs only if that check passes.
 */
package payment.lib;

import android.view.View;
import android.widget.EditText;
import mp.lib.model.Action;

class ExpiryFocusListener extends PaymentDialog.ParameterFocusListener {

    public final PaymentDialog owner;

    public ExpiryFocusListener(PaymentDialog owner, Action action, String name) {
        // The base is an inner class of PaymentDialog, so it needs the owner as its enclosing
        // instance.
        owner.super(action, name);
        this.owner = owner;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (!hasFocus) {
            if (PaymentDialog.validateExpiry(owner, (EditText) v, false)) {
                super.onFocusChange(v, hasFocus);
            }
        }

    }
}
