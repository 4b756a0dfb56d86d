package mobilepay;

import android.text.TextUtils;
import android.view.View;

/**
 * Dismisses dialog 4 on any click, then picks the next dialog by the clicked view's id. Id 4 leads
 * to the purchase path, id 6 shows dialog 5, and any other id only dismisses.
 */
class PurchaseButtonListener implements View.OnClickListener {

    public final MpActivity activity;

    public PurchaseButtonListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dismissDialog(4);
        switch (v.getId()) {
            case 4:
                // Both the unavailable message and the unavailable reason must be empty; if either
                // one is set, dialog 7 is shown instead.
                if (TextUtils.isEmpty(MpActivity.getService(activity).getUnavailableMessage())
                        && TextUtils.isEmpty(MpActivity.getService(activity)
                        .getUnavailableReason())) {
                    if (MpActivity.getActionDialogBuilder(activity) != null
                            && MpActivity.getService(activity).getBillingType() == 4) {
                        activity.showDialog(1);
                    } else {
                        activity.showDialog(3);
                        // Runs only on the dialog 3 branch, after that dialog is shown.
                        MpActivity.callRefreshAndTrack(activity);
                    }
                } else {
                    activity.showDialog(7);
                }
                break;
            case 6:
                activity.showDialog(5);
                break;
        }
    }
}
