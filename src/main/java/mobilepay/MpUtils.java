/*
 * Static helpers that need only a Context, for use without the payment screen.
 */
package mobilepay;

import android.content.Context;
import android.content.Intent;

import mp.lib.model.Payment;

/**
 * Helpers of the payment SDK that need no payment screen.
 */
public final class MpUtils {

	/**
	 * Whether a check found the user's operator supported; the checking thread waits on it.
	 */
	public static class OperatorSupport {
		public boolean supported;
	}

	private MpUtils() {
	}

	/**
	 * Payment statuses are broadcast to the app only when its manifest declares a receiver for
	 * them; without one no payment can be reported once the payment screen has closed.
	 */
	public static boolean isPaymentBroadcastEnabled(Context context) {
		Intent intent = new Intent(Payment.ACTION_STATUS_CHANGED).setPackage(context.getPackageName());
		// setPackage limits the query to this app's own receivers; flag 0 asks for no extra match
		// options.
		return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
	}
}
