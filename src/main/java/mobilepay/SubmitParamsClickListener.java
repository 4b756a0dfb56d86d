/*
 * Sends the parameters collected by the activity's action dialog builder to the payment service,
 * logging each name and value first, and then removes dialog 1.
 */
package mobilepay;

import android.content.DialogInterface;

import java.util.Map;
import java.util.Set;

import payment.lib.Logger;

class SubmitParamsClickListener implements DialogInterface.OnClickListener {

    /**
     * The activity instance all fields and methods of this listener are bound
     * to.
     */
    public final MpActivity activity;

    public SubmitParamsClickListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Each getParams call reads the pane views again and rewrites remembered inputs; a builder
        // whose dialog was never created yields an empty map.
        for (Map.Entry entry : (Set<Map.Entry>) MpActivity.getActionDialogBuilder(activity).getParams().entrySet()) {
            Logger.debug("param key: " + entry.getKey() + " : param value: " + entry.getValue());
        }
        MpActivity.getMpService(activity).sendParams(MpActivity.getActionDialogBuilder(activity).getParams());
        // removeDialog drops dialog 1 so it is rebuilt from scratch the next time it is shown.
        activity.removeDialog(1);
    }
}
