/*
 * Groups the callbacks a screen implements to follow a payment: the end of its processing, the end
 * of each card request, errors, and forms that need user input.
 */
package mp.lib.model;

import payment.lib.DialogBase;
import payment.lib.FetchException;

/**
 * The events of a running payment, as MpService hands them to the screen.
 */
public interface PaymentEvents {

	interface PaymentListener {
		void onPaymentProcessed( Payment payment );

		/**
		 * A card request has ended; the payment is null when it failed.
		 */
		void onRequestFinished( CardRequest request, Payment payment, int requestId );

		void onError( FetchException e );

		/**
		 * A form is ready to be shown to the user.
		 */
		void onInputRequired( DialogBase dialog );
	}
}
