package mobilepay;

import android.content.DialogInterface;

import java.util.Hashtable;

/**
 * On cancel, starts the payment through the activity. If a payment result exists, it logs
 * "Purchase canceled" with the seconds since that result's start time, the double opt-in flag and
 * the service id.
 */
class PurchaseCancelListener implements DialogInterface.OnCancelListener {

    public final MpActivity activity;

    public PurchaseCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        MpActivity.callStartPayment(activity);
        if(MpActivity.getPaymentResult(activity) != null){
            Hashtable<String, String> params = new Hashtable<String, String>();
            // Integer division truncates, so 2500 ms elapsed is logged as "2".
            params.put("time", String.valueOf((System.currentTimeMillis() - MpActivity.getPaymentResult(activity).getStartTime()) / 1000));
            // Any nonzero value counts as true.
            params.put("Double opt-in", Boolean.toString(MpActivity.getPaymentResult(activity).getDoubleOptIn() != 0));
            params.put("service id", MpActivity.getServiceId(activity));
            Statistics.logEventWithParams("Purchase canceled", params);
        }
    }
}
