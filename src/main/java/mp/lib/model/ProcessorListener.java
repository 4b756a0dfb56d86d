/*
 * Callbacks through which a payment processor reports to its runner: card data, errors and the
 * finished payment flow out of it. requestInput is the one call that flows back, because it holds
 * the processor thread until the user answers. An implementation must therefore show the form on
 * some other thread and never wait for that thread's own callbacks.
 */
package mp.lib.model;

import java.util.Map;

import payment.lib.DialogBase;
import payment.lib.ServiceException;

/**
 * What a PaymentProcessor reports to the one running it (MpService). The callbacks come on the
 * processor's threads.
 */
public interface ProcessorListener {

	/**
	 * A card request has answered with card data for the user to see.
	 */
	void onCardRequested( CardRequest request, Payment payment, int requestId );

	/**
	 * Reports a failure raised while the processor works; it arrives on a processor thread like
	 * the other callbacks.
	 */
	void onPaymentError( ServiceException e );

	/**
	 * The payment has reached its end; its status is final or still pending. The runner saves it
	 * to the payment store and hands it on.
	 */
	void onPaymentFinished( Payment payment );

	/**
	 * Shows the form to the user and blocks the calling (processor) thread until the values are
	 * sent. Returns the values, or null when the form was dismissed.
	 */
	Map requestInput( DialogBase form ) throws InterruptedException;
}
