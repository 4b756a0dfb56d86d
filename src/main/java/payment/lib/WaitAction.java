/*
 * Pauses the processing thread for the action's seconds, then refreshes the payment from a status
 * request.
 */
package payment.lib;

import org.json.JSONObject;

import java.util.Map;

import mp.lib.model.ActionQueue;
import mp.lib.model.Payment;
import mp.lib.model.ProcessorListener;

/**
 * Waits its "seconds", then asks the billing server for the payment's status.
 */
public class WaitAction extends ThreadBlockingAction {

    public WaitAction(JSONObject data) {
        super(data);
    }

    @Override
    public void execute(ActionQueue queue, Payment payment, Map params, ProcessorListener listener) throws ServiceException {
        try {
            // A missing "seconds" reads as 0, so the status request goes out at once.
            Thread.sleep(data.optLong("seconds") * 1000L);
        } catch (InterruptedException e) {
            // On an interrupt the flag is restored and the action ends without asking for the
            // status.
            Thread.currentThread().interrupt();
            return;
        }
        payment.update(post(queue, "status", buildRequest(payment, params)));
    }
}
