/*
 * Blocks on the processor's waiter unless the payment already has status 2 or 3. It then settles
 * the double opt-in case, takes the payment out of the active set, runs the status check and tells
 * the listener the payment finished. Any exception still reaches onPaymentFinished, so the
 * listener is also told on the error path, and only exceptions that are not interrupts are logged.
 */
package mp.lib.model;

import mobilepay.MpUtils;
import payment.lib.Logger;

/**
 *  Waits for the payment's actions to finish and then completes the payment.
 */
class PaymentCompleter implements Runnable {

	public final PaymentProcessor processor;
	public final Payment payment;

	public PaymentCompleter( PaymentProcessor processor, Payment payment ) {
		this.processor = processor;
		this.payment = payment;
	}

	@Override
	public void run() {
		try {
			int status = payment.getStatus() ;
			boolean success = (status == 2 );
			boolean failed  = (status == 3);
			
			if( !success && !failed ) {
				try {
					// A failed or interrupted wait is only logged, and completion carries on.
					processor.waiter.await();
				} catch (Exception e) {
					Logger.logger.info("Waiting thread was interrupted.", e);
				}
			}

			int optinState = payment.getOptinState() ;

			// Example: opt-in state 1 with status 1 becomes status 3 when payment broadcasts are
			// disabled and the queue counted no opt-in messages; if either of those conditions
			// fails, the status stays 1.
			if( optinState == 1 && payment.getStatus() == 1) {
				if(!MpUtils.isPaymentBroadcastEnabled(processor.context) && processor.queue.getOptinMessageCount() == 0) {
					Logger.warn("Double optin message was not sent, payment status overridden to MESSAGE_STATUS_FAILED");
					payment.setStatus(3);
				}
			} else if( optinState == 3 ) {
				Logger.logger.info("Double optin message was optional, and there was no opt-in message sent");
			}

			// The payment leaves the active set, under that set's lock, before checkStatus and the
			// listener callback run.
			synchronized ( PaymentProcessor.activePayments ) {
				PaymentProcessor.activePayments.remove(payment);
			}

			PaymentProcessor.checkStatus( processor, payment, processor.queue );

			if( processor.listener != null ){
				processor.listener.onPaymentFinished(payment);
			}

			Logger.logger.info("Payment completed with billingstatus: " + payment.getStatus());
			Logger.logger.info("Time taken: " + (System.currentTimeMillis() - payment.getStartTime() ) + "ms");
		} catch ( Exception e ) {
			// If onPaymentFinished itself threw inside the try block, it is called a second time
			// here.
			if( processor.listener != null ){
				processor.listener.onPaymentFinished(payment);
			}
			if ( !(e instanceof InterruptedException) ) {
				Logger.logException(e);
			}
		}
	}
}
