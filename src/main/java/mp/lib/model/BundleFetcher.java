/*
 * Keeps each service configuration the server sent as JSON text in one private preferences file,
 * with one entry per service id and network MCC and MNC, and turns it back into an ActionQueue on
 * demand. The static store and getBundleVersion work for any service and network, while an
 * instance is bound to one service and network for fetch. All of them reach the same entry through
 * key, so a store replaces what the next fetch or getBundleVersion sees for that service and
 * network. buildUrl leaves forming the server address to BillingClient.
 */
package mp.lib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import payment.lib.CarrierInfo;
import payment.lib.ServiceException;

/**
 * The service configurations ("bundles") last fetched from the billing server, kept per service
 * and network so that a payment can go on when the server cannot be asked.
 */
public class BundleFetcher {

	private static final String PREFS = "mobilepay.BUNDLES";

	private final Context context;
	private final String serviceId;
	private final CarrierInfo.CarrierCode carrierCode;

	public BundleFetcher( Context context, String serviceId, String appSecret, CarrierInfo.CarrierCode carrierCode ) {
		this.context = context.getApplicationContext();
		this.serviceId = serviceId;
		this.carrierCode = carrierCode;
	}

	/**
	 * Example: service "abc" with MCC 244 and MNC 91 gives "abc/244/91"; a null serviceId becomes
	 * the text "null" through string concatenation.
	 */
	private static String key( String serviceId, CarrierInfo.CarrierCode cc ) {
		return serviceId + "/" + cc.getMcc() + "/" + cc.getMnc();
	}

	private static SharedPreferences prefs( Context context ) {
		return context.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
	}

	/**
	 * Keeps a configuration the server sent.
	 */
	public static void store( Context context, String serviceId, CarrierInfo.CarrierCode cc, JSONObject config ) {
		// commit writes synchronously, so a fetch made right after this call already sees the new
		// entry.
		prefs( context ).edit().putString( key( serviceId, cc ), config.toString() ).commit();
	}

	/**
	 * The kept configuration, or null when there is none.
	 */
	public ActionQueue fetch() throws ServiceException {
		// Nothing stored for this service and network gives null, so callers must handle a missing
		// configuration as a normal case, not an error.
		String json = prefs( context ).getString( key( serviceId, carrierCode ), null );
		if ( json == null ) {
			return null;
		}
		try {
			return new ActionQueue( context, new JSONObject( json ) );
		} catch ( JSONException e ) {
			// Stored text that does not parse becomes a ServiceException here, while
			// getBundleVersion returns null for the same text.
			throw new ServiceException( true, -1, "Stored service unreadable: " + e.getMessage() );
		}
	}

	/**
	 * The address of the service's configuration on the billing server, or null without a server
	 * address or service.
	 */
	public static String buildUrl( Context context, String serviceId, CarrierInfo.CarrierCode cc ) {
		if ( TextUtils.isEmpty( serviceId ) ) {
			return null;
		}
		// mcc and mnc go as parameters beside the path "service/" plus the id, so each network
		// gets its own address for the same service.
		Map params = new HashMap();
		params.put( "mcc", cc.getMcc() );
		params.put( "mnc", cc.getMnc() );
		return BillingClient.buildUrl( context, "service/" + serviceId, params );
	}

	/**
	 * The "version" of the kept configuration, or null.
	 */
	public static String getBundleVersion( Context context, String serviceId, CarrierInfo.CarrierCode cc ) {
		String json = prefs( context ).getString( key( serviceId, cc ), null );
		if ( json == null ) {
			return null;
		}
		try {
			// optString with a null fallback gives null both when the key is absent and when the
			// stored text has no version.
			return new JSONObject( json ).optString( "version", null );
		} catch ( JSONException e ) {
			return null;
		}
	}
}
