/*
 * Runs a card request on its own thread, then posts a success or failure runnable to the service's
 * handler so the listener is called there, tagged with this thread's counter.
 */
package mobilepay;

import payment.lib.PaymentException;
import mp.lib.model.CardRequest;
import mp.lib.model.Payment;

class PaymentCheckThread extends Thread {

	public final MpService service;
	public final Payment payment;
	public final CardRequest request;
	public final int counter;

	public PaymentCheckThread( //
			MpService service, //
			Payment payment, //
			CardRequest request, //
			int counter) {
		this.service = service;
		this.payment = payment;
		this.request = request;
		this.counter = counter;
	}

	@Override
	public void run() {
		try {
			// A null payment skips the request, yet success is still posted.
			if (payment != null)
				request.execute(MpService.getContext(service), payment, MpService.getDatabase(service), //
						MpService.getListener(service));
			MpService.getHandler(service).post(new PaymentCheckSuccessRunnable(this));
		} catch (PaymentException ex) {
			MpService.getHandler(service).post(new PaymentCheckFailureRunnable(this, ex));
		}
	}
}
