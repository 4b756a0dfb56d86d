/*
 * Worker thread that steps through a credit-card processor's actions, starting from the queue's
 * first action. After each step it follows a card request's own next action, or else polls the
 * processor's local action list. A thread-blocking action runs between suspending and resuming the
 * processor's waiter, and the payment is persisted after every step. A ServiceException is
 * reported to the listener, stops the processor and ends the loop. On exit, a stopped processor
 * resets the payment status and hands off to executeAction, and then the waiter is finished.
 */
package mp.lib.model;

import java.util.Map;

import payment.lib.Logger;
import payment.lib.ServiceException;
import payment.lib.ThreadBlockingAction;

class CreditCardActionThread extends Thread {
	public final CreditCardProcessor processor;
	public final Payment payment;
	public final Map parameters;

	public CreditCardActionThread( CreditCardProcessor processor, Payment payment, Map parameters ) {
		this.processor = processor;
		this.payment = payment;
		this.parameters = parameters;
	}

	@Override
	public void run() {
		Action action = processor.queue.getFirstAction();

		// All four exit conditions are checked again before each step, so a stop, an interrupt or
		// a cleared queue takes effect at the next action.
		while ( !isInterrupted() && !CreditCardProcessor.isStopped(processor) && processor.queue != null && action != null ) {
			Action nextAction;
			try {
				Logger.logger.info("Acting upon " + action.getName());
				if ( action instanceof CardRequest ) {
					((CardRequest) action).execute( processor.queue, payment, parameters, processor.listener );
					// The listener hears of the card request only if executing it filled in a card
					// holder or a card number.
					if( processor.listener != null && ( ((CardRequest) action).getCardHolder() != null || ((CardRequest) action).getCardNumber() != null )) {
						processor.listener.onCardRequested( (CardRequest) action, null, 0 );
					}
					nextAction = ((CardRequest) action).getNextAction();

				} else if ( action instanceof ThreadBlockingAction ) {
					processor.waiter.suspend();
					action.execute( processor.queue, payment, parameters, processor.listener );
					processor.waiter.resume();
					nextAction = null;

				} else {
					action.execute( processor.queue, payment, parameters, processor.listener );
					nextAction = null;

				}
			} catch ( ServiceException e ) {
				Logger.logger.error("Error at CreditCardProcessor", e);
				if ( processor.listener != null ) {
					processor.listener.onPaymentError(e);
				}
				processor.stop();
				break;
			}
			// Example: a plain action yields null, so with two entries in the local list the first
			// is polled next; with an empty list, action becomes null and the loop ends.
			if ( nextAction == null && CreditCardProcessor.getActionQueue(processor).size() > 0 ) {
				nextAction = (Action) CreditCardProcessor.getActionQueue(processor).poll();
			}
			action = nextAction;
			if ( payment.persist(processor.storageName) ) {
				Logger.logger.info("CC Payment persisted");
			}
		}

		Logger.logger.warn("CC actions completed");
		// The status reset and the hand-off happen under the payment's lock, the same monitor the
		// direct-billing thread uses around payment status changes.
		synchronized (payment) {
			if ( CreditCardProcessor.isStopped(processor) ) {
				payment.setStatus(0);
				CreditCardProcessor.executeAction(processor, payment, processor.queue);
			}
		}

		processor.waiter.finish();
	}
}
