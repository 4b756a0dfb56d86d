/*
 * Holds the state shared between the activity, processor threads and the main thread.
 * onStartCommand must deliver the configuration before startPayment can do anything; each start
 * builds a fresh queue and processor and registers this service as the listener. Worker threads
 * report through the ProcessorListener methods, which post runnables to the main-thread handler. A
 * processor that needs user input blocks in requestInput on inputLock until sendParams supplies
 * values or setListener(null) releases it.
 */
package mobilepay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Map;

import payment.lib.DatabaseManager;
import payment.lib.DialogBase;
import payment.lib.Logger;
import payment.lib.PaymentDialog;
import payment.lib.PaymentException;
import payment.lib.PaymentProcessor;
import payment.lib.ServiceException;
import mp.lib.model.Action;
import mp.lib.model.ActionQueue;
import mp.lib.model.CardRequest;
import mp.lib.model.CreditCardProcessor;
import mp.lib.model.DirectBillingProcessor;
import mp.lib.model.Payment;
import mp.lib.model.PaymentEvents;
import mp.lib.model.ProcessorListener;

/**
 * Runs the payments of MpActivity: it holds the service configuration the activity fetched, runs a
 * payment's actions on a processor (card requests on a CreditCardProcessor, anything else on a
 * DirectBillingProcessor) and hands every outcome to its listener on the main thread.
 */
public class MpService extends Service implements ProcessorListener {

	private final IBinder binder = new ServiceBinder();
	/**
	 * Guards inputValues and inputDone; requestInput waits on it, while sendParams and
	 * setListener(null) wake it.
	 */
	private final Object inputLock = new Object();
	/**
	 * Created in onCreate on the main looper, so every runnable posted for the listener runs on
	 * the UI thread.
	 */
	private Handler handler;
	private SQLiteDatabase database;
	private PaymentEvents.PaymentListener listener;
	/**
	 * Set only by onStartCommand; while it is null, startPayment logs and returns.
	 */
	private Bundle serviceBundle;
	private Map displayParams;
	private mp.lib.model.PaymentProcessor processor;
	private Payment payment;
	private ActionQueue queue;
	/**
	 * Id of the latest card request sent through executeRequest; the static accessors read and
	 * change it too.
	 */
	private int requestCounter = 0;
	private Map inputValues;
	private boolean inputDone;

	/**
	 * The binder MpActivity gets from bindService.
	 */
	public class ServiceBinder extends Binder {
		public MpService getService() {
			return MpService.this;
		}
	}

	/**
	 * These static accessors give the service's private state to code that holds only an MpService
	 * reference.
	 */
	public static PaymentEvents.PaymentListener getListener(MpService service) {
		return service.listener;
	}

	public static Object getInputLock(MpService service) {
		return service.inputLock;
	}

	public static Context getContext(MpService service) {
		return service;
	}

	public static SQLiteDatabase getDatabase(MpService service) {
		return service.database;
	}

	public static Handler getHandler(MpService service) {
		return service.handler;
	}

	public static int getRequestCounter(MpService service) {
		return service.requestCounter;
	}

	public static void setRequestCounter(MpService service, int counter) {
		service.requestCounter = counter;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		// Opened once for the service's lifetime and released in onDestroy.
		database = DatabaseManager.getInstance(this).openDatabase();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * MpActivity starts the service with the fetched configuration; each payment runs on a copy of
	 * it, so the actions one payment takes out of its queue are there again for the next.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start without the extra keeps the configuration already held, so it is never cleared
		// by a later start.
		if (intent != null && intent.getBundleExtra("com.fortumo.android.extra.SERVICE") != null) {
			serviceBundle = intent.getBundleExtra("com.fortumo.android.extra.SERVICE");
		}
		// NOT_STICKY: a service killed by the system is not recreated with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The processor is unregistered first so it stops reporting into a dying service; clearing
		// the listener also lets a thread blocked in requestInput return.
		if (processor != null) {
			processor.unregister();
		}
		setListener(null);
		DatabaseManager.getInstance(this).closeDatabase();
		super.onDestroy();
	}

	public PaymentEvents.PaymentListener getListener() {
		return listener;
	}

	/**
	 * With no listener left, a processor thread waiting for the user's input is let go.
	 */
	public void setListener(PaymentEvents.PaymentListener listener) {
		this.listener = listener;
		if (listener == null) {
			// The wait loop in requestInput checks listener again after waking, which is how it
			// ends with null.
			synchronized (inputLock) {
				inputLock.notifyAll();
			}
		}
	}

	public void setActivity(MpActivity activity) {
		setListener(activity);
	}

	/**
	 * The values shown with the payment (such as the caller's display string); they are handed to
	 * the processor as parameters of the payment.
	 */
	public void setDisplayParams(Map params) {
		this.displayParams = params;
	}

	/**
	 * The user has accepted the payment: it is run.
	 */
	public void notifyAccepted(Payment payment) {
		startPayment(payment);
	}

	/**
	 * Runs the payment's actions on a processor. A payment that is already being processed is not
	 * started again.
	 */
	public synchronized void startPayment(Payment payment) {
		if (serviceBundle == null) {
			Logger.logger.error("startPayment() - no service to run the payment with");
			return;
		}
		// Compared by identity, not equals: only the very same payment with a live processor is
		// treated as already running.
		if (payment == this.payment && processor != null) {
			Logger.logger.info("Payment is already being processed.");
			return;
		}
		// The previous processor is unregistered before it is replaced, so two processors never
		// report at once.
		if (processor != null) {
			processor.unregister();
		}
		queue = new ActionQueue(this, serviceBundle);
		// Only the first action decides: a queue starting with a card request goes to the card
		// processor whatever follows; an empty queue gives null and the direct billing processor.
		processor = queue.getFirstAction() instanceof CardRequest ? new CreditCardProcessor() : new DirectBillingProcessor();
		// Every field is set before register and startProcessing, so the processor never starts
		// without its context, queue or listener.
		processor.context = this;
		processor.queue = queue;
		processor.listener = this;
		processor.storageName = "mobilepay.PAYMENTS";
		this.payment = payment;
		processor.register();
		processor.startProcessing(payment, displayParams);
	}

	public void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK is required when starting an activity from a Service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Sends a card request of the screen; the latest request's id is the one whose answer resets
	 * the counter.
	 */
	public void executeRequest(CardRequest request, Payment payment, int requestId) {
		// Set before the thread starts, so a later request replaces the id while an earlier check
		// may still be running.
		requestCounter = requestId;
		new PaymentCheckThread(this, payment, request, requestId).start();
	}

	/**
	 * Runs an action of the screen against the current payment, then hands the payment on as
	 * processed.
	 */
	public void executeAction(final Action action) {
		// Payment and queue are captured on the calling thread, so a startPayment during the run
		// does not change what this action works on; without a queue one is built from the stored
		// bundle.
		final Payment current = payment;
		final ActionQueue actionQueue = queue != null ? queue : new ActionQueue(this, serviceBundle);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					action.execute(actionQueue, current, displayParams, MpService.this);
					// Without a current payment nothing is reported as finished, though failures
					// still reach onPaymentError.
					if (current != null) {
						onPaymentFinished(current);
					}
				} catch (ServiceException e) {
					Logger.logger.error("Action " + action.getName() + " failed", e);
					onPaymentError(e);
				}
			}
		}).start();
	}

	/**
	 * The values of the form the user submitted; they go to the processor thread waiting in
	 * requestInput.
	 */
	public void sendParams(Map params) {
		// inputDone is set under the lock before notifyAll, so the waiter can tell delivered
		// values from a wakeup caused by a cleared listener; values sent with no waiter are
		// discarded by the next requestInput.
		synchronized (inputLock) {
			inputValues = params;
			inputDone = true;
			inputLock.notifyAll();
		}
	}

	@Override
	public Map requestInput(DialogBase form) throws InterruptedException {
		synchronized (inputLock) {
			// Reset before the form is posted, so values from an earlier form are never returned
			// for this one.
			inputValues = null;
			inputDone = false;
			// Posting while holding the lock cannot deadlock: the main thread needs the lock only
			// in sendParams, and wait releases it.
			handler.post(new InputRequiredRunnable(this, form));
			// The loop covers spurious wakeups and ends only when values arrive or the listener is
			// gone.
			while (!inputDone && listener != null) {
				inputLock.wait();
			}
			// null tells the caller the user went away, as distinct from a submitted form.
			return inputDone ? inputValues : null;
		}
	}

	/**
	 * Looks for a purchase of the non-consumable product in the payment store: a paid one is handed
	 * to the listener; a pending one is first checked with the billing server.
	 */
	public boolean isAlreadyPurchased(String productName, String serviceId, String appSecret) {
		Payment found = null;
		// Only rows with status 1 or 2 are read; the sort puts a status-2 row first, then the
		// newest, so a paid purchase wins over a pending one.
		Cursor c = database.query("messages", null, "service_id = ? AND product = ? AND billing_status IN (1, 2)",
				new String[]{serviceId, productName}, null, null, "billing_status DESC, created_at DESC");
		try {
			if (c.moveToFirst()) {
				found = new Payment(c);
			}
		} finally {
			c.close();
		}
		if (found == null) {
			return false;
		}
		if (found.getStatus() == 2) {
			handler.post(new NonConsumableCheckRunnable(this, found));
			return true;
		}
		try {
			// This is a blocking network check, so this method must not run on the main thread; a
			// failed check is only logged, and the row's own status then decides.
			new PaymentProcessor(this, database).processPayment(found, null, true, 1, true);
		} catch (Exception e) {
			Logger.logger.warn("Status check of " + found.getMessageId() + " failed: " + e.getMessage());
		}
		// Read again after the check: a pending purchase counts only if the check moved it to
		// status 2.
		if (found.getStatus() == 2) {
			handler.post(new NonConsumableProcessedRunnable(this, found));
			return true;
		}
		return false;
	}

	/**
	 * The card on file came with the answer: the card dialog shows it to the user, whose choices
	 * come back as card requests (executeRequest) or actions (executeAction). The processor's
	 * thread waits meanwhile, as for a form, until the activity lets the service go; then it stops.
	 */
	@Override
	public void onCardRequested(CardRequest request, Payment payment, int requestId) {
		try {
			requestInput(new PaymentDialog(request));
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the processor thread still sees it after this
			// returns.
			Thread.currentThread().interrupt();
		}
		// Read into a local once, so onPaymentFinished setting processor to null cannot change it
		// between the check and the cast.
		mp.lib.model.PaymentProcessor current = processor;
		if (current instanceof CreditCardProcessor) {
			((CreditCardProcessor) current).stop();
		}
	}

	@Override
	public void onPaymentError(ServiceException e) {
		// Rewrapped as PaymentException and posted, so the listener only hears of errors on the
		// main thread.
		handler.post(new ServiceErrorRunnable(this, new PaymentException(e.getErrorCode(), e.getMessage(), e.getDetails())));
	}

	/**
	 * Saves the payment to the store and hands it on.
	 */
	@Override
	public void onPaymentFinished(Payment payment) {
		// The database is opened and closed around this save alone, whichever thread is calling.
		SQLiteDatabase db = DatabaseManager.getInstance(this).openDatabase();
		try {
			payment.save(db);
		} finally {
			DatabaseManager.getInstance(this).closeDatabase();
		}
		// Synchronized on this, like startPayment; only the payment currently being run releases
		// the processor, so an older payment finishing late leaves the current processor alone.
		synchronized (this) {
			if (payment == this.payment && processor != null) {
				processor.unregister();
				processor = null;
			}
		}
		handler.post(new PaymentProcessedRunnable(this, payment));
	}
}
