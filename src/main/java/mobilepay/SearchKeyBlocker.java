/*
 * Consumes the search key in a dialog by returning true and logging an error, so the dialog never
 * acts on it; all other keys return false and pass through.
 */
package mobilepay;

import android.content.DialogInterface;
import android.view.KeyEvent;

import payment.lib.Logger;

final class SearchKeyBlocker implements DialogInterface.OnKeyListener {
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Logger.logger.error("KEYCODE_SEARCH button is disabled.");

			// signalling that we have consumed the event
			return true;
		} else {
			return false;
		}
	}
}
