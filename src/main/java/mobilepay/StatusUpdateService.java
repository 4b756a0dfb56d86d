package mobilepay;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Time;

import payment.lib.DatabaseManager;
import payment.lib.Logger;
import payment.lib.PaymentProcessor;
import mp.lib.model.Payment;
import mp.lib.model.PaymentQueue;

/**
 * Polls queued payments on an alarm schedule. Each run makes one check and schedules the next,
 * carrying its index into RETRY_DELAYS as the "counter" extra.
 */
public class StatusUpdateService extends IntentService {
	/**
	 * The first 13 delays add up to 60 minutes (6×1 + 3×3 + 3×10 + 15). The 12 three-hour steps
	 * then add 36 hours. Once counter reaches the last index, payments that are still pending are
	 * timed out.
	 */
	private static final long RETRY_DELAYS[] = { //
			1 * 60 * 1000L, // Check after 1 minute
			1 * 60 * 1000L, // Check after 1 minute
			1 * 60 * 1000L, // Check after 1 minute
			1 * 60 * 1000L, // Check after 1 minute
			1 * 60 * 1000L, // Check after 1 minute
			1 * 60 * 1000L, // Check after 1 minute
			3 * 60 * 1000L, // Check after 3 minutes
			3 * 60 * 1000L, // Check after 3 minutes
			3 * 60 * 1000L, // Check after 3 minutes
			10 * 60 * 1000L, // Check after 10 minutes
			10 * 60 * 1000L, // Check after 10 minutes
			10 * 60 * 1000L, // Check after 10 minutes
			15 * 60 * 1000L, // Check after 15 minutes
			3 * 60 * 60 * 1000L, // and then check every 3 hours
			3 * 60 * 60 * 1000L, // and then check every 3 hours
			3 * 60 * 60 * 1000L, // and then check every 3 hours
			3 * 60 * 60 * 1000L, // and then check every 3 hours
			3 * 60 * 60 * 1000L, // and then check every 3 hours
			3 * 60 * 60 * 1000L, // and then check every 3 hours
			3 * 60 * 60 * 1000L, // and then check every 3 hours
			3 * 60 * 60 * 1000L, // and then check every 3 hours
			3 * 60 * 60 * 1000L, // and then check every 3 hours
			3 * 60 * 60 * 1000L, // and then check every 3 hours
			3 * 60 * 60 * 1000L, // and then check every 3 hours
			3 * 60 * 60 * 1000L // and then check every 3 hours
	};

	public StatusUpdateService() {
		super("mp.StatusUpdateService");
	}

	public static void start(Context context) {
		// Counter 0 means the first check runs one minute from now.
		scheduleNextCheck(context, 0);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Logger.logger.debug("StatusUpdateService : onHandleIntent");

		if (!MpUtils.isPaymentBroadcastEnabled(this)) {
			Logger.warn("Broadcast is disabled, there is no sense, to countinue.");
			return; // broadcast is disabled
		}

		// If the extra is missing the counter is MAX_VALUE. Adding 1 overflows it to a negative
		// value, which scheduleNextCheck rejects, so no further check is scheduled.
		int counter = intent.getIntExtra("counter", Integer.MAX_VALUE);
		Logger.logger.debug("counter = " + counter);

		PaymentQueue queue = //
				new PaymentQueue(this);
		Logger.logger.debug("Pending Queue size: " + queue.size());

		if (queue.size() <= 0) {
			return; // Empty queue. Do not start anything.
		}

		SQLiteDatabase db = //
				DatabaseManager. //
						getInstance(getApplicationContext()). //
						openDatabase();

		Payment[] payments = queue.getPayments();
		long now = System.currentTimeMillis();

		for (Payment payment : payments) {
			if (payment.getStatus() == 1) {

				// pending for more than 36 hours
				if (now - (payment.getTimestamp() + 129600000L) > 0L) {
					payment.setStatus(3); // Set as timed out
				} else {
					try {
						Logger.info("Checking payment status for message: " + payment.getMessageId());

						PaymentProcessor processor = //
						new PaymentProcessor(//
								this, //
								db);

						processor.setBackgroundMode(true);
						processor.processPayment( //
								payment, //
								null, //
								true, //
								1, //
								false);
					} catch (Exception e) {
						// The failure is logged and the loop goes on to the next payment.
						Logger.logger.error("Error while polling payments status.", e);
					}
				}

				// Read the status again, because processPayment may have changed it.
				boolean success = payment.getStatus() == 2;
				boolean failure = payment.getStatus() == 3;

				if (success || failure) {
					// broadcasting
					Logger.logger.debug("StatusUpdateService broadcasting...");
					// Only final states are saved and broadcast here.
					payment.save(db);
					payment.broadcast(this);
				}

				// still pending after the last scheduled check
				if (payment.getStatus() == 1 && //
						counter == RETRY_DELAYS.length - 1) {
					payment.setStatus(3); // Set as timed out
					payment.save(db);
					payment.broadcast(this);
				}

			} else {
				Logger.info(
						"Payment " + //
								payment.getPaymentId() + " is already in final state." //
				);
			}
		}

		// Closes the database opened above, after every payment has been handled.
		DatabaseManager.getInstance(getApplicationContext()).closeDatabase();

		// Reload so the payments saved above are reflected. The next check is scheduled only while
		// the queue is not empty.
		queue.refresh();

		if (queue.size() > 0) {
			scheduleNextCheck(this, counter + 1);
		}
	}

	private static void scheduleNextCheck(Context context, int counter) {

		// Any counter outside the table, including an overflowed one, stops the schedule.
		if (!((counter >= 0) && (counter < RETRY_DELAYS.length))) {
			return;
		}

		long nextCheckTime = //
				System.currentTimeMillis() + //
						RETRY_DELAYS[counter];

		Logger.info("StatusUpdateService : billing status check scheduled to " + new Time(nextCheckTime));

		Intent nextIntent = new Intent();
		nextIntent.setClass(context, StatusUpdateService.class);
		nextIntent.putExtra("counter", counter);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. A new schedule
		// replaces the pending alarm and updates its counter.
		PendingIntent pendingIntent = //
		PendingIntent.getService(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = //
		(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device to run the check.
		am.set(AlarmManager.RTC_WAKEUP, nextCheckTime, pendingIntent);
	}
}
