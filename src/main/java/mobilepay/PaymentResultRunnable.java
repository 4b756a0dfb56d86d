/*
 * Turns a finished payment request into the activity's result and the feedback the user sees. A
 * missing payment or billing status 0 cancels. Otherwise the Payment fields are copied into the
 * result Intent, and a toast or a follow-up dialog is chosen by billing status unless the service
 * action type is 4. Teardown always runs after that, and the activity finishes except for statuses
 * 1 and 3, which may keep a dialog on screen.
 */
package mobilepay;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import payment.lib.UiUtils;
import mp.lib.model.Payment;

/**
 * Runnable for handling the payment request result.
 */
class PaymentResultRunnable implements Runnable {

    /**
     * The payment activity this runnable acts on.
     */
    public final MpActivity activity;

    /**
     * The payment result data to take into account.
     */
    public final Payment payment;

    public PaymentResultRunnable(MpActivity activity, Payment payment) {
        this.activity = activity;
        this.payment = payment;
    }

    @Override
    public void run() {
        // A null payment counts as status 0 and cancels, so the lines below can use payment
        // without a null check.
        int billingStatus = payment == null ? 0 : payment.getBillingStatus();
        // The early return keeps the result Intent from being built for a cancelled payment.
        if (billingStatus == 0) {
            activity.cancel();
            return;
        }

        // pass the result back to the calling app
        Intent result = new Intent();
        // These six extras are set for every non-zero status; price and credit extras below are
        // added only for status 2 with a known service.
        result.putExtra("com.fortumo.android.result.SERVICE_ID", payment.getServiceId());
        result.putExtra("com.fortumo.android.result.BILLINGSTATUS", billingStatus);
        result.putExtra("com.fortumo.android.result.MESSAGEID", payment.getMessageId());
        result.putExtra("com.fortumo.android.result.PRODUCT_NAME", payment.getProductName());
        result.putExtra("com.fortumo.android.result.USER_ID", payment.getUserId());
        result.putExtra("com.fortumo.android.result.PAYMENT_CODE", payment.getPaymentCode());
        // Status 2 together with a non-null service is the only case that reports price, and
        // credits are added only when the service has them.
        if (MpActivity.getService(activity) != null && billingStatus == 2) {
            result.putExtra("com.fortumo.android.result.PRICE_CURRENCY", payment.getPriceCurrency());
            result.putExtra("com.fortumo.android.result.PRICE_AMOUNT", payment.getPriceAmount());
            if (MpActivity.getService(activity).hasCredits()) {
                result.putExtra("com.fortumo.android.result.CREDIT_NAME", payment.getCreditName());
                result.putExtra("com.fortumo.android.result.CREDIT_AMOUNT", payment.getCreditAmount());
            }
        }
        // RESULT_OK is set even for statuses 1 and 3; the billing status extra is what tells them
        // apart.
        activity.setResult(Activity.RESULT_OK, result);
        String toastText = null;
        // For action type 4 no toast or status dialog is produced, but teardown and finishing
        // below still run.
        if (MpActivity.getService(activity) == null || MpActivity.getService(activity).getActionType() != 4) {
            switch (billingStatus) {
                case 2:
                    if (MpActivity.getService(activity) != null) {
                        // Joins amount and currency with a space, e.g. amount 0.99 and currency
                        // EUR give "0.99 EUR".
                        String priceText = payment.getPriceAmount() + " " + payment.getPriceCurrency();
                        // The display string from the launching Intent names the item unless
                        // credits override it below.
                        String itemName = activity.getIntent().getStringExtra("com.fortumo.android.extra.DISPLAY_STRING");
                        // With credits the item becomes e.g. "100 coins" from credit amount 100
                        // and credit name coins.
                        if (MpActivity.getService(activity).hasCredits()) {
                            itemName = payment.getCreditAmount() + " " + payment.getCreditName();
                        }
                        // An empty item name falls back to the message that takes only the price.
                        if (!TextUtils.isEmpty(itemName)) {
                            String message = UiUtils.getString(activity, "payment_success_product", priceText, itemName);
                            toastText = String.format(message, priceText, itemName);
                        } else {
                            String message = UiUtils.getString(activity, "payment_success");
                            toastText = String.format(message, priceText);
                        }
                    } else {
                        // Status 2 with no service shows the already-purchased text instead of a
                        // price.
                        toastText = UiUtils.getString(activity, "nonconsumable_already_purchased");
                    }
                    break;
                case 1:
                    // Status 1 finishes at once only when a service exists and does not show the
                    // pending dialog; otherwise dialog 8 is shown.
                    if (MpActivity.getService(activity) != null && !MpActivity.getService(activity).showsPendingDialog()) {
                        activity.finish();
                    } else {
                        activity.showDialog(8);
                    }
                    break;
                case 3:
                    activity.showDialog(9);
                    break;
                default:
                    break;
            }
        }

        // Statuses other than 2, and any status under action type 4, leave the toast text null, so
        // no toast appears.
        if (toastText != null) {
            Toast.makeText(activity, toastText, Toast.LENGTH_LONG).show();
        }

        // Teardown runs for every non-zero status, including those that keep the activity open.
        MpActivity.callTearDown(activity);

        // Statuses 1 and 3 skip finish() here so dialog 8 or 9 stays visible; status 1 may already
        // have finished above.
        if (billingStatus != 1 &&
                billingStatus != 3) {
            activity.finish();
        }
    }
}
