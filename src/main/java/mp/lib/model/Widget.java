/*
 * Builds and drives the web payment dialog. createDialog makes a WebView and keeps the page URL as
 * the view's tag without loading it. prepareDialog then attaches the cancel and URL handlers and
 * only after that loads the page, so the result URL is always intercepted. finish parses the
 * status, saves the payment and passes it to the activity. The two dialog methods must be called
 * in that order on the same dialog.
 */
package mp.lib.model;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import mobilepay.MpActivity;
import payment.lib.DatabaseManager;

/**
 * The web payment fallback: the billing server's payment page ("widget") in a dialog. The page
 * ends by opening "mobilepay:result?status=N", which ends the payment with that status. Without a
 * server address no page is loaded, and the user can only cancel.
 */
public class Widget {

	/**
	 * When set, services are paid through the web page without asking the server for their
	 * configuration.
	 */
	public static boolean enabled = false;

	/**
	 * View id that createDialog gives the WebView so prepareDialog can find it again; both methods
	 * depend on it.
	 */
	private static final int PAGE_ID = 13;

	private Widget() {
	}

	/**
	 * A service (type 3) that is paid through the web page.
	 */
	public static ActionQueue createActionQueue( String serviceId, String appSecret ) {
		try {
			// The queue gets no context and a configuration holding only the service id and type
			// 3.
			return new ActionQueue( null, new JSONObject().put( "service_id", serviceId ).put( "service_type", 3 ) );
		} catch ( JSONException e ) {
			// put throws only for a null key or a non-finite number, which these literals cannot
			// be; the checked exception is rethrown unchecked.
			throw new IllegalStateException( e );
		}
	}

	public static ActionQueue createService( String serviceId, String appSecret ) {
		return createActionQueue( serviceId, appSecret );
	}

	/**
	 * Only builds the dialog; the URL is kept as the WebView's tag so that prepareDialog can load
	 * it after its client is in place.
	 */
	public static Dialog createDialog( MpActivity activity, Payment payment, String amount, String currency,
			String displayString, double multiplier, int errorCode ) {
		Dialog dialog = new Dialog( activity );
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		WebView page = new WebView( activity );
		page.setId( PAGE_ID );
		page.getSettings().setJavaScriptEnabled( true );
		dialog.setContentView( page );
		Map params = new HashMap();
		params.put( "service_id", MpActivity.getServiceId( activity ) );
		params.put( "amount", amount );
		params.put( "currency", currency );
		params.put( "display", displayString );
		// Numbers are sent as decimal text, for example a multiplier of 1.5 becomes "1.5" and an
		// error code of -1 becomes "-1".
		params.put( "multiplier", String.valueOf( multiplier ) );
		params.put( "error", String.valueOf( errorCode ) );
		page.setTag( BillingClient.buildUrl( activity, "widget", params ) );
		return dialog;
	}

	/**
	 * Loads the page for the payment; its result or a cancel ends the activity's payment.
	 */
	public static void prepareDialog( Dialog dialog, final Payment payment, final MpActivity activity, ActionQueue queue ) {
		// Dismissing the dialog (back key or outside touch) cancels the activity's payment instead
		// of finishing it with a status.
		dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface d ) {
				activity.cancel();
			}
		} );
		WebView page = (WebView) dialog.findViewById( PAGE_ID );
		page.setWebViewClient( new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url ) {
				// Any other URL stays in the WebView as normal navigation.
				if ( !url.startsWith( "mobilepay:result" ) ) {
					return false;
				}
				finish( Uri.parse( url.replace( "mobilepay:result", "mobilepay://result" ) ), payment, activity );
				return true;
			}
		} );
		// A null tag means buildUrl gave no address, so the blank page stays and only cancel is
		// possible.
		if ( page.getTag() != null ) {
			page.loadUrl( (String) page.getTag() );
		}
	}

	/**
	 * Applies the page's result to the payment, saves it and hands it to the activity.
	 */
	static void finish( Uri result, Payment payment, MpActivity activity ) {
		String status = result.getQueryParameter( "status" );
		// A missing status counts as 0, and a non-numeric one throws NumberFormatException;
		// "status=2" sets status 2.
		payment.setStatus( status != null ? Integer.parseInt( status ) : 0 );
		DatabaseManager manager = DatabaseManager.getInstance( activity );
		try {
			// The close runs in finally so the shared connection count stays balanced even when
			// save throws.
			payment.save( manager.openDatabase() );
		} finally {
			manager.closeDatabase();
		}
		// The activity gets the payment only after it is stored.
		activity.onPaymentProcessed( payment );
	}
}
