/*
 * Asks the billing server for a payment's status, retrying when the connection fails, then
 * optionally saves the payment and tells a listener. The request parameters come from the payment
 * and from the background flag, which setBackgroundMode sets beforehand. The steps run in the
 * order check, save, notify. A check that still fails after its last try throws before the payment
 * is saved or the listener is told.
 */
package payment.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mp.lib.model.BillingClient;
import mp.lib.model.Payment;
import mp.lib.model.PaymentEvents;

/**
 * Checks a payment's status with the billing server outside a payment screen (the background
 * poll of StatusUpdateService).
 */
public class PaymentProcessor {

    private final Context context;
    private final SQLiteDatabase db;
    private boolean backgroundMode;

    public PaymentProcessor(Context context, SQLiteDatabase db) {
        // Keeps the application context rather than the one given, so a screen passed in is not
        // held by this object.
        this.context = context.getApplicationContext();
        this.db = db;
    }

    /**
     * In background mode the requests tell the server that no user is waiting for them.
     */
    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    /**
     * @param listener    told of the payment once it is processed, or null
     * @param checkStatus whether to ask the server for the payment's status
     * @param attempts    how many times to ask when the connection fails
     * @param save        whether to save the payment to the store afterwards
     */
    public void processPayment(Payment payment, PaymentEvents.PaymentListener listener, boolean checkStatus, int attempts,
                               boolean save) throws IOException {
        if (checkStatus) {
            Map params = new HashMap();
            params.put("service_id", payment.getServiceId());
            params.put("message_id", payment.getMessageId());
            params.put("background", backgroundMode ? "1" : "0");
            // i counts tries from 1. With attempts 3, failures on tries 1 and 2 loop again and the
            // third failure is rethrown. An attempts value of 0 or 1 gives a single try.
            for (int i = 1; ; i++) {
                try {
                    payment.update(BillingClient.get(context, "status", params));
                    break;
                } catch (ServiceException e) {
                    throw e;
                } catch (IOException e) {
                    if (i >= attempts) {
                        throw e;
                    }
                }
            }
        }
        // Saving is skipped when no database was given, even if save is true.
        if (save && db != null) {
            payment.save(db);
        }
        if (listener != null) {
            listener.onPaymentProcessed(payment);
        }
    }
}
