/*
 * Buttons of the account setup screen. Confirm moves to state 6 when the current action is
 * "setup_account" and to state 2 for any other action. Id 6 moves to state 4. Both redraw through
 * the action URL, while id 5 cancels the dialog.
 */
package payment.lib;

import android.view.View;

class SetupAccountClickListener implements View.OnClickListener {

    public final PaymentDialog owner;

    public SetupAccountClickListener(PaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case 4:
                PaymentDialog.trackEvent(owner, "Confirm clicked");
                PaymentDialog.setActionState(owner, !PaymentDialog.getActionName(owner).equals("setup_account") ? 2 : 6);
                owner.handleUrl("fortumo:dialog/action");
                break;

            case 5:
                if (PaymentDialog.getDialog(owner) != null) {
                    PaymentDialog.getDialog(owner).cancel();
                }
                break;

            case 6:
                PaymentDialog.setActionState(owner, 4);
                owner.handleUrl("fortumo:dialog/action");
                break;
        }

    }
}
