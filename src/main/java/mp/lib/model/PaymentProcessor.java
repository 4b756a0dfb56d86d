/*
 * Base for running a service's actions for one payment on a thread the subclass owns, while a
 * completer thread waits for it. startProcessing hands the caller's parameters to putParameter,
 * adds the payment to the shared activePayments set, sets the waiter's timeout from the queue and
 * starts a PaymentCompleter. The public fields must be set before startProcessing, since it reads
 * queue at once and hands the processor to the completer. checkStatus is the follow-up query for a
 * payment its actions left unfinished.
 */
package mp.lib.model;

import android.content.Context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import payment.lib.Logger;

/**
 * Runs the actions of a service for one payment. The one running it sets context, queue, listener
 * and storageName, then calls register and startProcessing; PaymentCompleter ends the payment once
 * the action thread has finished.
 */
public abstract class PaymentProcessor
{
	/**
	 * The payments being processed. Also the lock for changing this set.
	 */
	static final Set activePayments = new HashSet();

	public Context context;
	public ActionQueue queue;
	public ProcessorListener listener;
	/**
	 * The name of the preferences file in which each step of a payment is persisted.
	 */
	public String storageName;
	final PaymentWaiter waiter = new PaymentWaiter();
	Thread thread;
	CardRequest cardRequest;

	/**
	 * Asks the billing server for the status of a payment that its actions left unfinished (not
	 * 2 paid or 3 failed).
	 */
	static void checkStatus( PaymentProcessor processor, Payment payment, ActionQueue queue ) {
		// Example: a payment at status 1 is checked with the server; one at 2 returns at once,
		// without being persisted again.
		if ( payment.getStatus() == 2 || payment.getStatus() == 3 ) {
			return;
		}
		try {
			BillingClient.checkStatus( queue.getContext(), payment );
		} catch ( Exception e ) {
			Logger.logger.warn( "Payment status check failed: " + e.getMessage() );
		}
		// With a null storageName persist writes nothing.
		payment.persist( processor.storageName );
	}

	public abstract void register();

	public abstract void unregister();

	public abstract void putParameter( String name, String value );

	/**
	 * Puts an action at the end of the queue.
	 */
	public void addAction( Action action ) {
		queue.enqueue( action );
	}

	/**
	 * Marks the payment active and starts the completer that waits for the action thread, which
	 * the subclass starts. The given parameters are handed to putParameter.
	 */
	public void startProcessing( Payment payment, Map parameters )
	{
		if ( parameters != null ) {
			// Keys and values go through String.valueOf, so a null value arrives as the text
			// "null".
			for ( Iterator it = parameters.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry) it.next();
				putParameter( String.valueOf( entry.getKey() ), String.valueOf( entry.getValue() ) );
			}
		}
		// activePayments is a plain HashSet, so every access must hold its lock, as here.
		synchronized ( activePayments ) {
			activePayments.add( payment );
		}
		// The queue's timeout in seconds becomes milliseconds: 60 gives 60000. Zero or less makes
		// await wait with no limit.
		waiter.setTimeout( queue.getTimeout() * 1000L );
		// The completer runs on its own thread, so startProcessing returns without waiting for the
		// payment to end.
		new Thread( new PaymentCompleter( this, payment ) ).start();
	}
}
