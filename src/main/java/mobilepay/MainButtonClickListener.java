/*
 * Routes the two buttons of dialog 5 after dismissing it. Button 4 opens one of three next steps:
 * the action dialog 1, a direct payment start, or the confirmation dialog 7. Button 5 opens dialog
 * 4.
 */
package mobilepay;

import android.text.TextUtils;
import android.view.View;

/**
 * The click listener for the buttons of dialog 5.
 */
class MainButtonClickListener implements View.OnClickListener {

    /**
     * The payment activity this listener acts on.
     */
    public final MpActivity activity;

    public MainButtonClickListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.dismissDialog(5);
        switch (v.getId()) {
            case 4:
                // The action dialog 1 is used only when a builder exists and the service action
                // type is 4; otherwise the confirmation texts decide.
                if (MpActivity.getActionDialogBuilder(activity) != null && MpActivity.getService(activity).getActionType() == 4) {
                    activity.showDialog(1);
                } else if (TextUtils.isEmpty(MpActivity.getService(activity).getConfirmationText()) && TextUtils.isEmpty(MpActivity.getService(activity).getConfirmationExtraText())) {
                    activity.showDialog(3);
                    MpActivity.callStartPayment(activity);
                } else {
                    // Any non-empty confirmation text sends the user to dialog 7, which
                    // ConfirmationClickListener handles.
                    activity.showDialog(7);
                }
                break;
            case 5:
                activity.showDialog(4);
                break;
        }
    }
}
