/*
 * Passes the payment to the service listener's onPaymentProcessed when run; with no listener, it
 * logs an error that includes the payment's message instead.
 */
package mobilepay;

import payment.lib.Logger;
import mp.lib.model.Payment;

class PaymentProcessedRunnable implements Runnable {

	public final MpService service;
	public final Payment payment;

	public PaymentProcessedRunnable(MpService service, Payment payment) {
		this.service = service;
		this.payment = payment;
	}

	@Override
	public void run() {
		if (MpService.getListener(service) != null) {
			MpService.getListener(service).onPaymentProcessed(payment);
		} else {
			Logger.logger.error( //
					"onPaymentProcessed()- listener null, " + //
							"can't pass message: " + payment.getMessage() //
			);
		}
	}
}
