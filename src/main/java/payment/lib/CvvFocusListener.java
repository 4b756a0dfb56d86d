/*
 * Validates the CVV field through PaymentDialog when it loses focus, passing false. The result is
 * ignored, and gaining focus does nothing.
 */
package payment.lib;

import android.view.View;
import android.widget.EditText;

class CvvFocusListener implements View.OnFocusChangeListener {

    public final PaymentDialog owner;

    public CvvFocusListener(PaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (!hasFocus) {
            PaymentDialog.validateCvv(owner, (EditText) v, false);
        }

    }
}
