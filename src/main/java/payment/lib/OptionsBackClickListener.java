/*
 * Backs the options screen's back button: it records a cancel event, then passes the dialog to the
 * dialog's current cancel listener, so the button and the back key go the same way.
 */
package payment.lib;

import android.view.View;

class OptionsBackClickListener implements View.OnClickListener {

    public final PaymentDialog owner;

    public OptionsBackClickListener(PaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {

        PaymentDialog.trackEvent(owner, "Cancel clicked");
        // The button goes through the dialog's cancel listener, so a tap behaves like cancelling
        // the dialog.
        PaymentDialog.getDialogCancelListener(owner).onCancel(PaymentDialog.getDialog(owner));

    }
}
