/*
 * Only id 4 reacts: it tracks a confirm click and asks the owner to handle the finish URL. Other
 * ids are ignored.
 */
package payment.lib;

import android.view.View;

class FinishClickListener implements View.OnClickListener {

    public final PaymentDialog owner;

    public FinishClickListener(PaymentDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case 4:
                PaymentDialog.trackEvent(owner, "Confirm clicked");
                owner.handleUrl("fortumo:finish");
                break;

        }


    }
}
