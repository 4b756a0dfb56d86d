package mobilepay;

import android.content.DialogInterface;

/**
 * Closes the activity whenever the dialog it is attached to is cancelled, for example by the back
 * key.
 */
class FinishOnCancelListener implements DialogInterface.OnCancelListener {

    public final MpActivity activity;

    public FinishOnCancelListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }

}
