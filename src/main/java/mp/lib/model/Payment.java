/*
 * Holds one payment's product, price and billing state and moves it between the places where it is
 * kept. Builder fills a new payment from an ActionQueue's service settings and a chosen price, and
 * the Cursor constructor reads one back from a messages row. update applies server answers, and
 * save writes the row, inserting on the first call and updating after that. broadcast and persist
 * announce and record the current state. Methods that read or change the status or the server-sent
 * fields are synchronized, so a processing thread and the screen see consistent values; the plain
 * getters are not synchronized.
 */
package mp.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import mobilepay.MpActivity;

/**
 * One payment: what is bought at which price, and its billing status (0 none, 1 pending, 2 paid,
 * 3 failed). It is saved in the "messages" table of MessagesDbHelper; while it is processed, each
 * step is also persisted in the processor's preferences file.
 */
public class Payment {

	/**
	 * The action of the broadcast that tells the app a payment's new status.
	 */
	public static final String ACTION_STATUS_CHANGED = "mobilepay.PAYMENT_STATUS_CHANGED";

	/**
	 * Only Builder sets the context; a payment read from a Cursor keeps it null, so persist
	 * returns false for it.
	 */
	private Context context;
	/**
	 * Zero until save inserts the row; save uses zero to choose insert over update.
	 */
	private long paymentId;
	private String serviceId;
	private String appId;
	/**
	 * These three start empty rather than null; a Cursor row may still give null, which save
	 * writes back as empty.
	 */
	private String userId = "";
	private String shortcode = "";
	private String keyword = "";
	private String priceCode;
	private String productName;
	private int productType;
	/**
	 * Only Builder sets the carrier, and save does not write it, so a payment read back has a null
	 * carrier in toRequest.
	 */
	private String carrier;
	private int status;
	private int optinState;
	/**
	 * Field initialisers run in declaration order, so createdAt is set before updatedAt copies it.
	 */
	private long createdAt = System.currentTimeMillis();
	private long updatedAt = createdAt;
	private String creditName;
	private String creditAmount;
	private String priceCurrency;
	private String priceAmount;
	/**
	 * Saved in the request_id column.
	 */
	private String messageId;
	/**
	 * paymentCode and message come only from server answers and are not saved, so a payment read
	 * back has both null.
	 */
	private String paymentCode;
	private String message;

	/**
	 * Builder writes straight into one Payment, so build returns that same object each time and a
	 * setter called after build still changes it.
	 */
	public static class Builder {
		private final ActionQueue queue;
		private final Payment payment = new Payment();

		public Builder( ActionQueue queue ) {
			this.queue = queue;
			payment.context = queue.getContext();
			// Without a context the app id falls back to empty.
			payment.appId = payment.context != null ? payment.context.getPackageName() : "";
			payment.serviceId = queue.getServiceId();
			payment.shortcode = queue.getShortcode();
			payment.keyword = queue.getKeyword();
			payment.creditName = queue.getCreditName();
			// The queue's double opt-in setting becomes the payment's starting optin state.
			payment.optinState = queue.getDoubleOptIn();
		}

		public Builder setPriceIndex( int index ) {
			return setPrice( queue.getPrice( index ) );
		}

		public Builder setPrice( PriceOption price ) {
			// The price's values are copied, so later changes to the PriceOption, such as
			// applyMultiplier, do not reach this payment.
			payment.priceCode = price.getId();
			payment.priceAmount = price.getAmount();
			payment.priceCurrency = price.getCurrency();
			payment.creditAmount = price.getCredits();
			return this;
		}

		public Builder setCarrier( String carrierId ) {
			payment.carrier = carrierId;
			return this;
		}

		public Builder setProduct( String name, int type ) {
			payment.productName = name;
			payment.productType = type;
			return this;
		}

		/**
		 * Replaces the price's amount and currency with the given ones where they are given.
		 */
		public Builder setPriceOverride( String amount, String currency ) {
			// A null argument keeps the value from setPrice; this must be called after setPrice,
			// which would otherwise overwrite it.
			if ( amount != null ) {
				payment.priceAmount = amount;
			}
			if ( currency != null ) {
				payment.priceCurrency = currency;
			}
			return this;
		}

		public Payment build() {
			return payment;
		}
	}

	private Payment() {
	}

	/**
	 * Reads a payment from a row of the messages table.
	 */
	public Payment( Cursor c ) {
		// getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the query
		// must select every one of these columns.
		paymentId = c.getLong( c.getColumnIndexOrThrow( "id" ) );
		serviceId = c.getString( c.getColumnIndexOrThrow( "service_id" ) );
		appId = c.getString( c.getColumnIndexOrThrow( "app_id" ) );
		userId = c.getString( c.getColumnIndexOrThrow( "user_id" ) );
		shortcode = c.getString( c.getColumnIndexOrThrow( "shortcode" ) );
		keyword = c.getString( c.getColumnIndexOrThrow( "keyword" ) );
		priceCode = c.getString( c.getColumnIndexOrThrow( "pricecode" ) );
		productName = c.getString( c.getColumnIndexOrThrow( "product" ) );
		status = c.getInt( c.getColumnIndexOrThrow( "billing_status" ) );
		optinState = c.getInt( c.getColumnIndexOrThrow( "optin_status" ) );
		createdAt = c.getLong( c.getColumnIndexOrThrow( "created_at" ) );
		updatedAt = c.getLong( c.getColumnIndexOrThrow( "updated_at" ) );
		productType = c.getInt( c.getColumnIndexOrThrow( "product_type" ) );
		creditName = c.getString( c.getColumnIndexOrThrow( "credit_name" ) );
		creditAmount = c.getString( c.getColumnIndexOrThrow( "credit_amount" ) );
		priceCurrency = c.getString( c.getColumnIndexOrThrow( "price_currency" ) );
		priceAmount = c.getString( c.getColumnIndexOrThrow( "price_amount" ) );
		messageId = c.getString( c.getColumnIndexOrThrow( "request_id" ) );
	}

	/**
	 * Queues the screen's result for the billing server; PendingEvents sends it.
	 */
	public static void reportResult( Context context, int billingStatus, String serviceId, String productName ) {
		// Every value is a string, matching flush, which reads each field back with getString and
		// posts it.
		Map event = new HashMap();
		event.put( "event", "result" );
		event.put( "billing_status", String.valueOf( billingStatus ) );
		event.put( "service_id", serviceId );
		event.put( "product", productName );
		// The time is when the event is queued, not when it is sent, since flush may run much
		// later.
		event.put( "time", String.valueOf( System.currentTimeMillis() ) );
		new PendingEvents( context ).add( event );
	}

	/**
	 * Applies an answer of the billing server: status, message id, user id, payment code, message.
	 */
	public synchronized void update( JSONObject answer ) {
		// Status changes only when the answer carries it; the other fields keep their value when
		// their key is absent, because optString falls back to the current one. Example: an answer
		// holding only "message_id" leaves status, user id, payment code and message unchanged.
		if ( answer.has( "status" ) ) {
			status = answer.optInt( "status" );
		}
		messageId = answer.optString( "message_id", messageId );
		userId = answer.optString( "user_id", userId );
		paymentCode = answer.optString( "payment_code", paymentCode );
		message = answer.optString( "message", message );
		// updatedAt moves on every answer, even one that changed nothing.
		updatedAt = System.currentTimeMillis();
	}

	/**
	 * The values that requests about this payment send to the server.
	 */
	synchronized Map toRequest() {
		Map request = new HashMap();
		request.put( "service_id", serviceId );
		request.put( "message_id", messageId );
		request.put( "product", productName );
		request.put( "price", priceCode );
		request.put( "amount", priceAmount );
		request.put( "currency", priceCurrency );
		request.put( "carrier", carrier );
		request.put( "user_id", userId );
		return request;
	}

	public synchronized int getStatus() {
		return status;
	}

	public synchronized void setStatus( int status ) {
		// Stamping updatedAt lets the next save record when the status changed.
		this.status = status;
		updatedAt = System.currentTimeMillis();
	}

	public int getBillingStatus() {
		return getStatus();
	}

	public String getCurrency() {
		return priceCurrency;
	}

	public String getUserId() {
		return userId;
	}

	public int getDoubleOptIn() {
		return optinState;
	}

	public int getOptinState() {
		return optinState;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getProductName() {
		return productName;
	}

	int getProductType() {
		return productType;
	}

	public String getPaymentCode() {
		return paymentCode;
	}

	public String getPriceCurrency() {
		return priceCurrency;
	}

	public String getPriceAmount() {
		return priceAmount;
	}

	public String getCreditName() {
		return creditName;
	}

	public String getCreditAmount() {
		return creditAmount;
	}

	public String getMessage() {
		return message;
	}

	public long getStartTime() {
		return createdAt;
	}

	public long getTimestamp() {
		return createdAt;
	}

	public long getPaymentId() {
		return paymentId;
	}

	/**
	 * Inserts the payment into the messages table, or updates its row once it has one.
	 */
	public synchronized void save( SQLiteDatabase db ) {
		ContentValues values = new ContentValues();
		// The columns that a Cursor reads back as identity text get empty instead of null; the
		// other values may be stored as null.
		values.put( "service_id", serviceId != null ? serviceId : "" );
		values.put( "app_id", appId != null ? appId : "" );
		values.put( "user_id", userId != null ? userId : "" );
		values.put( "shortcode", shortcode != null ? shortcode : "" );
		values.put( "keyword", keyword != null ? keyword : "" );
		values.put( "pricecode", priceCode );
		values.put( "product", productName );
		values.put( "billing_status", status );
		values.put( "optin_status", optinState );
		values.put( "created_at", createdAt );
		values.put( "updated_at", updatedAt );
		values.put( "product_type", productType );
		values.put( "credit_name", creditName );
		values.put( "credit_amount", creditAmount );
		values.put( "price_currency", priceCurrency );
		values.put( "price_amount", priceAmount );
		values.put( "request_id", messageId );
		// insertOrThrow throws SQLException on failure instead of returning -1, so paymentId holds
		// a real row id once this returns.
		if ( paymentId == 0 ) {
			paymentId = db.insertOrThrow( "messages", null, values );
		} else {
			db.update( "messages", values, "id = ?", new String[] { String.valueOf( paymentId ) } );
		}
	}

	/**
	 * Tells the app the payment's status, with the result extras of MpActivity.
	 */
	public void broadcast( Context context ) {
		Intent intent = new Intent( ACTION_STATUS_CHANGED );
		// setPackage limits delivery to receivers in the app's own package.
		intent.setPackage( context.getPackageName() );
		intent.putExtra( MpActivity.RESULT_SERVICE_ID, serviceId );
		// Only the status is read through the synchronized getter; the other fields are read
		// directly.
		intent.putExtra( MpActivity.RESULT_BILLINGSTATUS, getStatus() );
		intent.putExtra( MpActivity.RESULT_MESSAGEID, messageId );
		intent.putExtra( MpActivity.RESULT_PRODUCT_NAME, productName );
		intent.putExtra( MpActivity.RESULT_USER_ID, userId );
		intent.putExtra( MpActivity.RESULT_PRICE_AMOUNT, priceAmount );
		intent.putExtra( MpActivity.RESULT_PRICE_CURRENCY, priceCurrency );
		context.sendBroadcast( intent );
	}

	/**
	 * Writes the payment's current state into the preferences file of that name, under its start
	 * time. False when it cannot be written.
	 */
	public synchronized boolean persist( String storageName ) {
		// A null storageName, as when the processor never set it, also gives false.
		if ( context == null || storageName == null ) {
			return false;
		}
		try {
			JSONObject state = new JSONObject().put( "service_id", serviceId ).put( "product", productName )
					.put( "status", status ).put( "message_id", messageId ).put( "updated_at", updatedAt );
			SharedPreferences.Editor editor = context.getSharedPreferences( storageName, Context.MODE_PRIVATE ).edit();
			// Keyed by createdAt in milliseconds, so each call overwrites this payment's previous
			// entry, and two payments created in the same millisecond share one key.
			return editor.putString( String.valueOf( createdAt ), state.toString() ).commit();
		} catch ( JSONException e ) {
			return false;
		}
	}
}
