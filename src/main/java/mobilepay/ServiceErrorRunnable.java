/*
 * Forwards the stored payment error to the service listener's onError when run; if no listener is
 * set, the error is silently dropped.
 */
package mobilepay;

import payment.lib.PaymentException;

class ServiceErrorRunnable implements Runnable {

	public final MpService service;
	public final PaymentException error;

	public ServiceErrorRunnable(MpService service, PaymentException error) {
		this.service = service;
		this.error = error;
	}

	@Override
	public void run() {
		if (MpService.getListener(service) != null) {
			MpService.getListener(service).onError(error);
		}
	}
}
