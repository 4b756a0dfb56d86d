/*
 * Handles a pick in the credit price list. It logs the new index and its offset from the old one,
 * stores the new index and reopens payment dialog 2.
 */
package mobilepay;

import android.content.DialogInterface;

import java.util.Map;

/**
 * Click listener for setting a new price change.
 */
class PriceChangedClickListener implements DialogInterface.OnClickListener {

    /**
     * The payment activity this listener acts on.
     */
    public final MpActivity activity;

    public PriceChangedClickListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Map<String, String> params = MpActivity.getAnalyticsParams(activity);
        params.put("tc", Integer.toString(which));
        // Direction is new minus old, e.g. moving from index 1 to 3 logs "2", and from 3 to 1 logs
        // "-2".
        params.put("direction", Integer.toString(which - MpActivity.getCreditPriceIndex(activity)));
        Statistics.logEventWithParams("Virtual Credits Price Changed",
                params);

        MpActivity.setCreditPriceIndex(activity, which);
        dialog.dismiss();
        // Dialog 2 is shown again so the user sees the payment with the new price.
        activity.showDialog(
                2);
    }
}
