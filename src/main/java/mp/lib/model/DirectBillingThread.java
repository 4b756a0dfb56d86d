/*
 * Worker thread for direct billing that polls actions from the processor's queue one at a time
 * until it is interrupted, stopped, an action fails, or the queue is empty or gone. Each action is
 * recorded to statistics. A start action gets the carrier's mcc and mnc, a card request gets
 * matching stored parameters, and an SMS-triggered action is parked in the pending list for the
 * SMS listener instead of being executed. Blocking and wait actions run between suspending and
 * resuming the waiter. After the loop, a flow that reached confirm and was stopped has its cancel
 * action run asynchronously; then the payment is persisted and the waiter finished.
 */
package mp.lib.model;

import java.util.Set;

import payment.lib.BlockingAction;
import payment.lib.CarrierInfo;
import payment.lib.Logger;
import payment.lib.ServiceException;
import payment.lib.WaitAction;
import payment.lib.WaitingAction;

class DirectBillingThread extends Thread {
	public final DirectBillingProcessor processor;
	public final Payment payment;

	public DirectBillingThread( DirectBillingProcessor processor, Payment payment ) {
		this.processor = processor;
		this.payment = payment;
	}

	@Override
	public void run() {
		// Set once a confirm action is polled, and only then does a failure stop the processor and
		// lead to the cancel action.
		boolean confirmReached = false;

		do {
			ActionQueue actionQueue = processor.queue;
			// Checked at the top of every pass, including right after a wake-up from the lock wait
			// below.
			if( isInterrupted() || DirectBillingProcessor.isStopped(processor) || actionQueue == null || actionQueue.getSize() <= 0 )
				break;

			synchronized ( payment ) {
				// Status is reset to 0 and persisted before each action, under the payment's lock.
				payment.setStatus(0);
				payment.persist( processor.storageName );
			}

			Action action = processor.queue.pollAction();
			DirectBillingProcessor.recordAction(processor, action);

			Logger.logger.info("Acting upon " + action.getName());

			// The name match ignores case, and the carrier parameters are added only when a
			// context is set.
			if (processor.context != null && action.getName().equalsIgnoreCase("start")) {
				CarrierInfo.CarrierCode carrierCode = CarrierInfo.getCarrierCode(processor.context);
				action.addParameter(new Action.ActionParameter( "mcc", carrierCode.getMcc(), true, null ) );
				action.addParameter(new Action.ActionParameter( "mnc", carrierCode.getMnc(), true, null ) );
			}

			if ( action instanceof CardRequest ) {
				processor.cardRequest = (CardRequest) action;
				// Copy stored parameters that the card request already declares
				Set keySet = DirectBillingProcessor.getParameters(processor).keySet();
				synchronized ( DirectBillingProcessor.getParameters(processor) ) {
					for ( Object key : keySet ) {
						String keyStr = (String) key;
						if ( processor.cardRequest.getParameter(keyStr) != null ) {
							processor.cardRequest.addParameter(new Action.ActionParameter(keyStr, (String) DirectBillingProcessor.getParameters(processor).get(key), true, null));
						}
					}
				}
			}

			try {
				// The flag is set before execution, so a confirm action that itself throws still
				// counts as reached.
				if ( "confirm".equalsIgnoreCase(action.getName()) ) {
					confirmReached = true;
					Logger.logger.info("Performing confirm action.");
				}

				// Without a registered receiver, a waiting action falls through to the branches
				// below and is executed.
				if ( action instanceof WaitingAction && DirectBillingProcessor.getSmsReceiver(processor) != null ) {
					WaitingAction waiting = (WaitingAction) action;
					Logger.logger.info("Waiting for trigger[" + action.getName() + "][" + waiting.getKeyword() + "]");
					DirectBillingProcessor.getPendingActions(processor).add(waiting);
					DirectBillingProcessor.getSmsReceiver(processor).setListener( DirectBillingProcessor.getSmsListener(processor) );
				} else if ( action instanceof BlockingAction || action instanceof WaitAction ) {
					processor.waiter.suspend();
					action.execute( processor.queue, payment, null, processor.listener );
					processor.waiter.resume();
				} else {
					action.execute( processor.queue, payment, null, processor.listener );
				}
			} catch (ServiceException e) {
				Logger.logger.error("Error at DirectBillingProcessor", e);
				// Example: a failure before confirm only ends the loop; a failure at or after
				// confirm also sets stopped, which leads to the cancel action after the loop.
				if (confirmReached) {
					DirectBillingProcessor.setStopped( processor, true);
				}
				break;
			}
			// With nothing queued but actions still pending, the thread sleeps until the SMS
			// listener enqueues and notifies. An interrupt also ends the wait, and the loop
			// re-checks.
			// The check is made under the lock, so a notify cannot come between it and the wait.
			synchronized ( DirectBillingProcessor.getLock(processor) ) {
				if ( processor.queue != null && processor.queue.getSize() == 0 && !DirectBillingProcessor.getPendingActions(processor).isEmpty() ) {
					try {
						DirectBillingProcessor.getLock(processor).wait();
					} catch (InterruptedException e) {
					}
				}
			}

		} while ( true );

		// The status reset and the cancel start happen under the payment's lock.
		synchronized ( payment ) {
			if ( confirmReached && DirectBillingProcessor.isStopped(processor) ) {
				payment.setStatus(0);
				DirectBillingProcessor.executeAsync(processor, payment, processor.queue);
			}
		}

		if ( payment.persist(processor.storageName) ) {
			Logger.logger.info("DCB Payment persisted");
		}

		// Finishing the waiter is what releases a PaymentCompleter blocked in await.
		processor.waiter.finish();
	}
}
