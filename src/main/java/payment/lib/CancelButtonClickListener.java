/*
 * Ids 4 and 5 act the same: track a cancel, reset the action state to 0 and redraw through the
 * dialog action URL. Other ids are ignored.
 */
package payment.lib;

import android.view.View;

class CancelButtonClickListener implements View.OnClickListener {

    public final PaymentDialog owner;

    public CancelButtonClickListener(PaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case 4:
            case 5:
                PaymentDialog.trackEvent(owner, "Cancel clicked");
                PaymentDialog.setActionState(owner, 0);
                owner.handleUrl("fortumo:dialog/action");
                break;

        }


    }
}
