/*
 * Checks two things the payment classes rely on. First, an ActionQueue written to a Bundle and
 * passed through a Parcel comes back with its actions, prices and texts. Second, a Payment saved
 * in the database is read back by PaymentQueue and leaves it once it is saved with another status.
 * The queue is built from the carrier-billing entry of the data file BillingServerStandIn uses, so
 * the expected values follow that file.
 */
package mp.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import billing.standin.BillingServerStandIn;
import payment.lib.DatabaseManager;
import payment.lib.WaitingAction;

/**
 * What MpActivity and MpService rely on: the service survives a Bundle (through a Parcel, as across
 * a restart) with the state a payment gave it, and a payment saved to the store reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionQueueAndStoreTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads services.carrier-billing from the server's data file and adds service_id to the entry
	 * before the queue is built from it.
	 */
	private ActionQueue carrierBilling() throws Exception {
		String data = new String( Files.readAllBytes( Paths.get( BillingServerStandIn.DATA_FILE ) ), "UTF-8" );
		JSONObject service = new JSONObject( data ).getJSONObject( "services" ).getJSONObject( "carrier-billing" );
		return new ActionQueue( context, service.put( "service_id", "carrier-billing" ) );
	}

	@Test
	public void serviceSurvivesBundleRoundTrip() throws Exception {
		ActionQueue queue = carrierBilling();
		// The action polled here is not expected back: after the round trip two remain, send_sms
		// and then the waiting action.
		queue.pollAction();
		// Added to the action now at the head of the queue, and read back below as send_sms's
		// first parameter value.
		queue.getFirstAction().addParameter( new Action.ActionParameter( "mcc", "310", true, null ) );
		PriceOption extra = new PriceOption();
		extra.setId( "0" );
		extra.setAmount( "0.00" );
		extra.setCurrency( "EUR" );
		// Makes two prices, and the amount of the second must survive the Bundle.
		queue.addPrice( extra );

		Bundle bundle = queue.toBundle();
		Parcel parcel = Parcel.obtain();
		// Writing to a Parcel and reading it back forces every value through real serialisation,
		// as across a process restart, instead of the Bundle just keeping the same objects.
		bundle.writeToParcel( parcel, 0 );
		parcel.setDataPosition( 0 );
		Bundle restoredBundle = Bundle.CREATOR.createFromParcel( parcel );
		parcel.recycle();
		ActionQueue restored = new ActionQueue( context, restoredBundle );

		assertEquals( 2, restored.getSize() );
		assertEquals( 2, restored.getPriceCount() );
		assertEquals( "0.99 EUR", restored.getPrice( 0 ).getLabel() );
		assertEquals( "0.00", restored.getPrice( 1 ).getAmount() );
		assertEquals( "The price is charged to your phone bill.", restored.getConfirmationText() );
		assertEquals( "cancel", restored.getCancelAction().getName() );
		Action sms = restored.pollAction();
		assertEquals( "send_sms", sms.getName() );
		assertEquals( "310", sms.toJson().getJSONArray( "params" ).getJSONObject( 0 ).getString( "value" ) );
		// The cast checks that the second action comes back as a WaitingAction and not as a plain
		// Action.
		WaitingAction wait = (WaitingAction) restored.pollAction();
		assertEquals( "GOLD", wait.getKeyword() );
		assertEquals( "confirm", wait.getAction( 0 ).getName() );
		// null once the queue is empty.
		assertNull( restored.pollAction() );
	}

	@Test
	public void paymentSavedToStoreReadsBack() throws Exception {
		ActionQueue queue = carrierBilling();
		// Price index 0 picks the 0.99 EUR option that is read back below.
		Payment payment = new Payment.Builder( queue ).setPriceIndex( 0 ).setCarrier( "310260" ).setProduct( "gold", 1 ).build();
		// Takes the fields as a server answer gives them. With status 1 the payment is pending, so
		// the PaymentQueue below holds it.
		payment.update( new JSONObject().put( "status", 1 ).put( "message_id", "m7" ).put( "user_id", "u1" ) );
		SQLiteDatabase db = DatabaseManager.getInstance( context ).openDatabase();
		payment.save( db );
		DatabaseManager.getInstance( context ).closeDatabase();

		// Loads the pending payments from the database when built.
		PaymentQueue pending = new PaymentQueue( context );
		assertEquals( 1, pending.size() );
		Payment read = pending.getPayments()[0];
		assertEquals( payment.getPaymentId(), read.getPaymentId() );
		assertEquals( "carrier-billing", read.getServiceId() );
		assertEquals( "gold", read.getProductName() );
		assertEquals( "m7", read.getMessageId() );
		assertEquals( "u1", read.getUserId() );
		assertEquals( "0.99", read.getPriceAmount() );
		assertEquals( "EUR", read.getPriceCurrency() );
		// The timestamp must come back unchanged from the store, not be set anew on read.
		assertEquals( payment.getTimestamp(), read.getTimestamp() );

		// saving again updates the same row: a payment no longer pending leaves the queue
		read.setStatus( 3 );
		read.save( DatabaseManager.getInstance( context ).openDatabase() );
		DatabaseManager.getInstance( context ).closeDatabase();
		// Needed because the queue keeps what it loaded until refresh reads the database again.
		pending.refresh();
		assertEquals( 0, pending.size() );
	}
}
