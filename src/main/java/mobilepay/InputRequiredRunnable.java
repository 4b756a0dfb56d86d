package mobilepay;

import payment.lib.DialogBase;
import payment.lib.Logger;

/**
 * Passes the input request to the listener. With no listener, the thread blocked on the input lock
 * is woken so it does not wait indefinitely.
 */
class InputRequiredRunnable implements Runnable {

	public final MpService service;
	public final DialogBase result;

	public InputRequiredRunnable(MpService service, DialogBase result) {
		this.service = service;
		this.result = result;
	}

	@Override
	public void run() {
		if (MpService.getListener(service) != null) {
			MpService.getListener(service).onInputRequired(result);
		} else {
			Logger.logger.error("onInputRequired() - listener null, can't pass message");
			// wake up the thread waiting for input
			synchronized (MpService.getInputLock(service)) {
				MpService.getInputLock(service).notify();
			}
		}
	}
}
