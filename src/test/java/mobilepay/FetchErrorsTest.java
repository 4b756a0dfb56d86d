package mobilepay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import billing.standin.BillingServerStandIn;
import payment.lib.UiUtils;

/**
 * A failed service fetch, through MpActivity: each error code reaches the message MpActivity picks
 * for it (a toast), and the result is RESULT_OK with billing status 0.
 */
@RunWith(RobolectricTestRunner.class)
public class FetchErrorsTest {

	private BillingServerStandIn server;

	@Before
	public void startServer() throws Exception {
		server = BillingServerStandIn.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The service id is used as the assertion message, so a failure within the sequence shows
	 * which call failed.
	 */
	private void assertFetchFails( String serviceId, String secret, String message ) throws Exception {
		PaymentScreen screen = new PaymentScreen( serviceId, secret, "gold", 0 );
		screen.awaitResult();
		assertEquals( serviceId, message, ShadowToast.getTextOfLatestToast() );
		assertEquals( Activity.RESULT_OK, screen.resultCode() );
		assertEquals( 0, screen.billingStatus() );
		assertEquals( true, screen.activity.isFinishing() );
	}

	/**
	 * Expected texts are looked up by the SDK's own string keys, so the assertions follow its
	 * wording.
	 */
	private String text( String key ) {
		return UiUtils.getString( RuntimeEnvironment.getApplication(), key );
	}

	@Test
	public void unknownServiceShowsTheServersMessage() throws Exception {
		assertFetchFails( "no-such-service", "secret", "Unknown service no-such-service" );
	}

	@Test
	public void errorCodesReachTheirMessages() throws Exception {
		assertFetchFails( "unsupported-country", "country-secret", text( "fetching_fail_unsupported_country" ) );
		assertFetchFails( "unsupported-network", "network-secret", text( "fetching_fail_unsupported_network" ) );

		// Turns airplane mode on through the global setting; the next line but one turns it off
		// again so the later cases are not affected.
		Settings.Global.putInt( RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1 );
		assertFetchFails( "carrier-billing", "carrier-secret", text( "fetching_fail_airplane_mode_enabled" ) );
		Settings.Global.putInt( RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0 );

		// the server cannot be reached and no configuration was kept from an earlier fetch
		server.stop();
		System.setProperty( "mobilepay.server.url", server.getUrl() );
		assertFetchFails( "carrier-billing", "carrier-secret", text( "fetching_fail_generic" ) );

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService( ConnectivityManager.class );
		// The server is still unreachable here, so the no-data message showing up means the
		// missing network decides the message.
		shadowOf( cm ).setActiveNetworkInfo( null );
		assertFetchFails( "carrier-billing", "carrier-secret", text( "fetching_fail_no_data" ) );
	}
}
