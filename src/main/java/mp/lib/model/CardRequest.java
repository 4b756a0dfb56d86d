/*
 * Sends one card-gateway request built from a payment and keeps the server's answer in fields that
 * callers read afterwards. Both execute variants post to the path named in the action's data,
 * falling back to "card", and pass the answer to apply. apply fills the fields, builds the chained
 * next action and updates the payment. The queue variant posts through the Action, while the
 * screen variant calls BillingClient directly, turns its failures into PaymentException and saves
 * the payment when given a database. The getters return null until an execute has run.
 */
package mp.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import java.util.Map;

import payment.lib.PaymentException;
import payment.lib.ServiceException;

/**
 * A request to the card gateway of the billing server (path "card" unless the description names
 * another): adding a card, logging in, confirming a payment. The answer may hold a page to open,
 * a message for the user, the card on file, and the next request of the chain.
 */
public class CardRequest extends Action {

	private String redirectUrl;
	private String successMessage;
	private String errorMessage;
	private String cardHolder;
	private String cardNumber;
	private Action nextAction;

	public CardRequest( JSONObject data ) {
		super( data );
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public String getSuccessMessage() {
		return successMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getCardHolder() {
		return cardHolder;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public Action getNextAction() {
		return nextAction;
	}

	public Action.ActionParameter getParameter( String name ) {
		return findParameter( name );
	}

	@Override
	public void execute( ActionQueue queue, Payment payment, Map params, ProcessorListener listener ) throws ServiceException {
		// Any ServiceException from buildRequest or post reaches the caller unchanged, and apply
		// is then not run.
		apply( post( queue, data.optString( "path", "card" ), buildRequest( payment, params ) ), payment );
	}

	/**
	 * Sends the request for the screen, then saves the payment with what the server answered.
	 */
	public void execute( Context context, Payment payment, SQLiteDatabase db, PaymentEvents.PaymentListener listener ) throws PaymentException {
		JSONObject answer;
		try {
			// buildRequest gets null parameters here, while the queue variant passes the caller's
			// map.
			answer = BillingClient.post( context, data.optString( "path", "card" ), buildRequest( payment, null ) );
		} catch ( ServiceException e ) {
			// Server-side failures keep their error code, message and details.
			throw new PaymentException( e.getErrorCode(), e.getMessage(), e.getDetails() );
		} catch ( java.io.IOException e ) {
			// A transport failure becomes error code -73, with the exception text as the details.
			throw new PaymentException( -73, "Connection to the billing server failed", e.toString() );
		}
		// The answer is applied before the save, so the stored row carries the server's status and
		// message id.
		apply( answer, payment );
		if ( db != null ) {
			payment.save( db );
		}
	}

	private void apply( JSONObject answer, Payment payment ) {
		// Every field is overwritten on each apply: a key the answer lacks sets it to null rather
		// than keeping the value from an earlier request.
		redirectUrl = answer.optString( "redirect_url", null );
		successMessage = answer.optString( "success_message", null );
		errorMessage = answer.optString( "error_message", null );
		cardHolder = answer.optString( "card_holder", null );
		cardNumber = answer.optString( "card_number", null );
		JSONObject next = answer.optJSONObject( "next" );
		// Only a JSON object under "next" yields an action; an absent key or any other value
		// leaves no next action.
		nextAction = next != null ? Action.fromJson( next ) : null;
		// A null payment skips the update, so apply also works for requests made without a
		// payment.
		if ( payment != null ) {
			payment.update( answer );
		}
	}
}
