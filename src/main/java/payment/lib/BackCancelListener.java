/*
 * Decides what cancelling the dialog does from the owner's extras, action state and action name. A
 * recorded success finishes. In state 0, card actions restart unless "noRestart" is set, and other
 * actions go to the owner's cancel listener. In any other state the dialog steps back and redraws.
 */
package payment.lib;

import android.content.DialogInterface;

class BackCancelListener implements DialogInterface.OnCancelListener {

    public final PaymentDialog owner;

    public BackCancelListener(PaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {

        // A successful result finishes the flow
        if (PaymentDialog.getExtras(owner) != null && PaymentDialog.getExtras(owner).get("__success__") != null) {
            owner.handleUrl("fortumo:finish");
            return;
        }

        if (PaymentDialog.getActionState(owner) == 0) {

            // getActionName is compared with equals directly, so it must not be null when cancel
            // fires.
            if ((PaymentDialog.getActionName(owner).equals("add_credit_card") ||
                    PaymentDialog.getActionName(owner).equals("verify_cvv")) &&
                    (PaymentDialog.getExtras(owner) == null || PaymentDialog.getExtras(owner).get("noRestart") == null)) {
                PaymentDialog.trackEvent(owner, "Back clicked");
                owner.handleUrl("fortumo:dialog/restart");
            } else {
                // With no cancel listener set, cancelling in state 0 for other actions does
                // nothing, not even tracking.
                if (PaymentDialog.getCancelListener(owner) != null) {
                    PaymentDialog.trackEvent(owner, "Cancel clicked");
                    PaymentDialog.getCancelListener(owner).onCancel(dialogInterface);
                }
            }
        } else {

            if (PaymentDialog.getActionName(owner).equals("setup_account")) {
                if (PaymentDialog.getActionState(owner) != 4) {
                    PaymentDialog.trackEvent(owner, "Back clicked");
                }
                // Setup-account steps back one stage: state 3 goes to 1, state 1 goes to 6, any
                // other state to 0; leaving state 4 records no back event.
                PaymentDialog.setActionState(owner, PaymentDialog.getActionState(owner) == 3 ? 1 :
                        PaymentDialog.getActionState(owner) == 1 ? 6 : 0);
                owner.handleUrl("fortumo:dialog/action");
            } else {
                PaymentDialog.trackEvent(owner, "Back clicked");
                PaymentDialog.setActionState(owner, 0);
                owner.handleUrl("fortumo:dialog/action");
            }
        }
    }
}
