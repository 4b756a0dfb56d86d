/*
 * Runs the cancel action on its own thread, which DirectBillingProcessor.executeAsync starts for a
 * confirmed flow that was stopped. It checks the stopped flag again when it runs and logs a
 * ServiceException instead of passing it on.
 */
package mp.lib.model;

import payment.lib.Logger;
import payment.lib.ServiceException;

/**
 *  Runs the queue's cancel action once processing has been stopped.
 */
class CancelActionTask implements Runnable
{
	
	public final DirectBillingProcessor processor;
	public final ActionQueue queue;
	public final Payment payment;
	
	public CancelActionTask( DirectBillingProcessor processor, ActionQueue queue, Payment payment ) {
		this.processor = processor;
		this.queue = queue;
		this.payment = payment;
	}

	@Override
	public void run() {
		if( DirectBillingProcessor.isStopped(processor) ) {			
			Logger.logger.info("Trying to perform cancel action.");
			
			Action cancelAction = queue.getCancelAction(); 
			
			try {
				// Parameters are passed as null, so the cancel action has only the queue, the
				// payment and the listener to work with.
				cancelAction.execute( queue, payment, null, processor.listener );
			} catch( ServiceException e ) {
				Logger.logger.info("Error while performing cancel action", e);				
			}
		}
	}
}
