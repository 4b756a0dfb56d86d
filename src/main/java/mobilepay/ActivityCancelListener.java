/*
 * Restarts the payment flow on the held activity when a dialog is cancelled, then removes dialog 1
 * from that activity.
 */
package mobilepay;

import android.content.DialogInterface;

class ActivityCancelListener implements DialogInterface.OnCancelListener {

	public final MpActivity activity;

	public ActivityCancelListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		MpActivity.callStartPayment(activity);
		activity.removeDialog(1);
	}
};
