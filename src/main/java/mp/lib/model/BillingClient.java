/*
 * Builds billing server addresses and makes blocking HTTP calls to them. get puts the parameters
 * into the query string, while post sends the same encoded query as a form body; both go through
 * request, which parses the body as JSON whatever the HTTP status. checkStatus builds its own
 * parameters and writes the answer into a Payment.
 */
package mp.lib.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import payment.lib.ServiceException;

/**
 * The requests to the billing server. Its base address is a setting: the system property or the
 * application meta-data "mobilepay.server.url". Requests carry form parameters; answers are JSON
 * objects, and an answer with an "error_code" becomes a ServiceException.
 */
public final class BillingClient {

	public static final String SERVER_URL_SETTING = "mobilepay.server.url";

	private BillingClient() {
	}

	/**
	 * The server's base address ending in "/", or null when none is set.
	 */
	public static String getServerUrl( Context context ) {
		return getBaseUrl( context, SERVER_URL_SETTING );
	}

	/**
	 * A base address setting (system property or application meta-data) ending in "/", or null
	 * when none is set.
	 */
	public static String getBaseUrl( Context context, String setting ) {
		// The system property takes precedence; the manifest meta-data is read only when no
		// property is set.
		String url = System.getProperty( setting );
		if ( url == null && context != null ) {
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
				Bundle metaData = ai.metaData;
				url = metaData != null ? metaData.getString( setting ) : null;
			} catch ( PackageManager.NameNotFoundException e ) {
				url = null;
			}
		}
		// An empty setting counts as unset.
		if ( url == null || url.length() == 0 ) {
			return null;
		}
		// Example: a setting ending in "api" becomes "api/", so adding the path "status" gives
		// ".../api/status".
		return url.endsWith( "/" ) ? url : url + "/";
	}

	public static String buildUrl( Context context, String path, Map params ) {
		String base = getServerUrl( context );
		if ( base == null ) {
			return null;
		}
		// The path is appended as given; Uri.Builder percent-encodes the query keys and values.
		Uri.Builder builder = Uri.parse( base + path ).buildUpon();
		if ( params != null ) {
			for ( Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry) it.next();
				// Null values are dropped rather than sent as the text "null".
				if ( entry.getValue() != null ) {
					builder.appendQueryParameter( String.valueOf( entry.getKey() ), String.valueOf( entry.getValue() ) );
				}
			}
		}
		return builder.build().toString();
	}

	public static JSONObject get( Context context, String path, Map params ) throws IOException {
		return request( context, path, params, false );
	}

	public static JSONObject post( Context context, String path, Map params ) throws IOException {
		return request( context, path, params, true );
	}

	/**
	 * Asks the server for the payment's status and applies the answer to the payment.
	 */
	public static void checkStatus( Context context, Payment payment ) throws IOException {
		java.util.HashMap params = new java.util.HashMap();
		params.put( "service_id", payment.getServiceId() );
		params.put( "message_id", payment.getMessageId() );
		payment.update( get( context, "status", params ) );
	}

	private static JSONObject request( Context context, String path, Map params, boolean post ) throws IOException {
		// For a POST the URL carries no query; the parameters go into the body instead.
		String url = buildUrl( context, path, post ? null : params );
		if ( url == null ) {
			// Thrown before any connection is opened.
			throw new ServiceException( true, -2, "No billing server address set." );
		}
		HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
		// Timeouts are in milliseconds: 15 seconds to connect and 30 seconds for each read.
		connection.setConnectTimeout( 15000 );
		connection.setReadTimeout( 30000 );
		try {
			if ( post ) {
				connection.setDoOutput( true );
				connection.setRequestMethod( "POST" );
				connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
				// buildUrl is reused here only to get the encoded query, so the body is encoded
				// the same way a GET query would be.
				String query = Uri.parse( buildUrl( context, path, params ) ).getEncodedQuery();
				OutputStream out = connection.getOutputStream();
				out.write( ( query == null ? "" : query ).getBytes( "UTF-8" ) );
				out.close();
			}
			int code = connection.getResponseCode();
			// Error statuses are read from the error stream, so a JSON error body still yields its
			// error_code; a null error stream gives an empty body.
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String body = in == null ? "" : read( in );
			JSONObject answer;
			try {
				answer = new JSONObject( body );
			} catch ( JSONException e ) {
				// An empty or non-JSON body becomes code -3, with the body kept as the details.
				throw new ServiceException( -3, "Unreadable answer from the billing server (HTTP " + code + ")", body );
			}
			// Any answer with error_code fails, even with HTTP 200.
			if ( answer.has( "error_code" ) ) {
				throw new ServiceException( answer.optInt( "error_code" ), answer.optString( "message", null ), answer.optString( "details", null ) );
			}
			return answer;
		} finally {
			// Disconnecting in finally releases the connection on every path, including a thrown
			// ServiceException.
			connection.disconnect();
		}
	}

	private static String read( InputStream in ) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop ends when read returns -1 at end of stream; read with a non-empty buffer blocks
		// until at least one byte arrives, so it never returns 0 early.
		for ( int n; ( n = in.read( buffer ) ) > 0; ) {
			out.write( buffer, 0, n );
		}
		in.close();
		// All bytes are decoded together, so a multi-byte UTF-8 character split across two reads
		// still decodes correctly.
		return out.toString( "UTF-8" );
	}
}
