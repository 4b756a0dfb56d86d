/*
 * Direct-carrier-billing processor that runs a DirectBillingThread over the action queue and
 * listens for incoming SMS through a broadcast receiver it registers itself. It holds the state
 * that thread shares with the SMS listener: a list of actions waiting for a message, a lock object
 * for wait and notify, a volatile stopped flag and a synchronized parameter map. Static accessors
 * expose this private state to those helper classes. When a confirmed flow is stopped,
 * executeAsync runs the queue's cancel action on a separate thread.
 */
package mp.lib.model;

import android.content.IntentFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import mobilepay.Statistics;
import payment.lib.Logger;

public class DirectBillingProcessor extends PaymentProcessor
{
	/**
	 * Monitor the billing thread waits on when only SMS-triggered actions remain; the SMS listener
	 * notifies it after enqueuing follow-up actions.
	 */
	private final Object lock = new Object();
	/**
	 * A Vector, so each add from the billing thread and each removeAll from the SMS listener is
	 * synchronized on its own.
	 */
	private List pendingActions = new Vector();
	/**
	 * Set only between register and unregister; the billing thread parks waiting actions only
	 * while it is non-null.
	 */
	private SmsReceiver smsReceiver = null;
	private volatile boolean stopped;
	private Map parameters = Collections.synchronizedMap(new HashMap());
	private SmsReceiver.SmsListener smsListener = new DirectBillingSmsListener( this );

	public static void recordAction( DirectBillingProcessor processor, Action a ) {
		processor.logAction( a );
	}

	public static Map getParameters( DirectBillingProcessor processor ) {
		return processor.parameters;
	}

	public static SmsReceiver getSmsReceiver( DirectBillingProcessor processor ) {
		return processor.smsReceiver;
	}

	public static List getPendingActions( DirectBillingProcessor processor ) {
		return processor.pendingActions;
	}

	public static SmsReceiver.SmsListener getSmsListener( DirectBillingProcessor processor ) {
		return processor.smsListener;
	}

	public static Object getLock( DirectBillingProcessor processor ) {
		return processor.lock;
	}

	public static void executeAsync( DirectBillingProcessor processor, Payment payment, ActionQueue actionQueue ) {
		processor.executeAsync( payment, actionQueue );
	}

	public static boolean isStopped( DirectBillingProcessor processor ) {
		return processor.stopped;
	}

	/**
	 * Returns the value it was given, not the previous state.
	 */
	public static boolean setStopped( DirectBillingProcessor processor, boolean stopped ) {
		processor.stopped = stopped;
		return stopped;
	}

	/**
	 * Reports each polled action's name and class name as a statistics event.
	 */
	private void logAction( Action a ) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put( "name", a.getName() );
		params.put( "type", a.getClass().getName() );
		Statistics.logEventWithParams( "DCB action", params );
	}

	@Override
	public void register() {
		Logger.logger.info("DirectBillingProcessor RegisterReceiver");
		// A second register call logs an error and keeps the existing receiver instead of
		// registering another one.
		if ( smsReceiver != null ) {
			Logger.logger.error("Receiver is already registered.");
		} else {
			smsReceiver = new SmsReceiver();
			// Registered on the application context for the SMS_RECEIVED broadcast, and unregister
			// uses that same context.
			context.getApplicationContext().registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		}

	}

	@Override
	public void unregister() {
		Logger.logger.info("DirectBillingProcessor unRegisterReceiver");
		if ( this.smsReceiver != null ) {
			try {
				// Android throws IllegalArgumentException for a receiver that is not registered;
				// it is logged, and the field is still cleared below.
				context.getApplicationContext().unregisterReceiver(smsReceiver);
			} catch (IllegalArgumentException e) {
				Logger.logger.error("Unexpected exception occurs.", e);
			}
			this.smsReceiver = null;
		}
	}

	public void stop() {
		stopped = true;
	}

	@Override
	public void startProcessing( Payment payment, Map parameters )
	{
		super.startProcessing( payment, parameters );		

		thread = new DirectBillingThread( this, payment );
		thread.start();
	}

	@Override
	public void putParameter( String name, String value ) {
		this.parameters.put( name, value );
	}

	private void executeAsync( Payment payment, ActionQueue actionQueue )
	{
		// The cancel action gets a fresh thread, so the billing thread can persist the payment and
		// finish the waiter without waiting for it.
		Thread cancelThread = new Thread( new CancelActionTask( DirectBillingProcessor.this, actionQueue, payment ));
		cancelThread.start();
	}

}
