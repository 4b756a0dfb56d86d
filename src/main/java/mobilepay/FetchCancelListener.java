/*
 * Cancels the held activity's work when a dialog is cancelled, and logs a fetch-cancelled
 * statistics event.
 */
package mobilepay;

import android.content.DialogInterface;

class FetchCancelListener implements DialogInterface.OnCancelListener {

	public final MpActivity activity;

	public FetchCancelListener(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.cancel();
		Statistics.logEvent("Fetching canceled");
	}
};
