package mobilepay;

import android.content.DialogInterface;

/**
 * The OnCancelListener for showing the given dialog.
 */
class ShowDialogOnCancelListener implements DialogInterface.OnCancelListener {

    /**
     * The payment activity this listener acts on.
     */
    public final MpActivity activity;

    /**
     * The ID of the dialog that should be shown by this listener.
     */
    public final int dialogId;

    public ShowDialogOnCancelListener(MpActivity activity, int dialogId) {
        this.activity = activity;
        this.dialogId = dialogId;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling does not end the flow. The dialog stored in dialogId is shown in its place.
        activity.showDialog(dialogId);
    }
}
