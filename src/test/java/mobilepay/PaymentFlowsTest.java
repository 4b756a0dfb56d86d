/*
 * Drives MpActivity through PaymentScreen for whole payments and checks what the user sees and
 * which requests reached BillingServerStandIn. Each test gets a server started in startServer and
 * stopped in stopServer, and requested() searches the request log of that server. The carrier test
 * records the outgoing SMS through Robolectric's SmsManager shadow and feeds the reply back as an
 * SMS_RECEIVED broadcast built by deliverPdu. The other tests cover declining, choosing another
 * price from the list, and a non-consumable product already saved as bought.
 */
package mobilepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import billing.standin.BillingServerStandIn;
import mp.lib.model.ActionQueue;
import mp.lib.model.Payment;
import mp.lib.model.PriceOption;
import payment.lib.DatabaseManager;
import payment.lib.UiUtils;

/**
 * Payments through MpActivity against the billing-server stand-in, which answers every payment as
 * not paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentFlowsTest {

	private BillingServerStandIn server;

	@Before
	public void startServer() throws Exception {
		server = BillingServerStandIn.start();
	}

	@After
	public void stopServer() {
		// @After runs even when the test failed, so the server never outlives its test.
		server.stop();
	}

	/**
	 * True when any logged request contains the text as a substring, so a test can match a method
	 * and path ("GET /status") or a query fragment ("action=start"). Two calls joined with && may
	 * be matched by different requests.
	 */
	private boolean requested( String text ) {
		for ( String request : server.getRequests() ) {
			if ( request.contains( text ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the whole carrier-billing path: price dialog, terms, outgoing SMS, incoming reply, the
	 * confirm and status requests, and the failure message that ends it.
	 */
	@Test
	public void carrierBillingRunsItsActionsAndFailsUnpaid() throws Exception {
		final PaymentScreen screen = new PaymentScreen( "carrier-billing", "carrier-secret", "gold", 0 );
		// The first dialog is the one that holds view 8, and its text must carry the service's
		// price.
		screen.awaitDialogWith( 8 );
		assertTrue( screen.text(), screen.text().contains( "0.99 EUR" ) );
		screen.click( 4 );
		// the service has confirmation text: its terms come first
		screen.runUntil( "the terms", () -> screen.showing() != null && screen.showing().findViewById( 8 ) == null );
		// The terms dialog is recognised only as a showing dialog without view 8. Its WebView is
		// kept so the link can be checked at the end, after the dialog is gone.
		WebView terms = webView( screen.showing().getWindow().getDecorView() );
		screen.click( 4 );

		// Robolectric shadows SmsManager.getDefault(), so the message is recorded instead of sent
		// and its parameters can be read back.
		final ShadowSmsManager sms = shadowOf( SmsManager.getDefault() );
		// runUntil runs the main looper and hands started MpService intents to the service between
		// checks, so the work queued by the click gets to run.
		screen.runUntil( "the SMS to the short code", () -> sms.getLastSentTextMessageParams() != null );
		assertEquals( "13011", sms.getLastSentTextMessageParams().getDestinationAddress() );
		assertEquals( "GOLD", sms.getLastSentTextMessageParams().getText() );
		// By the time the SMS is recorded, the start action has already reached the server.
		assertTrue( requested( "action=start" ) );
		// Without this wait, the broadcast below could arrive before the billing thread is waiting
		// for a reply.
		screen.runUntil( "the wait for the reply", PaymentScreen::waitsForSms );

		// Built the way the platform delivers an SMS: an array of PDUs under "pdus" and a "format"
		// extra naming 3GPP. The sender matches the short code and the text begins with the
		// keyword.
		Intent reply = new Intent( Telephony.Sms.Intents.SMS_RECEIVED_ACTION )
				.putExtra( "pdus", new Object[] { deliverPdu( "13011", "GOLD code 4711" ) } )
				.putExtra( "format", "3gpp" );
		// Sent as an application broadcast, so any receiver registered for SMS_RECEIVED gets it.
		screen.app.sendBroadcast( reply );
		// Keeps running the looper until the activity has set a result intent.
		screen.awaitResult();

		// The received text goes to the server with the confirm action, and a status request must
		// also have been made.
		assertTrue( requested( "action=confirm" ) && requested( "content=GOLD code 4711" ) );
		assertTrue( requested( "GET /status" ) );
		// The activity returns RESULT_OK even though the payment was not paid. The outcome is
		// carried by the billing status extra, 3 here, together with the payment_failed text on
		// screen.
		assertEquals( Activity.RESULT_OK, screen.resultCode() );
		assertEquals( 3, screen.billingStatus() );
		assertTrue( screen.text(), screen.text().contains( UiUtils.getString( screen.app, "payment_failed" ) ) );
		// the terms link in the terms text opens them in a dialog, and the web view keeps its page
		assertTrue( shadowOf( terms ).getWebViewClient().shouldOverrideUrlLoading( terms, "fortumo:dialog/terms" ) );
	}

	/**
	 * Depth-first search for the first WebView under a view. Children are searched before the view
	 * itself is checked, and a view that is neither a group nor a WebView gives null.
	 */
	private static WebView webView( View view ) {
		for ( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ ) {
			WebView found = webView( ( (ViewGroup) view ).getChildAt( i ) );
			if ( found != null ) {
				return found;
			}
		}
		return view instanceof WebView ? (WebView) view : null;
	}

	/**
	 * Clicking view 5 on the price dialog must end the activity with RESULT_CANCELED and status 0
	 * before any POST /action request.
	 */
	@Test
	public void declineCancelsWithStatusZero() throws Exception {
		PaymentScreen screen = new PaymentScreen( "carrier-billing", "carrier-secret", "gold", 0 );
		screen.awaitDialogWith( 8 );
		screen.click( 5 );
		// These checks follow the click with no runUntil, so the result and the finish must
		// already have happened within the click.
		assertEquals( Activity.RESULT_CANCELED, screen.resultCode() );
		assertEquals( 0, screen.billingStatus() );
		assertTrue( screen.activity.isFinishing() );
		assertFalse( requested( "POST /action" ) );
	}

	/**
	 * With several prices, clicking view 7 opens a price list, and choosing an entry redraws the
	 * price dialog with that option's price and amount.
	 */
	@Test
	public void priceListChangesThePriceShown() throws Exception {
		PaymentScreen screen = new PaymentScreen( "virtual-credits", "credits-secret", "coins", 0 );
		screen.awaitDialogWith( 8 );
		assertTrue( screen.text(), screen.text().contains( "3.99 EUR" ) );
		assertEquals( "500 coins", ( (TextView) screen.showing().findViewById( 7 ) ).getText().toString() );
		screen.click( 7 );
		// Only the list is an AlertDialog, which tells it apart from the price dialog.
		screen.runUntil( "the price list", () -> screen.showing() instanceof AlertDialog );
		// Picks the third entry (index 2) through the shadow, as a tap on the list would.
		shadowOf( (AlertDialog) screen.showing() ).clickOnItem( 2 );
		screen.awaitDialogWith( 8 );
		// the platform prepares a managed dialog on every showDialog; Robolectric only when it
		// creates it
		screen.activity.onPrepareDialog( 2, screen.showing() );
		assertTrue( screen.text(), screen.text().contains( "7.99 EUR" ) );
		assertEquals( "1200 coins", ( (TextView) screen.showing().findViewById( 7 ) ).getText().toString() );
	}

	/**
	 * A non-consumable product already stored with status 2 must end the activity with a toast and
	 * RESULT_OK, without asking the server for the service.
	 */
	@Test
	public void nonConsumableAlreadyBought() throws Exception {
		// The same service id and the same product name, with type 1, are used by the screen
		// opened below.
		ActionQueue service = new ActionQueue( RuntimeEnvironment.getApplication(), new JSONObject().put( "service_id", "carrier-billing" ) );
		PriceOption price = new PriceOption();
		price.setAmount( "0.99" );
		price.setCurrency( "EUR" );
		Payment bought = new Payment.Builder( service ).setPrice( price ).setProduct( "sword", 1 ).build();
		// This status is the one the activity later reports as the billing status.
		bought.setStatus( 2 );
		bought.save( DatabaseManager.getInstance( RuntimeEnvironment.getApplication() ).openDatabase() );
		DatabaseManager.getInstance( RuntimeEnvironment.getApplication() ).closeDatabase();

		PaymentScreen screen = new PaymentScreen( "carrier-billing", "carrier-secret", "sword", 1 );
		// No dialog is expected, so the test waits only for the activity to finish.
		screen.runUntil( "the end", () -> screen.activity.isFinishing() );
		assertEquals( UiUtils.getString( screen.app, "nonconsumable_already_purchased" ), ShadowToast.getTextOfLatestToast() );
		assertEquals( Activity.RESULT_OK, screen.resultCode() );
		assertEquals( 2, screen.billingStatus() );
		// No path containing /service/ was requested, so the answer came from the stored payment.
		assertFalse( requested( "/service/" ) );
	}

	/**
	 * An SMS-DELIVER PDU from a number, its text in the GSM 7-bit alphabet (ASCII letters, digits,
	 * spaces).
	 */
	private static byte[] deliverPdu( String from, String text ) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write( 0x00 );
		pdu.write( 0x04 );
		// The address length counts digits, not bytes: "13011" writes 5 here and three address
		// bytes below.
		pdu.write( from.length() );
		pdu.write( 0x81 );
		// Digits are packed two per byte, low nibble first, and an odd count pads the last high
		// nibble with 0xF. "13011" gives 0x31, 0x10, 0xF1. from must hold decimal digits only.
		for ( int i = 0; i < from.length(); i += 2 ) {
			int high = i + 1 < from.length() ? from.charAt( i + 1 ) - '0' : 0x0F;
			pdu.write( high << 4 | ( from.charAt( i ) - '0' ) );
		}
		pdu.write( new byte[] { 0, 0, 0x62, 0x21, 0x61, 0x30, 0, 0, 0 }, 0, 9 );
		// The length is in septets, one per character, not in the bytes written below.
		pdu.write( text.length() );
		// Each character is ORed into buffer above the bits still pending, and whole bytes leave
		// from the bottom. For "GO" (0x47, 0x4F), 7 bits are pending after G, then 14; 0xC7 is
		// written and 0x27 stays as 6 pending bits.
		int bits = 0;
		int buffer = 0;
		for ( int i = 0; i < text.length(); i++ ) {
			buffer |= text.charAt( i ) << bits;
			for ( bits += 7; bits >= 8; bits -= 8 ) {
				pdu.write( buffer & 0xFF );
				buffer >>>= 8;
			}
		}
		// Fewer than eight bits remain here, so they fill one last byte whose upper bits are zero.
		if ( bits > 0 ) {
			pdu.write( buffer );
		}
		return pdu.toByteArray();
	}
}
