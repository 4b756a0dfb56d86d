/*
 * FieldValidator for the card number: spaces are removed before PaymentDialog checks it, so "1234
 * 5678" is checked as "12345678".
 */
package payment.lib;

import android.view.View;

class CardNumberValidator extends FieldValidator {

    public final PaymentDialog owner;

    public CardNumberValidator(PaymentDialog owner, View view, int span) {
        super(view, span);
        this.owner = owner;
    }

    @Override
    public boolean isValid(String s) {
        return PaymentDialog.isValidCardNumber(s.replace(" ", ""));
    }
}
