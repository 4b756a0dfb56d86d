/*
 * Connects UI callbacks to the activity and its service. It builds an encryptor from the service's
 * key. Actions go either to a card request run with the activity's payment result and request id,
 * or to plain action execution. String events map to dialogs, a restart, finishing the payment, or
 * opening web links.
 */
package mobilepay;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import payment.lib.Logger;
import payment.lib.UiEventListener;
import mp.lib.model.Action;
import mp.lib.model.CardRequest;

class ActivityEventHandler implements UiEventListener {

	public final MpActivity activity;

	public ActivityEventHandler(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public crypto.Encryptor getEncryptor() {
		// Returns null when there is no service or no key, or when the key cannot build an
		// Encryptor; in that last case the error is only logged.
		if (MpActivity.getService(activity) != null && MpActivity.getService(activity).getEncryptionKey() != null) {
			try {
				return new crypto.Encryptor(MpActivity.getService(activity).getEncryptionKey());
			} catch (Exception ex) {
				Logger.logger.error("Bad key", ex);
			}
		}
		return null;
	}

	@Override
	public void onAction(Action action) {
		Logger.logger.debug("Action: " + action.getName());

		// Card requests show dialog 0 first and then run with the stored payment result and
		// request id; other actions close dialog 1 before executing.
		if (action instanceof CardRequest) {
			activity.showDialog(0);
			MpActivity.getMpService(activity).executeRequest( //
					(CardRequest) action, //
					MpActivity.getPaymentResult(activity), // payment result
					MpActivity.getRequestId(activity)); // request id
		} else {
			activity.removeDialog(1);
			MpActivity.getMpService(activity).executeAction(action);
		}
	}

	@Override
	public void onEvent(String event) {
		Logger.logger.debug("Event: " + event);

		if (event.equalsIgnoreCase("fortumo:dialog/terms")) {
			Dialog termsDialog = MpActivity.callCreatePriceDialog(activity, -1);
			termsDialog.setOnKeyListener(MpActivity.getSearchKeyBlocker());
			termsDialog.show();
		} else if (event.equalsIgnoreCase("fortumo:dialog/help")) {
			activity.showDialog(4);
		} else if (event.equalsIgnoreCase("fortumo:dialog/action")) {
			activity.removeDialog(1);
			activity.showDialog(1);
		} else if (event.equalsIgnoreCase("fortumo:dialog/restart")) {
			activity.removeDialog(1);
			MpActivity.callRefreshAndTrack(activity);
		} else if (event.equalsIgnoreCase("fortumo:finish")) {
			activity.onPaymentProcessed(MpActivity.getPaymentResult(activity));
		} else if (event.equalsIgnoreCase("fortumo:dialog/state")) {
			activity.showDialog(16);
		} else if (event.indexOf("http://") == 0 || event.indexOf("https://") == 0) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(event));
				activity.startActivity(i);
			} catch (Exception ex) {
				Logger.logger.error("Bad url", ex);
			}
		}
	}
};
