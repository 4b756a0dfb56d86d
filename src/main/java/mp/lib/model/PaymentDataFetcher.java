/*
 * Declares the callback that receives the ActionQueue of a successful payment data request or the
 * IOException of a failed one.
 */
package mp.lib.model;

import java.io.IOException;

/**
 * The outcome of a payment data request (operator support, payment data).
 */
public interface PaymentDataFetcher {

	interface FetchListener {
		void onSuccess( ActionQueue actionQueue );

		void onFailure( IOException e );
	}
}
