/*
 * Checks that a card payment whose request finds no server shows the connection-error toast and
 * leaves the activity running. The server runs only until the card form is on screen and is
 * stopped before the form is submitted.
 */
package mobilepay;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import billing.standin.BillingServerStandIn;
import payment.lib.UiUtils;

/**
 * A request of the card screens that cannot reach the billing server: MpService's failure path
 * brings its error code to the message MpActivity picks for it, and the form stays for a retry.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestErrorsTest {

	@Test
	public void unreachableServerShowsTheConnectionError() throws Exception {
		BillingServerStandIn server = BillingServerStandIn.start();
		PaymentScreen screen = new PaymentScreen( "card", "card-secret", "ticket", 0 );
		try {
			Dialog form = screen.awaitDialogWith( 1002 );
			server.stop();
			// Set only after the stop, so the address has nothing listening. The finally block
			// clears it so later tests in the same JVM do not see it.
			System.setProperty( "mobilepay.server.url", server.getUrl() );
			( (TextView) form.findViewById( 1001 ) ).setText( "Ann Smith" );
			( (TextView) form.findViewById( 1002 ) ).setText( "4111111111111111" );
			( (TextView) form.findViewById( 1003 ) ).setText( "12/39" );
			( (TextView) form.findViewById( 1004 ) ).setText( "123" );
			// All four card fields are filled, so the form's own checks are not what stops the
			// request.
			form.findViewById( 4 ).performClick();

			final String expected = UiUtils.getString( screen.app, "cc_connection_error" );
			screen.runUntil( "the connection error", () -> expected.equals( ShadowToast.getTextOfLatestToast() ) );
			assertEquals( false, screen.activity.isFinishing() );
		} finally {
			System.clearProperty( "mobilepay.server.url" );
			// Ends the activity and the service even when an assertion failed, so neither outlives
			// the test.
			screen.activity.finish();
			screen.service.onDestroy();
		}
	}
}
