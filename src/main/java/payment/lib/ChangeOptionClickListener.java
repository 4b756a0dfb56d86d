/*
 * Handles a choice from a list dialog. The state is reset to 0 and the dialog dismissed first.
 * Then choice 0 moves to state 5, choice 1 to state 1 and choice 2 to state 6, each tracked and
 * redrawn through the action URL. Any other index leaves state 0 with no redraw.
 */
package payment.lib;

import android.content.DialogInterface;

class ChangeOptionClickListener implements DialogInterface.OnClickListener {

    public final PaymentDialog owner;

    public ChangeOptionClickListener(PaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        PaymentDialog.setActionState(owner, 0);
        dialog.dismiss();

        if (which == 0) {
            PaymentDialog.trackEvent(owner, "Change card clicked");
            PaymentDialog.setActionState(owner, 5);
            owner.handleUrl("fortumo:dialog/action");
        } else if (which == 1) {
            PaymentDialog.trackEvent(owner, "Change account clicked");
            PaymentDialog.setActionState(owner, 1);
            owner.handleUrl("fortumo:dialog/action");
        } else if (which == 2) {
            PaymentDialog.trackEvent(owner, "Create account clicked");
            PaymentDialog.setActionState(owner, 6);
            owner.handleUrl("fortumo:dialog/action");
        }

    }
}
