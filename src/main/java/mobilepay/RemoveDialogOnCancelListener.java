package mobilepay;

import android.content.DialogInterface;

/**
 * The OnCancelListener for removing the dialog.
 */
class RemoveDialogOnCancelListener implements DialogInterface.OnCancelListener {

    /**
     * The payment activity this listener acts on.
     */
    public final MpActivity activity;

    public RemoveDialogOnCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Removes dialog 16 instead of only hiding it, so it is built anew next time.
        activity.removeDialog(16);
    }
}
