/*
 * Keeps events as one JSON array in a private preferences file and sends them to the billing
 * server in order. add appends under a lock shared by all instances, and flush sends from a new
 * thread that holds the same lock and then writes back only the events not taken. Events added
 * during a flush therefore wait for it to end and are kept for the next time. count adds the
 * unsent events to the pending payments of PaymentQueue.
 */
package mp.lib.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import payment.lib.Logger;

/**
 * What is still to be settled with the billing server: the events (the screen's payment results)
 * waiting to be sent to it ("events"), kept in preferences until the server has taken them, and
 * the payments whose status is still pending, which StatusUpdateService checks.
 */
public class PendingEvents {

	private static final String PREFS = "mobilepay.PENDING_EVENTS";
	/**
	 * Static, so every instance on every thread shares one lock around reading and rewriting the
	 * stored array.
	 */
	private static final Object LOCK = new Object();

	private final Context context;

	public PendingEvents( Context context ) {
		this.context = context.getApplicationContext();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
	}

	private JSONArray load() {
		try {
			// An absent entry reads as an empty array; text that does not parse is also treated as
			// empty and is replaced at the next write.
			return new JSONArray( prefs().getString( "events", "[]" ) );
		} catch ( JSONException e ) {
			return new JSONArray();
		}
	}

	void add( Map event ) {
		synchronized ( LOCK ) {
			JSONArray events = load();
			events.put( new JSONObject( event ) );
			prefs().edit().putString( "events", events.toString() ).commit();
		}
	}

	/**
	 * Sends the events in order, off the calling thread, and waits for that; the first one the
	 * server does not take stops the sending, and it and the rest stay for the next time.
	 */
	public void flush() {
		Thread sender = new Thread( new Runnable() {
			@Override
			public void run() {
				synchronized ( LOCK ) {
					JSONArray events = load();
					int sent = 0;
					try {
						// sent counts the events the server took, and an exception leaves it at
						// the index of the first one not taken. Example: with 5 events and a
						// failure on the third, sent is 2, and the events at indexes 2 to 4 are
						// written back.
						for ( ; sent < events.length(); sent++ ) {
							Map params = new HashMap();
							JSONObject event = events.getJSONObject( sent );
							for ( Iterator it = event.keys(); it.hasNext(); ) {
								String key = (String) it.next();
								params.put( key, event.getString( key ) );
							}
							BillingClient.post( context, "events", params );
						}
					} catch ( Exception e ) {
						Logger.logger.warn( "Pending events not sent: " + e.getMessage() );
					}
					JSONArray rest = new JSONArray();
					for ( int i = sent; i < events.length(); i++ ) {
						rest.put( events.opt( i ) );
					}
					prefs().edit().putString( "events", rest.toString() ).commit();
				}
			}
		} );
		sender.start();
		try {
			// Waiting on join makes flush block its caller until the sending ends.
			sender.join();
		} catch ( InterruptedException e ) {
			// Interruption ends only the wait; the sender keeps running, and the interrupt flag is
			// set again for the caller.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The events not sent yet and the payments still pending.
	 */
	public int count() {
		synchronized ( LOCK ) {
			// The database is opened while LOCK is held, so count waits for any flush that is
			// running.
			return load().length() + new PaymentQueue( context ).size();
		}
	}
}
