/*
 * Wraps one run of MpActivity for the flow tests. The constructor binds MpService and builds the
 * activity with the payment extras. runUntil drives the main looper and forwards started-service
 * intents to that same MpService instance until a condition holds. The other methods read the
 * dialog on screen and the result the activity set. All waiting goes through runUntil, so the
 * tests never block the main looper themselves.
 */
package mobilepay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Test helper: MpActivity started for a payment as a calling app starts it, with Robolectric
 * playing the platform's part (binding and starting MpService, running the main thread).
 */
public final class PaymentScreen {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance answers both the binding and the start commands, so the activity's bound calls
	 * and the started work share its state.
	 */
	final MpService service = Robolectric.setupService( MpService.class );
	final ActivityController<MpActivity> controller;
	final MpActivity activity;

	PaymentScreen( String serviceId, String secret, String product, int productType ) {
		// Must come before the activity is built, so that its bindService for MpService connects
		// to this instance's binder.
		shadowOf( app ).setComponentNameAndServiceForBindService( new ComponentName( app, MpService.class ), service.onBind( null ) );
		Intent intent = new Intent( app, MpActivity.class )
				.putExtra( MpActivity.EXTRA_SERVICE_ID, serviceId )
				.putExtra( MpActivity.EXTRA_IN_APP_SECRET, secret )
				.putExtra( MpActivity.EXTRA_PRODUCT_NAME, product )
				.putExtra( MpActivity.EXTRA_PRODUCT_TYPE, productType );
		// setup() runs create, start and resume, so the activity is live when the constructor
		// returns.
		controller = Robolectric.buildActivity( MpActivity.class, intent ).setup();
		activity = controller.get();
	}

	/**
	 * Runs the main thread (and lets the SDK's threads and the server work) until the condition
	 * holds; fails after 60 s.
	 */
	void runUntil( String what, BooleanSupplier condition ) throws InterruptedException {
		// The deadline uses wall-clock time, because the background threads and the server run in
		// real time while the looper is idled in 100 ms steps.
		long end = System.currentTimeMillis() + 60000;
		while ( System.currentTimeMillis() < end ) {
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
			// Robolectric records startService calls instead of running them. Each one aimed at
			// MpService goes to the shared service with start id 1, and the others are taken off
			// the queue and dropped.
			for ( Intent started; ( started = shadowOf( app ).getNextStartedService() ) != null; ) {
				if ( MpService.class.getName().equals( started.getComponent().getClassName() ) ) {
					service.onStartCommand( started, 0, 1 );
				}
			}
			if ( condition.getAsBoolean() ) {
				return;
			}
			// Gives the other threads time to run between polls.
			Thread.sleep( 20 );
		}
		fail( "timed out waiting for " + what );
	}

	/**
	 * Waits for a dialog that shows a view with this id, and returns it.
	 */
	Dialog awaitDialogWith( final int viewId ) throws InterruptedException {
		runUntil( "a dialog with view " + viewId, () -> showing() != null && showing().findViewById( viewId ) != null );
		return showing();
	}

	/**
	 * True once the carrier-billing thread waits for an incoming SMS: a carrier's reply comes only
	 * after that.
	 */
	public static boolean waitsForSms() {
		// Looks at each waiting thread's innermost frame outside java.* packages. A thread parked
		// in Object.wait or on a lock counts when that first frame belongs to DirectBillingThread.
		return Thread.getAllStackTraces().entrySet().stream().anyMatch( e -> e.getKey().getState() == Thread.State.WAITING
				&& Arrays.stream( e.getValue() ).filter( f -> !f.getClassName().startsWith( "java." ) ).findFirst()
						.map( f -> f.getClassName().equals( "mp.lib.model.DirectBillingThread" ) ).orElse( false ) );
	}

	Dialog showing() {
		// The latest dialog may already be dismissed, and a hidden one counts as nothing on
		// screen.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	void click( int viewId ) {
		// Throws NullPointerException when no dialog shows or it lacks the view.
		showing().findViewById( viewId ).performClick();
	}

	void awaitResult() throws InterruptedException {
		runUntil( "the result", () -> shadowOf( activity ).getResultIntent() != null );
	}

	int resultCode() {
		return shadowOf( activity ).getResultCode();
	}

	int billingStatus() {
		// Gives -1 when the result intent lacks the extra. It throws when no result was set yet,
		// so call it after awaitResult or after a finish that has already happened.
		return shadowOf( activity ).getResultIntent().getIntExtra( MpActivity.RESULT_BILLINGSTATUS, -1 );
	}

	/**
	 * All the text the dialog on screen shows.
	 */
	String text() {
		StringBuilder text = new StringBuilder();
		collect( showing().getWindow().getDecorView(), text );
		return text.toString();
	}

	private static void collect( View view, StringBuilder text ) {
		// Only visible TextViews count, each on its own line. Buttons and EditTexts are TextViews
		// too, so their text is included.
		if ( view instanceof TextView && view.getVisibility() == View.VISIBLE ) {
			text.append( ( (TextView) view ).getText() ).append( '\n' );
		}
		for ( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup) view ).getChildCount(); i++ ) {
			collect( ( (ViewGroup) view ).getChildAt( i ), text );
		}
	}
}
