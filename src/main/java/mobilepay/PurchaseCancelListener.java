package mobilepay;

import android.content.DialogInterface;

import java.util.Hashtable;

/**
 * Calls startPayment first, then logs a cancel event only if a payment result exists.
 */
class PurchaseCancelListener implements DialogInterface.OnCancelListener {

    public final MpActivity activity;

    public PurchaseCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.startPayment();
        if(activity.getPaymentResult() != null){
            Hashtable<String, String> params = new Hashtable<String, String>();
            // The time is elapsed whole seconds since the start, so 12,500 ms gives "12".
            params.put("time", String.valueOf((System.currentTimeMillis() - activity.getPaymentResult().getStartTime()) / 1000));
            params.put("Double opt-in", Boolean.toString(activity.getPaymentResult().getDoubleOptIn() != 0));
            params.put("service id", activity.getServiceId());
            Statistics.logEventWithParams("Purchase canceled", params);
        }
    }
}
