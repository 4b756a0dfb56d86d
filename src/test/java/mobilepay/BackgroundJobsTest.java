package mobilepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import billing.standin.BillingServerStandIn;
import mp.lib.model.ActionQueue;
import mp.lib.model.Payment;
import mp.lib.model.PaymentQueue;
import mp.lib.model.PriceOption;
import payment.lib.DatabaseManager;

/**
 * The jobs that run after the payment screen: the status poll of pending payments and the
 * statistics, kept while offline and uploaded with the next session.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	/**
	 * The one application that every helper and test uses; the database, the package manager, the
	 * alarms and the connectivity shadows all come from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a carrier-billing payment for product "gold" at 0.99 EUR, then applies a status
	 * update of 1, the state these tests treat as still pending.
	 */
	private Payment pending( String messageId ) throws Exception {
		ActionQueue service = new ActionQueue( app, new JSONObject().put( "service_id", "carrier-billing" ) );
		PriceOption price = new PriceOption();
		price.setAmount( "0.99" );
		price.setCurrency( "EUR" );
		Payment payment = new Payment.Builder( service ).setPrice( price ).setProduct( "gold", 0 ).build();
		// The message id set here is what the assertions later look for in the recorded GET
		// /status request.
		payment.update( new JSONObject().put( "status", 1 ).put( "message_id", messageId ) );
		return payment;
	}

	@Test
	public void statusUpdateChecksPendingPaymentsAndTimesOutOldOnes() throws Exception {
		// the app declares a receiver for payment statuses, so they are broadcast
		ComponentName receiver = new ComponentName( app, "app.PaymentStatusReceiver" );
		shadowOf( app.getPackageManager() ).addReceiverIfNotPresent( receiver );
		shadowOf( app.getPackageManager() ).addIntentFilterForReceiver( receiver, new IntentFilter( Payment.ACTION_STATUS_CHANGED ) );
		SQLiteDatabase db = DatabaseManager.getInstance( app ).openDatabase();
		pending( "m-recent" ).save( db );
		Payment old = pending( "m-old" );
		old.save( db );
		// 37 * 3600 * 1000 = 133,200,000 ms, so the old payment was created 37 hours ago; only
		// m-recent is then expected in the status requests.
		long created = System.currentTimeMillis() - 37 * 3600 * 1000L;
		// Rewrites created_at directly in the messages table, keyed by getPaymentId, so that only
		// the old payment is aged.
		db.execSQL( "UPDATE messages SET created_at = ? WHERE id = ?", new Object[] { created, old.getPaymentId() } );
		DatabaseManager.getInstance( app ).closeDatabase();

		BillingServerStandIn server = BillingServerStandIn.start();
		try {
			Intent intent = new Intent( app, StatusUpdateService.class ).putExtra( "counter", 0 );
			// Calls onHandleIntent directly on the test thread, so every request has been recorded
			// when it returns; counter 0 is the first scheduled check.
			Robolectric.buildIntentService( StatusUpdateService.class, intent ).create().get().onHandleIntent( intent );
			List<String> requests = server.getRequests();
			// Exactly one request is made: the aged payment is not queried at all.
			assertEquals( requests.toString(), 1, requests.size() );
			assertTrue( requests.get( 0 ), requests.get( 0 ).startsWith( "GET /status" ) && requests.get( 0 ).contains( "m-recent" ) );
		} finally {
			server.stop();
		}

		// Both earlier payments have left the queue, the queried one and the aged one.
		assertEquals( 0, new PaymentQueue( app ).size() );
		// the last scheduled check times out a payment still pending (no server answers here)
		pending( "m-late" ).save( DatabaseManager.getInstance( app ).openDatabase() );
		DatabaseManager.getInstance( app ).closeDatabase();
		Intent last = new Intent( app, StatusUpdateService.class ).putExtra( "counter", 24 );
		Robolectric.buildIntentService( StatusUpdateService.class, last ).create().get().onHandleIntent( last );
		assertEquals( 0, new PaymentQueue( app ).size() );
		List<Intent> broadcasts = shadowOf( app ).getBroadcastIntents();
		// One broadcast for each of the three payments saved here, and all report the same billing
		// status whether the server answered or the check timed out.
		assertEquals( 3, broadcasts.size() );
		for ( Intent broadcast : broadcasts ) {
			assertEquals( Payment.ACTION_STATUS_CHANGED, broadcast.getAction() );
			assertEquals( 3, broadcast.getIntExtra( MpActivity.RESULT_BILLINGSTATUS, -1 ) );
		}
	}

	@Test
	public void closingScreenSendsResultAndSchedulesCheckOfPendingPayment() throws Exception {
		pending( "m-open" ).save( DatabaseManager.getInstance( app ).openDatabase() );
		DatabaseManager.getInstance( app ).closeDatabase();
		BillingServerStandIn server = BillingServerStandIn.start();
		try {
			PaymentScreen screen = new PaymentScreen( "carrier-billing", "carrier-secret", "gold", 0 );
			// Waits for a dialog that holds a view with id 8, then clicks view 5; the upload
			// checked below reports billing_status=0 for this close.
			screen.awaitDialogWith( 8 );
			screen.click( 5 );
			// Runs the activity through the rest of its lifecycle so the SDK's close-down code
			// runs.
			screen.controller.pause().stop().destroy();
			// 5 s after the screen closes the SDK ends its statistics session and uploads it
			screen.runUntil( "the statistics upload", () -> !server.getSessions().isEmpty() );
			String requests = server.getRequests().toString();
			assertTrue( requests, requests.contains( "POST /events" ) && requests.contains( "billing_status=0" ) );
		} finally {
			server.stop();
		}
		AlarmManager alarms = app.getSystemService( AlarmManager.class );
		// Only the target component of the saved PendingIntent is checked, not the alarm's time.
		Intent check = shadowOf( shadowOf( alarms ).getNextScheduledAlarm().operation ).getSavedIntent();
		assertEquals( StatusUpdateService.class.getName(), check.getComponent().getClassName() );
	}

	@Test
	public void statisticsSessionSavedOfflineIsUploadedWithTheNextOne() throws Exception {
		ConnectivityManager cm = app.getSystemService( ConnectivityManager.class );
		// Kept so the network can be restored after the offline phase.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network makes endSession save the session to the cache file instead of
		// uploading it.
		shadowOf( cm ).setActiveNetworkInfo( null );
		// The number of entries loadStatistics reads from this file counts the sessions still
		// waiting to upload.
		File saved = new File( app.getCacheDir(), Statistics.getSessionFileName() );

		// three-byte characters, so some of them cross the 64-byte chunks the saved file is read in
		String event = "first session " + "€".repeat( 70 );
		Statistics.startSession( app );
		Statistics.logEvent( event );
		Statistics.endSession( app );
		waitUntil( () -> saved.exists() && Statistics.loadStatistics( saved ).length() == 1 );

		shadowOf( cm ).setActiveNetworkInfo( network );
		// a statistics server that turns the upload down: the session is kept with the earlier one
		HttpServer busy = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		// Reads the whole body, then answers 503 with no response body (length -1).
		busy.createContext( "/", exchange -> { exchange.getRequestBody().readAllBytes(); exchange.sendResponseHeaders( 503, -1 ); exchange.close(); } );
		busy.start();
		System.setProperty( "mobilepay.stats.url", "http://127.0.0.1:" + busy.getAddress().getPort() + "/" );
		try {
			Statistics.startSession( app );
			Statistics.endSession( app );
			// The refused session is added to the saved one, giving two entries.
			waitUntil( () -> Statistics.loadStatistics( saved ).length() == 2 );
		} finally {
			// A delay of 0 stops the server at once.
			busy.stop( 0 );
		}

		BillingServerStandIn server = BillingServerStandIn.start();
		try {
			Statistics.startSession( app );
			Statistics.endSession( app );
			waitUntil( () -> !saved.exists() );
			List<JSONObject> sessions = server.getSessions();
			assertEquals( 3, sessions.size() );
			// The oldest session comes first; its long event came back intact, so the chunked read
			// decoded the split characters correctly.
			assertEquals( event, sessions.get( 0 ).getJSONArray( "l" ).getJSONObject( 0 ).getString( "e" ) );
		} finally {
			server.stop();
		}
	}

	/**
	 * Polls every 50 ms for up to 60 s, then asserts the condition once more, so a timeout fails
	 * the test instead of passing silently.
	 */
	private static void waitUntil( BooleanSupplier condition ) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while ( System.currentTimeMillis() < end && !condition.getAsBoolean() ) {
			Thread.sleep( 50 );
		}
		assertTrue( condition.getAsBoolean() );
	}
}
