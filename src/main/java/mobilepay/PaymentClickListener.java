/*
 * Handles the buttons of payment dialog 2, dismissing it first and then choosing the next step by
 * view id. It can start the payment or ask for confirmation, decline, show info, complete the
 * payment or open dialog 6. Exceptions are logged and reported through the activity's current
 * payment result, as in ConfirmationClickListener.
 */
package mobilepay;

import android.text.TextUtils;
import android.view.View;

import payment.lib.Logger;

class PaymentClickListener implements View.OnClickListener {

    /**
     * The activity instance all fields and methods of this click listener are
     * bound to.
     */
    public final MpActivity activity;

    public PaymentClickListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        try {
            activity.dismissDialog(2);
            switch (v.getId()) {
                case 4:
                    // Confirmation is skipped only when both texts are empty; a single non-empty
                    // text is enough to show dialog 7.
                    if (TextUtils.isEmpty(MpActivity.getService(activity).getConfirmationText()) && TextUtils.isEmpty(MpActivity.getService(activity).getConfirmationExtraText())) {
                        activity.showDialog(3);
                        MpActivity.callStartPayment(activity);
                    } else {
                        activity.showDialog(7);
                    }
                    break;
                case 5:
                    // The decline event is logged before cancel() so the analytics parameters are
                    // read while the activity is still active.
                    Statistics.logEventWithParams("Payment declined", MpActivity.getAnalyticsParams(activity));
                    activity.cancel();
                    break;
                case 6:
                    // Dialog 4 is the same target that MainButtonClickListener opens for its
                    // button 5.
                    activity.showDialog(4);
                    Statistics.logEventWithParams("Payment info clicked", MpActivity.getAnalyticsParams(activity));
                    break;
                case 11:
                    // Id 11 finishes the flow through completePayment() rather than through
                    // startPayment.
                    activity.completePayment();
                    break;
                case 7:
                    activity.showDialog(6);
                    break;
            }
        } catch (Exception e) {
            Logger.logException(e);
            // Ends the flow with the current payment result so a failure never leaves the user
            // without a dialog.
            activity.onPaymentProcessed(MpActivity.getPaymentResult(activity));
        }
    }
}
