/*
 * Runs a service configuration fetch on a new background thread for each call. The request carries
 * the app secret and the carrier's mcc and mnc, and its answer is stored through BundleFetcher
 * before an ActionQueue is built from it. The listener learns of success or an IOException on the
 * main thread, through the main-looper handler.
 */
package payment.lib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mp.lib.model.ActionQueue;
import mp.lib.model.BillingClient;
import mp.lib.model.BundleFetcher;
import mp.lib.model.FetchEvents;

/**
 * Fetches a service configuration from the billing server on a thread of its own and reports it
 * on the main thread. A configuration received is kept for BundleFetcher.
 */
public class BundleRequester {

    private final Context context;
    /**
     * Bound to the main looper, so posted results run on the UI thread whatever thread calls
     * request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BundleRequester(Context context) {
        // The application context is kept, so the worker thread never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    public void request(final FetchEvents.FetchListener listener, final String serviceId, final String appSecret,
                        final CarrierInfo.CarrierCode carrierCode) {
        // No cancellation exists; a started fetch always runs to its end, even after its caller is
        // gone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map params = new HashMap();
                params.put("secret", appSecret);
                // carrierCode must be non-null; empty codes from CarrierInfo are sent as they are.
                params.put("mcc", carrierCode.getMcc());
                params.put("mnc", carrierCode.getMnc());
                try {
                    JSONObject config = BillingClient.get(context, "service/" + Uri.encode(serviceId), params);
                    // The configuration is stored before the queue is built, so it is kept even if
                    // building the queue throws.
                    BundleFetcher.store(context, serviceId, carrierCode, config);
                    final ActionQueue queue = new ActionQueue(context, config);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFetchSuccess(queue);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFetchFailure(e);
                        }
                    });
                }
            }
        }).start();
    }
}
