package mp.lib.model;

import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobilepay.Statistics;
import payment.lib.WaitingAction;

/**
 * Matches incoming SMS against pending waiting actions and queues their follow-up actions.
 */
class DirectBillingSmsListener implements SmsReceiver.SmsListener {
	public final DirectBillingProcessor processor;

	public DirectBillingSmsListener( DirectBillingProcessor processor ) {
		this.processor = processor;
	}

	@Override
	public boolean onSmsReceived( SmsMessage msg ) {
		boolean received = false;

		// Matches are collected and removed after the loop. The loop goes over a copy, which Vector
		// makes under its lock, because the list changes while the billing thread adds to it.
		List consumed = new ArrayList( DirectBillingProcessor.getPendingActions(processor).size() );

		for ( WaitingAction action : (List<WaitingAction>) new ArrayList( DirectBillingProcessor.getPendingActions(processor) ) ) {
			// Only actions of type "mt" whose keyword appears in the body match. One message can
			// satisfy several actions.
			if ( action.getType().equalsIgnoreCase("mt") && msg.getMessageBody().contains(action.getKeyword()) ) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put( "name", action.getName() );
				Statistics.logEventWithParams( "DCB event", params );
				for ( int i = 0; i < action.getActionCount(); i++ ) {
					// Each follow-up action gets the full message body as "content" and is
					// enqueued.
					action.getAction(i).addParameter(new Action.ActionParameter( "content", msg.getMessageBody(), true, null ) );
					processor.queue.enqueue(action.getAction(i));
				}
				consumed.add(action);
				received = true;
			}
		}

		DirectBillingProcessor.getPendingActions(processor).removeAll(consumed);
		// The billing thread is notified once the matches have left the pending list, so that it
		// does not wait for them again after running their follow-up actions.
		if ( received ) {
			synchronized ( DirectBillingProcessor.getLock(processor) ) {
				DirectBillingProcessor.getLock(processor).notify();
			}
		}
		// True when at least one pending action matched.
		return received;
	}
}
