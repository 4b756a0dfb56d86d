/*
 * Credit-card payment processor that keeps its own list of follow-up actions and a stopped flag,
 * and hands processing to a CreditCardActionThread; the static accessors give that thread access
 * to this private state.
 */
package mp.lib.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class CreditCardProcessor extends PaymentProcessor
{
	/**
	 * Filled by addAction and drained from the head by the worker thread whenever an action names
	 * no successor.
	 */
	private LinkedList actionQueue = new LinkedList();
	/**
	 * Volatile so the worker sees a stop made from another thread as well as the one from its own
	 * error path.
	 */
	private volatile boolean stopped;
	private Map parameters = Collections.synchronizedMap(new HashMap());

	public static void executeAction( CreditCardProcessor processor, Payment payment, ActionQueue queue ) {
		processor.executeAction( payment, queue );
	}

	public static LinkedList getActionQueue( CreditCardProcessor processor ) {
		return processor.actionQueue;
	}

	public static boolean isStopped( CreditCardProcessor processor ) {
		return processor.stopped;
	}

	private void executeAction( Payment payment, ActionQueue queue ) {
	}
	
	@Override
	public void register() {		
	}

	@Override
	public void unregister() {		
	}

	public void stop(){
		stopped = true;
	}

	@Override
	public void putParameter( String name, String value ) {
		this.parameters.put( name, value );
	}

	@Override
	public void addAction(Action action) {
		actionQueue.add(action);
	}

	@Override
	public void startProcessing( Payment payment, Map parameters )
	{
		super.startProcessing( payment, parameters );

		// The base class runs first; the worker receives the caller's parameters map, not the map
		// that putParameter fills.
		thread = new CreditCardActionThread( this, payment, parameters );
		thread.start();
	}

}
