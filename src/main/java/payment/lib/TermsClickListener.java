/*
 * Handles the help and terms links. View 11 opens the help URL. View 1014 opens the owner's terms
 * URL directly when no terms action exists, and otherwise switches to state 7 and redraws the
 * action.
 */
package payment.lib;

import android.view.View;

class TermsClickListener implements View.OnClickListener {

    public final PaymentDialog owner;

    public TermsClickListener(PaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // Help click
            case 11:
                PaymentDialog.trackEvent(owner, "Help clicked");
                owner.handleUrl("fortumo:dialog/help");
                break;

            case 1014:
                PaymentDialog.trackEvent(owner, "T&C clicked");

                if (PaymentDialog.getTermsAction(owner) == null) {
                    owner.handleUrl(PaymentDialog.getTermsUrl(owner));
                } else {
                    PaymentDialog.setActionState(owner, 7);
                    owner.handleUrl("fortumo:dialog/action");
                }
                break;
        }
    }
}
