package mobilepay;

import android.text.TextUtils;

import java.util.Map;

import payment.lib.CarrierInfo;
import payment.lib.Logger;
import mp.lib.model.BundleFetcher;

/**
 * Runs on the UI thread once a fetch is due. Without a fetcher on the activity it fails the
 * payment. Otherwise it starts the fetch with the service id and app secret, then logs "Fetching
 * started" with the carrier codes and any stored bundle version.
 */
class FetchStartRunnable implements Runnable {

    public final ServiceFetchRunnable fetchTask;

    public FetchStartRunnable(ServiceFetchRunnable fetchTask) {
        this.fetchTask = fetchTask;
    }

    @Override
    public void run() {
        if (MpActivity.getFetcher(fetchTask.connection.activity) == null) {
            Logger
                    .logError("ServiceFetcher seems to be null in "
                            + "onServiceConnected(), Activity probably "
                            + "lost, aborting ..");
            fetchTask.connection.activity.failPayment();
        } else {
            // Set before the fetch starts; ServiceBindingListener checks this flag and skips
            // starting another fetch thread while it is true.
            MpActivity.setFetching(fetchTask.connection.activity, true);
            MpActivity.getFetcher(fetchTask.connection.activity).fetchService(
                    fetchTask.connection.activity,
                    MpActivity.getServiceId(fetchTask.connection.activity),
                    MpActivity.getAppSecret(fetchTask.connection.activity));
            Map extra = MpActivity.getAnalyticsParams(fetchTask.connection.activity);
            CarrierInfo.CarrierCode carrierCode = CarrierInfo.getCarrierCode(fetchTask.connection.activity);
            extra.put("mcc", carrierCode.getMcc());
            extra.put("mnc", carrierCode.getMnc());
            String currentVersion = BundleFetcher.getBundleVersion(fetchTask.connection.activity, MpActivity.getServiceId(fetchTask.connection.activity), carrierCode);
            // A null or empty version adds no key to the event.
            if (!TextUtils.isEmpty(currentVersion)) {
                extra.put("bundle version", currentVersion);
            }
            Statistics.logEventWithParams("Fetching started", extra);
            // This goes into the session info rather than the event, so every later upload of this
            // session carries the service id.
            Statistics.addParam("service id", MpActivity.getServiceId(fetchTask.connection.activity));
        }
    }
}
