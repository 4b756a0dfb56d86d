package mobilepay;

import android.text.TextUtils;

import payment.lib.Logger;

/**
 * Runs on a background thread. It first ensures the activity has a fetcher. For product type 1
 * with a product name, it asks the bound MpService whether that product was already purchased; if
 * so, it clears the fetching flag and stops. Otherwise it posts FetchStartRunnable to the UI
 * thread to begin the fetch.
 */
class ServiceFetchRunnable implements Runnable {

    final public ServiceBindingListener connection;

    public ServiceFetchRunnable(ServiceBindingListener connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        if (MpActivity.getFetcher(connection.activity) == null) {
            // A failed creation fails the payment, but the method does not return here and goes on
            // to the checks below.
            if (!connection.activity.fetchService()) {
                Logger.logger
                        .debug("no serviceFetcher created!");
                connection.activity.failPayment();
            }
        }
        // product type 1: non-consumable
        if (MpActivity.getProductType(connection.activity) == 1) {
            if (!TextUtils.isEmpty(MpActivity.getProductName(connection.activity))) {
                Logger.logger
                        .debug("Checking if non-consumable was already purchased");
                boolean purchased = MpActivity.getMpService(connection.activity).isAlreadyPurchased(
                        MpActivity.getProductName(connection.activity),
                        MpActivity.getServiceId(connection.activity),
                        MpActivity.getAppSecret(connection.activity));
                if (purchased) {
                    MpActivity.setFetching(connection.activity, false);
                    return;
                }
            }
        }
        // FetchStartRunnable checks the fetcher again on the UI thread before fetching.
        connection.activity.runOnUiThread(new FetchStartRunnable(this));
    }
}
