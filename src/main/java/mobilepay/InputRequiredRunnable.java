/*
 * Hands an input form to the service's listener when run. With no listener, it logs an error and
 * wakes the thread waiting on the service's input lock, so that thread does not stay blocked.
 */
package mobilepay;

import payment.lib.DialogBase;
import payment.lib.Logger;

class InputRequiredRunnable implements Runnable {

	public final MpService service;
	public final DialogBase form;

	public InputRequiredRunnable(MpService service, DialogBase form) {
		this.service = service;
		this.form = form;
	}

	@Override
	public void run() {
		if (MpService.getListener(service) != null) {
			MpService.getListener(service).onInputRequired(form);
		} else {
			Logger.logger.error("onInputRequired() - listener null, can't pass message");
			// wake up the thread waiting for input
			synchronized (MpService.getInputLock(service)) {
				MpService.getInputLock(service).notify();
			}
		}
	}
}
