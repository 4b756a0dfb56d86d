/*
 * The constructor turns the params array into parameters, and addParameter can later replace one
 * by name. buildRequest merges the payment's request values, non-null parameter values and the
 * caller's values, each later source overwriting the same keys. execute sends an SMS directly or
 * posts the merged map through BillingClient and writes the JSON answer into the payment. toJson
 * writes the description back with the current parameters, which lets an ActionQueue be carried in
 * a Bundle.
 */
package mp.lib.model;

import android.telephony.SmsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import payment.lib.BlockingAction;
import payment.lib.ServiceException;
import payment.lib.WaitAction;
import payment.lib.WaitingAction;

/**
 * One step of a service's payment, as the billing server describes it. Type "sms" sends a text
 * message ("text") to a number ("number"); any other type is a request to the server, whose
 * answer updates the payment. The subclasses wait for an SMS ("mt"), for a while ("wait"), for the
 * user's input ("input"), or talk to the card gateway ("card").
 */
public class Action {

	/**
	 * One named value sent with an action, with the pattern a user-given value must match.
	 */
	public static class ActionParameter {
		private final String name;
		private final String value;
		private final boolean required;
		private final String pattern;

		public ActionParameter( String name, String value, boolean required, String pattern ) {
			this.name = name;
			this.value = value;
			this.required = required;
			this.pattern = pattern;
		}

		ActionParameter( JSONObject json ) {
			// A null default keeps a missing value or pattern null, so buildRequest skips it; a
			// missing name becomes empty text and a missing required flag false.
			this( json.optString( "name" ), json.optString( "value", null ), json.optBoolean( "required" ), json.optString( "pattern", null ) );
		}

		JSONObject toJson() throws JSONException {
			// A null value or pattern is left out, because JSONObject.put with null removes the
			// key, and reading it back gives null again.
			return new JSONObject().put( "name", name ).put( "value", value ).put( "required", required ).put( "pattern", pattern );
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public String getPattern() {
			return pattern;
		}

		public boolean isRequired() {
			return required;
		}
	}

	protected final JSONObject data;
	/**
	 * Raw list of ActionParameter, guarded by its own monitor in addParameter, findParameter and
	 * buildRequest.
	 */
	private final List parameters = new ArrayList();

	protected Action( JSONObject data ) {
		this.data = data;
		JSONArray params = data.optJSONArray( "params" );
		// A missing params array leaves the list empty; entries keep their listed order.
		for ( int i = 0; params != null && i < params.length(); i++ ) {
			parameters.add( new ActionParameter( params.optJSONObject( i ) ) );
		}
	}

	/**
	 * Makes the action of the type the description names.
	 */
	public static Action fromJson( JSONObject json ) {
		// Anything not matched here, including "sms" and a missing type, becomes a plain Action,
		// and execute treats it as an SMS only when the type is exactly "sms".
		String type = json.optString( "type" );
		if ( "card".equals( type ) ) {
			return new CardRequest( json );
		} else if ( "mt".equals( type ) ) {
			return new WaitingAction( json );
		} else if ( "wait".equals( type ) ) {
			return new WaitAction( json );
		} else if ( "input".equals( type ) ) {
			return new BlockingAction( json );
		}
		return new Action( json );
	}

	/**
	 * The description with the current parameters, as fromJson reads it.
	 */
	public JSONObject toJson() throws JSONException {
		// Copied through its text so the stored description is never changed; its params array is
		// then replaced by the current parameters.
		JSONObject json = new JSONObject( data.toString() );
		JSONArray params = new JSONArray();
		for ( Object p : parameters ) {
			params.put( ( (ActionParameter) p ).toJson() );
		}
		return json.put( "params", params );
	}

	public String getName() {
		return data.optString( "name" );
	}

	/**
	 * Adds a parameter, replacing one of the same name.
	 */
	public void addParameter( ActionParameter parameter ) {
		synchronized ( parameters ) {
			// Every match is removed, not just the first, so at most one parameter per name
			// remains even if the description listed a name twice.
			for ( Iterator it = parameters.iterator(); it.hasNext(); ) {
				if ( ( (ActionParameter) it.next() ).getName().equals( parameter.getName() ) ) {
					it.remove();
				}
			}
			parameters.add( parameter );
		}
	}

	protected ActionParameter findParameter( String name ) {
		synchronized ( parameters ) {
			for ( Object p : parameters ) {
				if ( ( (ActionParameter) p ).getName().equals( name ) ) {
					return (ActionParameter) p;
				}
			}
		}
		return null;
	}

	/**
	 * The values this action sends: the payment's, then its own parameters, then the given ones.
	 */
	protected Map buildRequest( Payment payment, Map params ) {
		// Example: a parameter sets key k to a and params maps k to b; the result holds k = b,
		// because putAll runs last, and params can even overwrite the "action" entry.
		Map request = payment != null ? payment.toRequest() : new HashMap();
		request.put( "action", getName() );
		synchronized ( parameters ) {
			for ( Object p : parameters ) {
				// Parameters without a value are left out rather than sent as empty text.
				if ( ( (ActionParameter) p ).getValue() != null ) {
					request.put( ( (ActionParameter) p ).getName(), ( (ActionParameter) p ).getValue() );
				}
			}
		}
		if ( params != null ) {
			request.putAll( params );
		}
		return request;
	}

	/**
	 * Sends the SMS or makes the request to the server, and applies the server's answer to the
	 * payment.
	 */
	public void execute( ActionQueue queue, Payment payment, Map params, ProcessorListener listener ) throws ServiceException {
		// An SMS action never touches the payment or the server; any other type posts to the
		// description's path, or to "action" when none is given.
		if ( "sms".equals( data.optString( "type" ) ) ) {
			sendSms( queue );
		} else {
			JSONObject answer = post( queue, data.optString( "path", "action" ), buildRequest( payment, params ) );
			// With no payment the answer is discarded; an error in it still arrives as a
			// ServiceException from the client.
			if ( payment != null ) {
				payment.update( answer );
			}
		}
	}

	private void sendSms( ActionQueue queue ) throws ServiceException {
		try {
			// No sent or delivery intents are passed, so only an exception thrown at once by
			// SmsManager is noticed, never a later delivery failure.
			SmsManager.getDefault().sendTextMessage( data.optString( "number" ), null, data.optString( "text" ), null, null );
		} catch ( RuntimeException e ) {
			// Any runtime failure of the send becomes a ServiceException, the only exception
			// execute declares.
			throw new ServiceException( true, -4, "SMS could not be sent: " + e.getMessage() );
		}
		// The opt-in count goes up only after the send call returned without throwing.
		if ( data.optBoolean( "optin" ) ) {
			queue.countOptinMessage();
		}
	}

	/**
	 * Posts to the billing server; a failed connection is a ServiceException with code -73.
	 */
	protected static JSONObject post( ActionQueue queue, String path, Map request ) throws ServiceException {
		try {
			return BillingClient.post( queue.getContext(), path, request );
		} catch ( ServiceException e ) {
			throw e;
		} catch ( java.io.IOException e ) {
			throw new ServiceException( -73, "Connection to the billing server failed", e.toString() );
		}
	}
}
