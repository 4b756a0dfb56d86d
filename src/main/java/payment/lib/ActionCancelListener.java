/*
 * On cancel, resets the owning dialog's action state to 0 and asks it to handle the dialog action
 * URL, which redraws the dialog from that state.
 */
package payment.lib;

import android.content.DialogInterface;

class ActionCancelListener implements DialogInterface.OnCancelListener {

    public final PaymentDialog owner;

    public ActionCancelListener(PaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        PaymentDialog.setActionState(owner, 0);
        owner.handleUrl("fortumo:dialog/action");

    }
}
