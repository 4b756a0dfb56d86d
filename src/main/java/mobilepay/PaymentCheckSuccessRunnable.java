/*
 * Reports a finished payment check to the service listener, passing the thread's request, payment
 * and counter. The service's request counter is zeroed only if it still equals this thread's
 * counter.
 */
package mobilepay;

class PaymentCheckSuccessRunnable implements Runnable {

	public final PaymentCheckThread thread;

	public PaymentCheckSuccessRunnable(PaymentCheckThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		if (MpService.getListener(thread.service) != null) {
			// reset the counter if this is the latest request
			if (thread.counter == MpService.getRequestCounter(thread.service)) {
				MpService.setRequestCounter(thread.service, 0);
			}

			MpService.getListener(thread.service).onRequestFinished(thread.request, thread.payment, thread.counter);
		}
	}
}
