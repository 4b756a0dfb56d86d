package mobilepay;

import android.content.DialogInterface;

/**
 * When its dialog is cancelled, cancels the payment on the activity, then logs a "Payment
 * canceled" event with the activity's analytics parameters.
 */
class PaymentCancelHandler implements DialogInterface.OnCancelListener {

    public final MpActivity activity;

    public PaymentCancelHandler(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.cancel();
        Statistics.logEventWithParams("Payment canceled", MpActivity.getAnalyticsParams(activity));
    }
}
