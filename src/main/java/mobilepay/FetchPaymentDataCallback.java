/*
 * Records the outcome of a payment data fetch as a statistics event, then ends the statistics
 * session for the given context on both success and failure. The fetched queue itself is ignored.
 */
package mobilepay;

import android.content.Context;

import java.io.IOException;

import mp.lib.model.ActionQueue;
import mp.lib.model.PaymentDataFetcher;

final class FetchPaymentDataCallback implements PaymentDataFetcher.FetchListener {

	public final Context context;

	public FetchPaymentDataCallback(Context context) {
		this.context = context;
	}

	@Override
	public void onSuccess(ActionQueue actionQueue) {
		Statistics.logEvent("fetchPaymentDataSuccess");
		Statistics.endSession(context);
	}

	@Override
	public void onFailure(IOException ex) {
		Statistics.logEvent("fetchPaymentDataFailure");
		Statistics.endSession(context);
	}
}
