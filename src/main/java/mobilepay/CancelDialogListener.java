package mobilepay;

import android.content.DialogInterface;

/**
 * On cancel, shows dialog 1 when a service is loaded, an action dialog builder exists and the
 * billing type is 4; in every other case shows dialog 2.
 */
class CancelDialogListener implements DialogInterface.OnCancelListener {

    public final MpActivity activity;

    public CancelDialogListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The service is null-checked first, so the billing-type call never runs on null.
        if (MpActivity.getService(activity) != null && MpActivity.getActionDialogBuilder(activity) != null
                && MpActivity.getService(activity).getBillingType() == 4) {
            activity.showDialog(1);
        } else {
            activity.showDialog(2);
        }
    }
}
