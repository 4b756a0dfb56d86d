/*
 * Records in a shared holder whether the operator is supported, then notifies a thread waiting on
 * the holder's monitor once the fetch ends. Success counts as supported only when a non-null queue
 * arrives; on failure, the payment error code decides.
 */
package mobilepay;

import java.io.IOException;
import java.util.Hashtable;

import payment.lib.PaymentException;
import mp.lib.model.ActionQueue;
import mp.lib.model.PaymentDataFetcher;

final class OperatorCheckCallback implements PaymentDataFetcher.FetchListener {

	public final MpUtils.OperatorSupport holder;

	public OperatorCheckCallback(MpUtils.OperatorSupport holder) {
		this.holder = holder;
	}

	@Override
	public void onSuccess(ActionQueue actionQueue) {
		synchronized (holder) {
			holder.supported = actionQueue != null;

			Statistics. //
					logEventWithParams( //
							"isSupportedOperatorSuccess", //
							new Hashtable<String, String>() {
								{
									put( //
											"is supported operator", //
											String.valueOf(holder.supported));
								}
							} //
					);

			holder.notify();
		}
	}

	@Override
	public void onFailure(IOException ex) {
		synchronized (holder) {
			if (ex instanceof PaymentException) {
				switch (((PaymentException) ex).getErrorCode()) {

				case -71:
					Statistics.logEvent("isSupportedOperatorFailed");
					holder.supported = false;
					break;

				// Error code 21 sets supported to true, unlike the other handled codes.
				case 21:
					holder.supported = true;
					break;

				case 51:
				case 2:
				case 3:
				case 5:
				case 7:
				case 31:
				case 32:
				case 6:
					Statistics.logEvent("isSupportedOperatorFailed");
					holder.supported = false;
					break;

				// Other codes, and failures that are not a PaymentException, leave
				// holder.supported unchanged but still notify the waiter.
				default:
					break;
				}
			}

			holder.notify();
		}
	}
}
