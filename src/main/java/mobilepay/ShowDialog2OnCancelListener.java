package mobilepay;

import android.content.DialogInterface;

/**
 * The OnCancelListener for showing dialog 2 again.
 */
class ShowDialog2OnCancelListener implements DialogInterface.OnCancelListener {

    /**
     * The payment activity this listener acts on.
     */
    public final MpActivity activity;

    public ShowDialog2OnCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling brings the user back to dialog 2 rather than closing the flow.
        activity.showDialog(2);
    }
}
