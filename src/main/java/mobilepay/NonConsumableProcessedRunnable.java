/*
 * Passes the stored payment to onPaymentProcessed on the service's listener when run; when the
 * listener is null, nothing is delivered and an error line is logged instead.
 */
package mobilepay;

import payment.lib.Logger;
import mp.lib.model.Payment;

class NonConsumableProcessedRunnable implements Runnable {

	public final MpService service;
	public final Payment payment;

	public NonConsumableProcessedRunnable(MpService service, Payment payment) {
		this.service = service;
		this.payment = payment;
	}

	@Override
	public void run() {
		if (MpService.getListener(service) != null) {
			MpService.getListener(service).onPaymentProcessed(payment);
		} else {
			Logger.logger.error("isProcessedNonConsumablePayment() - listener null, can't pass message");
		}
	}
}
