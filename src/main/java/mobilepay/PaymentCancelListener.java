package mobilepay;

import android.content.DialogInterface;

/**
 * On dialog cancel, first cancels the payment through the activity, then records "Payment
 * canceled" with the activity's analytics parameters.
 */
class PaymentCancelListener implements DialogInterface.OnCancelListener {

    public final MpActivity activity;

    public PaymentCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.cancel();
        Statistics.logEventWithParams("Payment canceled", MpActivity.getAnalyticsParams(activity));
    }
}
