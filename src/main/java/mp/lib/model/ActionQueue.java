/*
 * The constructor turns prices, actions and the cancel action into objects once; all other getters
 * read the JSON directly, with defaults when a key is absent. Actions are taken front to back
 * through getFirstAction and pollAction under the list's lock. toJson writes the current state
 * over a copy of the original JSON, so toBundle and the Bundle constructor round-trip it, the
 * opt-in count included.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A service's configuration as the billing server sends it (a JSON object: texts, prices and the
 * actions of a payment), with the queue of actions still to run. It is carried in a Bundle as that
 * JSON, with the prices and actions as they are now.
 */
public class ActionQueue {

	private static final String BUNDLE_KEY = "mp.lib.model.ActionQueue.JSON";

	private final Context context;
	private final JSONObject config;
	private final List prices = new ArrayList();
	private final LinkedList actions = new LinkedList();
	private Action cancelAction;
	private int optinMessageCount;

	public ActionQueue( Context context, JSONObject config ) {
		// Only the application context is kept, so a queue held by a service or thread does not
		// keep an activity alive; null is accepted.
		this.context = context != null ? context.getApplicationContext() : null;
		this.config = config;
		JSONArray priceList = config.optJSONArray( "prices" );
		// Missing arrays give empty lists, and entries are read in order, so actions run in the
		// order the server listed them.
		for ( int i = 0; priceList != null && i < priceList.length(); i++ ) {
			prices.add( new PriceOption( priceList.optJSONObject( i ) ) );
		}
		JSONArray actionList = config.optJSONArray( "actions" );
		for ( int i = 0; actionList != null && i < actionList.length(); i++ ) {
			actions.add( Action.fromJson( actionList.optJSONObject( i ) ) );
		}
		JSONObject cancel = config.optJSONObject( "cancel_action" );
		cancelAction = cancel != null ? Action.fromJson( cancel ) : null;
		// Restores a count saved by toJson; a config without the key starts at 0.
		optinMessageCount = config.optInt( "optin_messages_sent" );
	}

	public ActionQueue( Context context, Bundle bundle ) {
		// A bundle without the key yields null, which parse turns into IllegalArgumentException.
		this( context, parse( bundle.getString( BUNDLE_KEY ) ) );
	}

	private static JSONObject parse( String json ) {
		try {
			return new JSONObject( json );
		} catch ( JSONException | NullPointerException e ) {
			throw new IllegalArgumentException( "Bundle holds no service", e );
		}
	}

	public JSONObject toJson() {
		try {
			// Written over a copy, so the original config stays unchanged and keys this class does
			// not model pass through untouched.
			JSONObject json = new JSONObject( config.toString() );
			JSONArray priceList = new JSONArray();
			for ( Object p : prices ) {
				priceList.put( ( (PriceOption) p ).toJson() );
			}
			JSONArray actionList = new JSONArray();
			synchronized ( actions ) {
				for ( Object a : actions ) {
					actionList.put( ( (Action) a ).toJson() );
				}
			}
			json.put( "prices", priceList ).put( "actions", actionList ).put( "optin_messages_sent", optinMessageCount );
			// A null cancel action removes the key rather than storing JSON null, so reading it
			// back gives null again.
			json.put( "cancel_action", cancelAction != null ? cancelAction.toJson() : null );
			return json;
		} catch ( JSONException e ) {
			throw new IllegalStateException( e );
		}
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString( BUNDLE_KEY, toJson().toString() );
		return bundle;
	}

	Context getContext() {
		return context;
	}

	private String text( String key ) {
		// A missing key gives null, unlike getShortcode and getKeyword, which return empty text.
		return config.optString( key, null );
	}

	String getServiceId() {
		return text( "service_id" );
	}

	/**
	 * Seconds a payment may go without progress before it is ended; 0 waits until its actions end.
	 */
	int getTimeout() {
		return config.optInt( "timeout" );
	}

	/**
	 * 3 is the web widget fallback; 4 a service whose actions ask for the user's input.
	 */
	public int getServiceType() {
		return config.optInt( "service_type" );
	}

	/**
	 * getActionType and getBillingType both return the same service_type value.
	 */
	public int getActionType() {
		return getServiceType();
	}

	public int getBillingType() {
		return getServiceType();
	}

	public boolean isDirectPayment() {
		return config.optBoolean( "direct_payment" );
	}

	public boolean hasVirtualCredits() {
		return config.optBoolean( "virtual_credits" );
	}

	/**
	 * Same flag as hasVirtualCredits.
	 */
	public boolean hasCredits() {
		return hasVirtualCredits();
	}

	public boolean showsPendingDialog() {
		// Defaults to true: a config without the key shows the pending dialog.
		return config.optBoolean( "pending_dialog", true );
	}

	public boolean getReverseButtonOrder() {
		return config.optBoolean( "reverse_button_order" );
	}

	String getCreditName() {
		return text( "credit_name" );
	}

	int getDoubleOptIn() {
		return config.optInt( "double_optin" );
	}

	String getShortcode() {
		return config.optString( "shortcode" );
	}

	String getKeyword() {
		return config.optString( "keyword" );
	}

	public int getPriceCount() {
		return prices.size();
	}

	/**
	 * No bounds check: an index outside 0 to getPriceCount() - 1 throws IndexOutOfBoundsException.
	 */
	public PriceOption getPrice( int i ) {
		return (PriceOption) prices.get( i );
	}

	/**
	 * Added prices are written out by toJson, so they survive a Bundle round-trip.
	 */
	public void addPrice( PriceOption price ) {
		prices.add( price );
	}

	public String getVatSuffix() {
		return text( "vat_suffix" );
	}

	public String getEncryptionKey() {
		return text( "encryption_key" );
	}

	public String getFooterText() {
		return text( "footer_text" );
	}

	public String getAltButtonText() {
		return text( "alt_button_text" );
	}

	public String getConfirmationText() {
		return text( "confirmation_text" );
	}

	public String getConfirmationExtraText() {
		return text( "confirmation_extra_text" );
	}

	public String getUnavailableMessage() {
		return text( "unavailable_message" );
	}

	public String getUnavailableReason() {
		return text( "unavailable_reason" );
	}

	public String getDefaultTitle() {
		return text( "title" );
	}

	public String getLocalizedTitle() {
		return text( "localized_title" );
	}

	public String getDefaultMessage() {
		return text( "message" );
	}

	public String getLocalizedMessage() {
		return text( "localized_message" );
	}

	public String getDefaultTerms() {
		return text( "terms" );
	}

	public String getLocalizedTerms() {
		return text( "localized_terms" );
	}

	public String getDefaultPendingText() {
		return text( "pending_text" );
	}

	public String getLocalizedPendingText() {
		return text( "localized_pending_text" );
	}

	/**
	 * The next action, left in the queue.
	 */
	public Action getFirstAction() {
		synchronized ( actions ) {
			// An empty queue gives null rather than the exception LinkedList.getFirst would throw.
			return actions.isEmpty() ? null : (Action) actions.getFirst();
		}
	}

	/**
	 * Takes the next action out of the queue.
	 */
	public Action pollAction() {
		synchronized ( actions ) {
			// poll returns null on an empty queue, so callers can loop until null.
			return (Action) actions.poll();
		}
	}

	public void enqueue( Action action ) {
		synchronized ( actions ) {
			actions.add( action );
		}
	}

	public int getSize() {
		synchronized ( actions ) {
			return actions.size();
		}
	}

	public Action getCancelAction() {
		return cancelAction;
	}

	/**
	 * The opt-in messages sent for this payment.
	 */
	public int getOptinMessageCount() {
		// Counts opt-in SMS actions sent through this queue, added to the count restored from the
		// config.
		return optinMessageCount;
	}

	void countOptinMessage() {
		optinMessageCount++;
	}
}
