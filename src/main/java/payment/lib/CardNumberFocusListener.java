/*
 * When the card number field loses focus, it is validated through PaymentDialog with false as the
 * last argument. The result is ignored, and gaining focus does nothing.
 */
package payment.lib;

import android.view.View;
import android.widget.EditText;

class CardNumberFocusListener implements View.OnFocusChangeListener {

    public final PaymentDialog owner;

    public CardNumberFocusListener(PaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (!hasFocus) {
            PaymentDialog.validateCardNumber(owner, (EditText) v, false);
        }

    }
}
