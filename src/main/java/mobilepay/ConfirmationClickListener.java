/*
 * Handles the two buttons of the confirmation dialog 7, which MainButtonClickListener and
 * PaymentClickListener open when the service has confirmation text. Accepting opens dialog 3 and
 * starts the payment, and declining cancels the activity. Any exception is logged and turned into
 * a payment result report.
 */
package mobilepay;

import android.view.View;

import payment.lib.Logger;

class ConfirmationClickListener implements View.OnClickListener {

    /**
     * The activity instance all fields and methods of this click listener are
     * bound to.
     */
    public final MpActivity activity;

    public ConfirmationClickListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        try {
            // Dialog 7 is dismissed before the switch, so a click on a view id other than 4 or 5
            // only closes it.
            activity.dismissDialog(7);
            switch (v.getId()) {
                case 4:
                    activity.showDialog(3);
                    Statistics.logEventWithParams("Payment confirmation accepted", MpActivity.getAnalyticsParams(activity));
                    // Dialog 3 is shown before the payment starts, so it is already on screen
                    // while the payment runs.
                    MpActivity.callStartPayment(activity);
                    break;
                case 5:
                    activity.cancel();
                    Statistics.logEventWithParams("Payment confirmation declined", MpActivity.getAnalyticsParams(activity));
                    Statistics.logEventWithParams("Payment declined", MpActivity.getAnalyticsParams(activity));
                    break;
            }

        } catch (Exception e) {
            Logger.logException(e);
            // On failure the activity is handed whatever payment result it currently holds, so the
            // flow ends instead of leaving no dialog open.
            activity.onPaymentProcessed(MpActivity.getPaymentResult(activity));
        }
    }
}
