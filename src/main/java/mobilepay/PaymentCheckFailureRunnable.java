/*
 * Reports a failed payment check to the service listener and then calls onError and
 * onRequestFinished with a null payment. First, it resets the service's request counter to 0, but
 * only when this thread's counter is still the latest. Nothing runs when no listener is set.
 */
package mobilepay;

import payment.lib.PaymentException;

class PaymentCheckFailureRunnable implements Runnable {

	public final PaymentCheckThread thread;
	public final PaymentException error;

	public PaymentCheckFailureRunnable(PaymentCheckThread thread, PaymentException error) {
		this.thread = thread;
		this.error = error;
	}

	@Override
	public void run() {
		if (MpService.getListener(thread.service) != null) {
			// reset the counter if this is the latest request
			if (thread.counter == MpService.getRequestCounter(thread.service)) {
				MpService.setRequestCounter(thread.service, 0);
			}

			MpService.getListener(thread.service).onError(error);
			MpService.getListener(thread.service).onRequestFinished(thread.request, null, thread.counter);
		}
	}
}
