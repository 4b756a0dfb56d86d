/*
 * Runs a payment flow as a translucent activity. It reads product, price and service extras, binds
 * to MpService, and waits for an ActionQueue configuration in onFetchSuccess, which picks a dialog
 * path by service type; a failed fetch on a mobile, non-roaming network with Widget.enabled set
 * falls back to a widget dialog instead. Dialogs are created and prepared by numeric id in
 * onCreateDialog and onPrepareDialog. Payments are built from the service, creditPriceIndex and
 * product fields and handed to MpService, and the outcome goes back through setResult and
 * Payment.reportResult. State survives recreation two ways: plain values through the saved Bundle,
 * and the live fetcher, payment and request id through RetainedState.
 */
package mobilepay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import payment.lib.CarrierInfo;
import payment.lib.DatabaseManager;
import payment.lib.DefaultDialogFactory;
import payment.lib.DialogBase;
import payment.lib.DialogFactory;
import payment.lib.DialogRestorer;
import payment.lib.FetchException;
import payment.lib.Logger;
import payment.lib.PrefsUtils;
import payment.lib.StringUtils;
import payment.lib.UiUtils;
import payment.lib.UriUtils;
import payment.lib.ChoiceAdapter;
import payment.lib.StateTable;
import mp.lib.model.ActionQueue;
import mp.lib.model.CardRequest;
import mp.lib.model.FetchEvents;
import mp.lib.model.FetchService;
import mp.lib.model.Payment;
import mp.lib.model.PaymentEvents;
import mp.lib.model.PendingEvents;
import mp.lib.model.PriceOption;
import mp.lib.model.ServiceFetcher;
import mp.lib.model.Widget;

/**
 * Main activity for making payments: fetches the service configuration,
 * shows the payment dialogs, processes the payment and returns the result.
 */
public class MpActivity extends Activity implements PaymentEvents.PaymentListener,
        FetchEvents.FetchListener {
    /**
     * Caller-supplied keys. onCreate first reads the service id and secret from the saved Bundle,
     * but when no RetainedState is found it overwrites them with these intent extras.
     */
    public static final String EXTRA_RESOURCE_PATH = "com.fortumo.android.extra.RESOURCE_PATH";
    public static final String EXTRA_SERVICE_ID = "com.fortumo.android.extra.SERVICE_ID";
    public static final String EXTRA_IN_APP_SECRET = "com.fortumo.android.extra.APP_SECRET";

    /**
     * productType 0 is logged as consumable and any other value as non-consumable; type 1 is
     * refused in onFetchSuccess when the service sells virtual credits. The multiplier defaults to
     * 1.0, and an icon id of -1 means no custom icon.
     */
    public static final String EXTRA_PRODUCT_NAME = "com.fortumo.android.extra.PRODUCT_NAME";
    public static final String EXTRA_PRODUCT_TYPE = "com.fortumo.android.extra.PRODUCT_TYPE";
    public static final String EXTRA_CREDITS_MULT = "com.fortumo.android.extra.CREDITS_MULT";
    public static final String EXTRA_ICON_RESOURCE_ID = "com.fortumo.android.extra.LOGO_RESOURCE_ID";

    /**
     * displayString is taken from the saved Bundle first and then from the intent.
     * buildPaymentRequest fills it from the selected price only while it is still null. Amount and
     * currency become a price override only for service type 4.
     */
    public static final String EXTRA_DISPLAY_STRING = "com.fortumo.android.extra.DISPLAY_STRING";
    public static final String EXTRA_PRICE_AMOUNT = "com.fortumo.android.extra.PRICE_AMOUNT";
    public static final String EXTRA_PRICE_CURRENCY = "com.fortumo.android.extra.PRICE_CURRENCY";

    /**
     * When this key is present, finish() stores true under it in private preferences, and
     * startPayment leaves resultReported false so that completePayment or cancel still report the
     * outcome.
     */
    public static final String EXTRA_UI_FINISH_KEY = "com.fortumo.android.extra.UI_FINISH_KEY";

    /**
     * cancel and failPayment put billing status 0 under RESULT_BILLINGSTATUS, and completePayment
     * puts 4.
     */
    public static final String RESULT_MESSAGEID = "com.fortumo.android.result.MESSAGEID";
    public static final String RESULT_BILLINGSTATUS = "com.fortumo.android.result.BILLINGSTATUS";
    public static final String RESULT_PAYMENT_CODE = "com.fortumo.android.result.PAYMENT_CODE";

    public static final String RESULT_SERVICE_ID = "com.fortumo.android.result.SERVICE_ID";
    public static final String RESULT_PRODUCT_NAME = "com.fortumo.android.result.PRODUCT_NAME";
    public static final String RESULT_PRICE_AMOUNT = "com.fortumo.android.result.PRICE_AMOUNT";
    public static final String RESULT_PRICE_CURRENCY = "com.fortumo.android.result.PRICE_CURRENCY";
    public static final String RESULT_CREDIT_AMOUNT = "com.fortumo.android.result.CREDIT_AMOUNT";
    public static final String RESULT_CREDIT_NAME = "com.fortumo.android.result.CREDIT_NAME";
    public static final String RESULT_USER_ID = "com.fortumo.android.result.USER_ID";


    /**
     * A single static instance shared by every activity instance. It is attached to each dialog
     * built in onCreateDialog and is also called from onKeyDown with a null dialog.
     */
    private static final DialogInterface.OnKeyListener searchKeyBlocker = new SearchKeyBlocker();
    /**
     * Static, so it is shared across all instances in the process. onCreate takes the current
     * value and then increments it, starting from 1.
     */
    private static int requestCounter = 1;
    /**
     * Built by buildPaymentRequest or startWidgetFallback and handed across configuration changes
     * through RetainedState. startPayment builds one only while this is still null.
     */
    private Payment paymentResult = null;
    /**
     * Set by onFetchSuccess, rebuilt from the saved Bundle, or replaced by Widget.createService in
     * onFetchSuccess's failure counterpart. While it is null after onCreate, the loading dialog is
     * shown. Most dialog builders dereference it directly.
     */
    private ActionQueue service;
    private FetchService fetcher;
    /**
     * Assigned through setMpService and cleared in tearDown. buildPaymentRequest and startPayment
     * do nothing useful without it.
     */
    private MpService mpService;
    /**
     * Compared against the id passed to onRequestFinished. trackPaymentAccepted resets it to 0.
     */
    private int requestId;
    private Handler handler;
    private DialogFactory dialogFactory;
    private String serviceId;
    private String appSecret;
    private String displayString;
    private int productType;
    private String productName;
    private String priceAmount;
    private String priceCurrency;
    /**
     * Set by onInputRequired and saved as a Bundle. In onCreate it is restored only after service,
     * because DialogRestorer.restore receives the restored service.
     */
    private DialogBase actionDialogBuilder;
    private double creditsMultiplier;
    /**
     * Index into the service's price list. For virtual-credit services, onFetchSuccess sets it to
     * the second-to-last price.
     */
    private int creditPriceIndex = 0;
    /**
     * Filled lazily by schedulePrompts. It stays empty for service type 4 and holds two resource
     * strings otherwise.
     */
    private String[] processingMessages;
    /**
     * Declared volatile, so a write from any thread is visible to the others. It is saved in the
     * Bundle, and onCreate forces it to false when no RetainedState exists.
     */
    private volatile boolean fetching = false;
    /**
     * Set only on the widget fallback path of onFetchFailure and passed to Widget.createDialog.
     * onFetchSuccess resets it to 0.
     */
    private int fetchingErrorCode = 0;

    private String finishKey;

    /**
     * Guards Payment.reportResult in cancel and completePayment so each reports once. startPayment
     * sets it early when no finish key was given.
     */
    private boolean resultReported = false;

    /**
     * The connection and click listeners are created once per instance and hold a reference to it.
     * serviceConnection is both bound in onCreate and unbound in onDestroy.
     */
    private ServiceConnection serviceConnection = new ServiceBindingListener(
            this);

    private View.OnClickListener confirmationClickListener = new ConfirmationClickListener(
            this);

    private View.OnClickListener paymentClickListener = new PaymentClickListener(
            this);

    /**
     * Static accessors that read or write a private field, or call a private method, on the given
     * activity; the setters return the value they stored.
     */
    public static Dialog callCreatePriceDialog(MpActivity activity, int prevId) {
        return activity.createPriceDialog(prevId);
    }

    public static int setCreditPriceIndex(MpActivity activity, int index) {
        activity.creditPriceIndex = index;
        return index;
    }

    public static ActionQueue getService(MpActivity activity) {
        return activity.service;
    }

    public static boolean isFetching(MpActivity activity) {
        return activity.fetching;
    }

    public static DialogInterface.OnKeyListener getSearchKeyBlocker() {
        return searchKeyBlocker;
    }

    public static int getProductType(MpActivity activity) {
        return activity.productType;
    }

    public static String getProductName(MpActivity activity) {
        return activity.productName;
    }

    public static String getServiceId(MpActivity activity) {
        return activity.serviceId;
    }

    public static String getAppSecret(MpActivity activity) {
        return activity.appSecret;
    }

    public static Map getAnalyticsParams(MpActivity activity) {
        return activity.createAnalyticsParams();
    }

    public static void callRefreshAndTrack(MpActivity activity) {
        activity.refreshAndTrack();
    }

    public static Payment getPaymentResult(MpActivity activity) {
        return activity.paymentResult;
    }

    public static DialogBase getActionDialogBuilder(MpActivity activity) {
        return activity.actionDialogBuilder;
    }

    public static void callStartPayment(MpActivity activity) {
        activity.startPayment();
    }

    public static int getRequestId(MpActivity activity) {
        return activity.requestId;
    }

    public static String[] getProcessingMessages(MpActivity activity) {
        return activity.processingMessages;
    }

    public static int getCreditPriceIndex(MpActivity activity) {
        return activity.creditPriceIndex;
    }

    public static void callTrackPaymentAccepted(MpActivity activity) {
        activity.trackPaymentAccepted();
    }

    public static void callTearDown(MpActivity activity) {
        activity.tearDown();
    }

    public static String getDisplayString(MpActivity activity) {
        return activity.displayString;
    }

    public static MpService getMpService(MpActivity activity) {
        return activity.mpService;
    }

    public static FetchService getFetcher(MpActivity activity) {
        return activity.fetcher;
    }

    public static MpService setMpService(MpActivity activity, MpService mpService) {
        activity.mpService = mpService;
        return mpService;
    }

    public static void callSchedulePrompts(MpActivity activity, Dialog dialog, int idx) {
        activity.schedulePrompts(dialog, idx);
    }

    public static boolean setFetching(MpActivity activity, boolean fetching) {
        activity.fetching = fetching;
        return fetching;
    }

    /**
     * Removes the processing dialog and records the payment status when there is one. It then
     * hands the payment, possibly null, to PaymentResultRunnable via runOnUiThread, so result
     * handling runs on the UI thread whichever thread calls this. onCreate and onFetchSuccess also
     * call it directly with the current paymentResult.
     */
    @Override
    public void onPaymentProcessed(final Payment payment) {
        Logger.logger.info("activity.onPaymentProcessed(message)");
        removeDialog(3);

        if (payment != null) {
            Statistics.addParam("message status", Integer.toString(payment
                    .getStatus()));
        }

        runOnUiThread(new PaymentResultRunnable(this, payment));
    }

    /**
     * Returns early unless both mpService and paymentResult exist; service must also be non-null
     * further on. It resets requestId to 0 before notifying, and since onCreate never hands out 0
     * until the counter wraps, later onRequestFinished callbacks carrying the old id no longer
     * match.
     */
    private void trackPaymentAccepted() {
        if (mpService == null || paymentResult == null) {
            return;
        }

        // reset the requestId
        requestId = 0;

        mpService.notifyAccepted(paymentResult);

        Statistics.addParam("currency", paymentResult.getCurrency());
        Statistics.addParam("user id", paymentResult.getUserId());
        Statistics.addParam("virtual credits", service.hasVirtualCredits());

        // Any nonzero double opt-in value counts as true. For example, 2 logs "true" and 0 logs
        // "false".
        boolean isDoubleOpt = paymentResult.getDoubleOptIn() != 0;
        String dopt = Boolean.toString(isDoubleOpt);

        CarrierInfo.CarrierCode cc = CarrierInfo.getCarrierCode(this);
        String mcc = cc.getMcc();
        String mnc = cc.getMnc();

        Map params = createAnalyticsParams();
        params.put("Double opt-in", dopt);
        params.put("mcc", mcc);
        params.put("mnc", mnc);

        // For service type 4 the event itself is not logged, but notifyAccepted and the session
        // parameters above still run.
        if (service.getServiceType() != 4) {
            Statistics.logEventWithParams("Payment accepted", params);
        }
    }

    /**
     * Rebuilds paymentResult from the current price index before tracking, so the accepted payment
     * reflects the latest selection. Without mpService both steps return early.
     */
    private void refreshAndTrack() {
        buildPaymentRequest();
        trackPaymentAccepted();
    }

    @Override
    public void finish() {
        // The flag is written and applied before super.finish(), so it is stored on every finish
        // path, including cancel, failPayment, completePayment and onRequestFinished.
        if (finishKey != null) {
            SharedPreferences.Editor editor = getSharedPreferences("com.fortumo.android.PREFS",
                    MODE_PRIVATE).edit();
            editor.putBoolean(finishKey, true);
            PrefsUtils.apply(editor);

        }

        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.logger.info("configuration changed");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, because the platform applies a theme only when
        // it is set before the window is created.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        getWindow().setBackgroundDrawable(new ColorDrawable(-1056964608));

        super.onCreate(savedInstanceState);
        Logger.logger.info("MpActivity.onCreate");
        Statistics.startSession(this);
        // The static counter gives each new activity instance its own id, and onRequestFinished
        // drops callbacks whose id does not match. The counter starts at 1, so ids it hands out
        // differ from the reset value 0 in trackPaymentAccepted until the int wraps. On
        // configuration recreation this fresh id is overwritten by the retained one further down.
        requestId = requestCounter++;
        UiUtils.applyLocale(this);
        UiUtils.applyFonts(this);
        this.dialogFactory = new DefaultDialogFactory(this);
        // Any exception while reading extras or restoring state is logged and reported through
        // onPaymentProcessed with the current paymentResult, which is normally still null at that
        // point.
        try {
            handler = new Handler();

            if (savedInstanceState != null) {
                displayString = savedInstanceState
                        .getString(EXTRA_DISPLAY_STRING);
            }
            if (displayString == null) {
                displayString = getIntent().getStringExtra(EXTRA_DISPLAY_STRING);
            }

            priceAmount = getIntent().getStringExtra(EXTRA_PRICE_AMOUNT);
            priceCurrency = getIntent().getStringExtra(EXTRA_PRICE_CURRENCY);
            productName = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
            productType = getIntent().getIntExtra(EXTRA_PRODUCT_TYPE, 0);
            creditsMultiplier = getIntent().getDoubleExtra(EXTRA_CREDITS_MULT,
                    1.0d);
            finishKey = getIntent().getStringExtra(EXTRA_UI_FINISH_KEY);

            // Restoration order matters here. service must be rebuilt before actionDialogBuilder,
            // which is restored against it. creditPriceIndex defaults to 0 when it was not saved,
            // which happens when service was null.
            if (savedInstanceState != null) {
                fetching = savedInstanceState
                        .getBoolean("com.fortumo.android.key.FETCHING");
                fetchingErrorCode = savedInstanceState.getInt(
                        "com.fortumo.android.key.FETCHING_ERROR_CODE", 0);

                serviceId = savedInstanceState.getString(EXTRA_SERVICE_ID);
                appSecret = savedInstanceState.getString(EXTRA_IN_APP_SECRET);

                Bundle b = savedInstanceState
                        .getBundle("com.fortumo.android.bundle.SERVICE");
                if (b != null) {
                    service = new ActionQueue(this, b);
                }
                creditPriceIndex = savedInstanceState.getInt("com.fortumo.android.key.CREDIT_PRICE_INDEX");

                b = savedInstanceState.getBundle("com.fortumo.android.bundle.ACTION_DIALOG_BUILDER");
                if (b != null) {
                    actionDialogBuilder = DialogRestorer.restore(this,
                            service, b);
                }
            }

            Statistics.addParam("product name", productName);
            Statistics.addParam("product type", productType == 0 ? "consumable" : "non-consumable");
            Statistics.addParam("price amount", priceAmount);
            Statistics.addParam("price currency", priceCurrency);
            Statistics.addParam("display string", displayString);

            Statistics.addParam("multiplier", Double.toString(creditsMultiplier));

            // Binding creates MpService if needed. serviceConnection receives the binder, and
            // onDestroy unbinds it on every destroy.
            Intent serviceIntent = new Intent(this, MpService.class);
            bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);

            // After a configuration change, the live fetcher is reattached to this instance so its
            // callbacks reach the new activity, and the id and secret stay as restored from the
            // Bundle. On a fresh start fetching is cleared and the id and secret come from the
            // intent.
            Object obj = getLastNonConfigurationInstance();
            if (obj != null && obj instanceof RetainedState) {
                RetainedState rs = (RetainedState) obj;
                Logger.logger.info("Resuming from lastNonConfInstance: ");

                Logger.logger.info("serviceFetcher null? "
                        + (rs.getFetcher() == null));
                Logger.logger.info("message null? "
                        + (rs.getPaymentResult() == null));

                if (rs.getFetcher() != null) {
                    fetcher = rs.getFetcher();
                    fetcher.setListener(this);
                }

                paymentResult = rs.getPaymentResult();
                // Keep the id of the instance being replaced so callbacks already issued under it
                // still match in onRequestFinished.
                this.requestId = rs.getRequestId();
            } else {
                this.fetching = false;

                serviceId = getIntent().getStringExtra(EXTRA_SERVICE_ID);
                appSecret = getIntent().getStringExtra(EXTRA_IN_APP_SECRET);
            }
        } catch (Exception e) {
            Logger.error(e);
            onPaymentProcessed(paymentResult);
        }

        // initialize user agent
        WebView webView = new WebView(this);
        // The WebView is created only to read the platform's default user agent, which is stored
        // globally in UriUtils.userAgent.
        UriUtils.userAgent = webView.getSettings().getUserAgentString();

        // The loading dialog (id 0) is shown only when no configuration was restored. It stays
        // until onFetchSuccess, onFetchFailure or tearDown removes it.
        if (service == null) {
            showDialog(0);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Maps each numeric id to its builder. Id 5 reuses the price dialog with 4 as the previous
        // id. A builder that returns null, as createActionDialog does without a builder, also
        // falls through to super.
        Dialog dialog = null;

        if (id == 0) {
            dialog = createLoadingDialog();
        } else if (id == 2) {
            dialog = createFeatureDialog();
        } else if (id == 3) {
            dialog = createProcessingDialog();
        } else if (id == 4) {
            dialog = createAcceptDialog();
        } else if (id == 5) {
            dialog = createPriceDialog(4);
        } else if (id == 6) {
            dialog = createChoiceDialog();
        } else if (id == 7) {
            dialog = createTermsDialog();
        } else if (id == 8) {
            dialog = createMessageDialog(getPendingText());
        } else if (id == 9) {
            dialog = createMessageDialogByKey("payment_failed");
        } else if (id == 1) {
            dialog = createActionDialog();
        } else if (id == 13) {
            dialog = Widget.createDialog(this, paymentResult, priceAmount,
                    priceCurrency, displayString, creditsMultiplier,
                    fetchingErrorCode);
        } else if (id == 16) {
            dialog = createCardStateDialog();
        }

        // Every dialog created here gets the shared search key blocker and ignores touches outside
        // it. Unknown ids fall through to the platform implementation.
        if (dialog != null) {
            dialog.setOnKeyListener(searchKeyBlocker);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Cleanup runs only when the activity is really finishing, not on a configuration change, so
     * the fetcher can pass to the next instance through RetainedState. Pending events are flushed
     * on every destroy, and the status update service starts if any remain afterwards.
     */
    @Override
    public void onDestroy() {
        Logger.logger.info("MpActivity.onDestroy");
        try {
            if (isFinishing()) {
                tearDown();

                new Thread(new DelayedSessionEndRunnable(this)).start();
            }

            // start the status update service if events are pending
            PendingEvents q = new PendingEvents(this);
            q.flush();
            if (q.count() > 0) {
                StatusUpdateService.start(this);
            }

            // Unbinding happens on every destroy to balance the bindService call in onCreate. The
            // fetcher's listener is cleared so it does not call back into a destroyed activity.
            unbindService(serviceConnection);
            if (fetcher != null) {
                fetcher.setListener(null);
                if (fetching) {
                    removeDialog(3);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go to the same search key blocker as the dialogs, with a null dialog; unhandled
        // keys fall through to the default handling.
        return searchKeyBlocker.onKey(null, keyCode, event)
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        Logger.logger.info("MpActivity.onPause");

        super.onPause();
    }

    /**
     * Runs before each showing of a managed dialog, so dialog 2's price text, the action dialog's
     * bindings and the widget dialog are refreshed from current state each time they appear.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            configurePaymentDialog(dialog);
        } else if (id == 1) {
            configureActionDialog(dialog);
        } else if (id == 13) {
            Widget.prepareDialog(dialog, paymentResult, this, service);
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Logger.logger.info("MpActivity.onRestart");
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.logger.info("MpActivity.onResume");
    }

    /**
     * Hands the fetcher, payment and request id to the instance created after a configuration
     * change; onCreate reads them back through getLastNonConfigurationInstance.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        Logger.logger.info("onRetainNonConfigurationInstance");

        return new RetainedState(fetcher, paymentResult, requestId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.fortumo.android.key.FETCHING", fetching);
        outState.putInt("com.fortumo.android.key.FETCHING_ERROR_CODE", fetchingErrorCode);
        outState.putString(EXTRA_SERVICE_ID, serviceId);
        outState.putString(EXTRA_IN_APP_SECRET, appSecret);
        outState.putString(EXTRA_DISPLAY_STRING, displayString);

        // service and creditPriceIndex are saved together, only when a configuration exists.
        if (service != null) {
            outState.putBundle("com.fortumo.android.bundle.SERVICE",
                    service.toBundle());
            outState.putInt("com.fortumo.android.key.CREDIT_PRICE_INDEX",
                    creditPriceIndex);
        }

        if (actionDialogBuilder != null) {
            outState.putBundle(
                    "com.fortumo.android.bundle.ACTION_DIALOG_BUILDER",
                    actionDialogBuilder.toBundle());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logger.info("MpActivity.onStart");
    }

    @Override
    public void onStop() {
        Logger.logger.info("MpActivity.onStop");

        super.onStop();
    }

    /**
     * Called when finishing and also reachable through callTearDown. It stops MpService only when
     * the service's listener has the same hashCode as this activity, so a listener belonging to
     * another object is left attached.
     */
    private void tearDown() {
        Logger.logger.info("MpActivity.tearDown()");
        removeDialog(0);

        if (fetcher != null) {
            fetcher.setListener(null);
            fetcher = null;
        }

        // detach the current mpService
        if (mpService != null && mpService.getListener() != null && mpService.getListener().hashCode() == this.hashCode()) {
            mpService.setListener(null);
            mpService.stopSelf();
            mpService = null;
        }
    }

    /**
     * Returns a new mutable map holding only the service id; callers add their own keys before
     * logging.
     */
    private Map createAnalyticsParams() {
        Map params = new HashMap();
        params.put("service id", serviceId);
        return params;
    }

    /**
     * Requires service to be non-null and does nothing while mpService is null. A caller-supplied
     * displayString takes precedence over the selected price's display text. For service type 4
     * the override is applied when either the amount or the currency was given.
     */
    private void buildPaymentRequest() {
        if (mpService == null) {
            return;
        }

        Payment.Builder builder = new Payment.Builder(service);
        builder.setPriceIndex(creditPriceIndex);
        builder.setCarrier(CarrierInfo.getCarrierId(this));
        builder.setProduct(productName, productType);

        if (displayString == null) {
            displayString = service.getPrice(creditPriceIndex).getDisplayText();
        }

        if (service.getServiceType() == 4) {
            // amount/currency override
            if (priceAmount != null || priceCurrency != null) {
                builder.setPriceOverride(priceAmount, priceCurrency);
            }
        }

        paymentResult = builder.build();
    }

    /**
     * Removes the widget dialog, returns RESULT_CANCELED with billing status 0, and reports at
     * most once, guarded by resultReported.
     */
    public void cancel() {
        removeDialog(13);

        Intent i = new Intent();
        i.putExtra(RESULT_BILLINGSTATUS, 0);
        i.putExtra(RESULT_PRODUCT_NAME, productName);
        i.putExtra(RESULT_SERVICE_ID, serviceId);
        setResult(RESULT_CANCELED, i);
        Logger.logger.info("activity.cancel()");

        if (!resultReported) {
            Payment.reportResult(this, 0, serviceId,
                    productName);
            resultReported = true;
        }

        finish();
    }

    /**
     * Returns RESULT_OK with billing status 0 and only the product name, then calls
     * Payment.reportResult without consulting or setting resultReported.
     */
    public void failPayment() {
        removeDialog(13);
        Intent i = new Intent().putExtra(RESULT_PRODUCT_NAME, productName)
                .putExtra(RESULT_BILLINGSTATUS, 0);
        setResult(RESULT_OK, i);
        Payment.reportResult(this, 0, serviceId,
                productName);
        finish();
    }

    /**
     * Binds the saved builder to the freshly shown dialog. For service type 4, when both a payment
     * and a display string exist, view id 2 shows the display string. Submit, cancel and event
     * listeners are replaced on every preparation.
     */
    private void configureActionDialog(Dialog dialog) {
        if (actionDialogBuilder != null) {
            actionDialogBuilder.bindDialog(this, dialog, dialogFactory);

            if (service != null) {
                if (service.getServiceType() == 4) {
                    if (paymentResult != null) {
                        if (displayString != null) {
                            View titleView = dialog
                                    .findViewById(2);
                            if (titleView != null
                                    && titleView instanceof TextView) {
                                ((TextView) titleView)
                                        .setText(displayString);
                                titleView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

            actionDialogBuilder.setSubmitListener(new SubmitParamsClickListener(this));
            actionDialogBuilder.setCancelListener(new ActivityCancelListener(this));
            actionDialogBuilder.setEventHandler(new ActivityEventHandler(this));
        } else {
            Logger.logger.warn("actionDialog is null.");
        }
    }

    /**
     * Returns null when no builder exists, in which case onCreateDialog defers to the platform
     * implementation.
     */
    private Dialog createActionDialog() {
        Logger.logger.info("activity.createActionDialog()");

        Dialog payDialog = null;

        if (actionDialogBuilder != null) {
            payDialog = actionDialogBuilder.createDialog(this, dialogFactory);
        }

        return payDialog;
    }

    private Dialog createLoadingDialog() {
        String message = UiUtils.getString(this, "loading", new String[0]);
        Dialog loadingDialog = dialogFactory.createSimpleDialog(message);
        // Cancelable, so the back key reaches CancelDialogListener while the configuration is
        // loading.
        loadingDialog.setCancelable(true);

        DialogInterface.OnCancelListener cancelListener = new CancelDialogListener(this);
        loadingDialog.setOnCancelListener(cancelListener);

        return loadingDialog;
    }

    private Dialog createProcessingDialog() {
        String message = UiUtils.getString(this, "processing1", new String[0]);
        Dialog processingDialog = dialogFactory.createSimpleDialog(message);
        processingDialog.setCancelable(true);

        DialogInterface.OnCancelListener cancelListener = new PurchaseCancelListener(this);
        processingDialog.setOnCancelListener(cancelListener);

        // Starts the prompt cycle at message index 0; schedulePrompts posts it with a 5 second
        // delay.
        schedulePrompts(processingDialog, 0);

        return processingDialog;
    }

    private Dialog createTermsDialog() {
        String negativeLabel = UiUtils.getString(this, "no", new String[0]);
        String neutralLabel = null;
        String positiveLabel = UiUtils.getString(this, "ok", new String[0]);
        // Button slots run in the order positive, neutral, negative. The neutral slot is null, so
        // only OK and No are offered.
        String[] buttons = new String[]{positiveLabel, neutralLabel,
                negativeLabel};

        String terms = service.getLocalizedTerms();

        if (TextUtils.isEmpty(terms)) {
            terms = service.getDefaultTerms();
        }

        WebView termsLayout = new WebView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        termsLayout.setLayoutParams(params);
        termsLayout.setBackgroundColor(0x00000000);
        // Terms are wrapped in a div coloured with the platform's primary dark text colour. For
        // example, red 200, green 200 and blue 200 give style "color: rgb(200,200,200)". The
        // background is set transparent above. If neither localized nor default terms exist, the
        // WebView stays empty.
        if (terms != null) {
            int textColor = getResources().getColor(android.R.color.primary_text_dark);

            int red = Color.red(textColor);
            int green = Color.green(textColor);
            int blue = Color.blue(textColor);

            String css = "color: " + "rgb(" + red + "," + green + "," + blue +")";
            String html = "<div style=\"" + css + "\">" + terms + "</div>";
            termsLayout.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        }
        termsLayout.setWebViewClient(new TermsWebViewClient(this));

        FrameLayout layout = new FrameLayout(this);
        // The minimum width is given in density-independent pixels and converted to device pixels.
        termsLayout.setMinimumWidth(UiUtils.dpToPx(this, 260.0F));
        layout.addView(termsLayout);

        Dialog termsDialog = dialogFactory.createLayoutDialog(null, buttons,
                layout, confirmationClickListener);
        termsDialog.setOnCancelListener(new PaymentCancelListener(this));
        return termsDialog;
    }

    /**
     * Builds dialog 2. The footer and alternate button text are passed as factory options before
     * the dialog is created. The logo is the caller's icon resource when one was given, or the
     * bundled "cart" drawable otherwise.
     */
    private Dialog createFeatureDialog() {
        dialogFactory.setOption("DialogFactory.FEATURE_FOOTER_TEXT",
                service.getFooterText());

        dialogFactory.setOption("DialogFactory.FEATURE_ALT_BUTTON_TEXT",
                service.getAltButtonText());

        int icon = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);

        Drawable logo;
        if (icon != -1) {
            logo = getResources().getDrawable(icon);
            Statistics.addParam("custom icon", Boolean.TRUE);
        } else {
            logo = UiUtils.getDrawable(this, "cart");
            Statistics.addParam("custom icon", Boolean.FALSE);
        }

        Dialog paymentDialog = dialogFactory.createIconDialog(displayString,
                logo, paymentClickListener);
        paymentDialog.setOnCancelListener(new FinishOnCancelListener(this));
        return paymentDialog;
    }

    /**
     * Dialog 4 uses "back" as its first button for service type 4 and "accept_and_buy" otherwise,
     * with terms in the second slot.
     */
    private Dialog createAcceptDialog() {
        PurchaseButtonListener purchaseListener = new PurchaseButtonListener(
                this);

        String label;
        if (service != null
                && service.getServiceType() == 4) {
            label = UiUtils.getString(this, "back", new String[0]);
        } else {
            label = UiUtils.getString(this, "accept_and_buy", new String[0]);
        }

        String[] buttons = new String[]{label,
                UiUtils.getString(this, "terms_and_conditions", new String[0]), null};

        final String systemLang = getResources().getConfiguration().locale.getLanguage();
        final String defaultMsg = service.getDefaultTitle();
        final String localizedMsg = service.getLocalizedTitle();

        // The localized title is used when it exists and there is either no default title or the
        // system language is "en"; otherwise the default is used. For example, with both titles
        // set, language "de" shows the default and "en" shows the localized title.
        final String text = localizedMsg != null && (defaultMsg == null || "en".equals(systemLang)) ? localizedMsg : defaultMsg;

        Dialog acceptDialog = dialogFactory.createChoiceDialog(text, buttons,
                purchaseListener);
        acceptDialog
                .setOnCancelListener(new PaymentCancelHandler(this));

        return acceptDialog;
    }

    /**
     * A prevId of -1 removes every button. The same prevId is passed to the cancel listener. The
     * message text follows the same localized-or-default rule as createAcceptDialog.
     */
    private Dialog createPriceDialog(final int prevId) {
        MainButtonClickListener listener = new MainButtonClickListener(this);

        String label = null;
        if (service != null
                && service.getServiceType() == 4) {
            label = UiUtils.getString(this, "ok", new String[0]);
        } else {
            label = UiUtils.getString(this, "accept_and_buy", new String[0]);
        }

        String negativeLabel = dialogFactory.hasBackButton() ? UiUtils.getString(
                this, "back", new String[0]) : null;
        String[] buttons = new String[]{label, null, negativeLabel};

        if (prevId == -1) {
            buttons = new String[]{null, null, null};
        }

        final String systemLang = getResources().getConfiguration().locale.getLanguage();
        final String defaultMsg = service.getDefaultMessage();
        final String localizedMsg = service.getLocalizedMessage();
        final String text = localizedMsg != null && (defaultMsg == null || "en".equals(systemLang)) ? localizedMsg : defaultMsg;

        Dialog choiceDialog = dialogFactory.createChoiceDialog(text, buttons,
                listener);
        choiceDialog.setOnCancelListener(new ShowDialogOnCancelListener(this, prevId));

        return choiceDialog;
    }

    private Dialog createMessageDialog(String message) {
        FinishOnClickListener listener = new FinishOnClickListener(this);

        Dialog messageDialog = dialogFactory
                .createMessageDialog(message, listener);
        messageDialog.setOnCancelListener(new FinishOnCancelListener(this));

        return messageDialog;
    }

    private Dialog createMessageDialogByKey(String key) {
        return createMessageDialog(UiUtils.getString(this, key, new String[0]));
    }

    /**
     * Slot 0 of the list is the N/A entry, and each state is shifted up by one. The saved
     * "__state__" value preselects the first state whose code matches it, ignoring case.
     */
    private Dialog createCardStateDialog() {
        StateTable[] states = StateTable.getStates();

        String choice = null;
        if (actionDialogBuilder != null) {
            choice = actionDialogBuilder.getParam("__state__");
        }

        // Add the N/A entry
        String[] names = new String[states.length + 1];
        String[] descriptions = new String[states.length + 1];
        int selection = -1;

        names[0] = UiUtils.getString(this, "cc_card_state_na", new String[0]);
        int j = 1;

        // For example, states with codes "A" and "B" and a choice of "b" give names [N/A, A, B]
        // and selection 2. The descriptions array is left with null entries.
        for (int i = 0; i < states.length; i++, j++) {
            names[j] = states[i].getName();

            if (selection == -1 && choice != null
                    && choice.equalsIgnoreCase(states[i].code)) {
                selection = j;
            }
        }

        // An empty saved choice selects N/A. A null choice, or one that matches no state code,
        // leaves selection at -1 so no item is checked.
        if (selection == -1 && choice != null && choice.equals("")) {
            selection = 0;
        }

        ChoiceAdapter adapter = new ChoiceAdapter(this, names, descriptions);

        Dialog cardStateDialog = new AlertDialog.Builder(this)
                .setSingleChoiceItems(adapter, selection, new StateSelectionClickListener(this))
                .setOnCancelListener(new RemoveDialogOnCancelListener(this)).create();

        // Requested on the dialog's window before it is shown, which is when the platform accepts
        // window features.
        cardStateDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return cardStateDialog;
    }

    /**
     * Lists every price's title and description. The preselected row follows the same rule as
     * onFetchSuccess: with 5 prices row 3 is checked, and with 1 price row 0 is checked.
     */
    private Dialog createChoiceDialog() {
        int count = service.getPriceCount();
        String[] names = new String[count];
        String[] descriptions = new String[count];

        for (int i = 0; i < count; i++) {
            PriceOption p = service.getPrice(i);
            names[i] = p.getTitle();
            descriptions[i] = p.getDescription();
        }

        // Same preselection rule as onFetchSuccess: second-to-last price, never below 0.
        int selectedId = Math.max(0, service.getPriceCount() - 2);

        ChoiceAdapter adapter = new ChoiceAdapter(this, names, descriptions);

        Dialog choiceDialog = new AlertDialog.Builder(this)
                .setSingleChoiceItems(adapter, selectedId, new PriceChangedClickListener(this))
                .setOnCancelListener(new ShowDialog2OnCancelListener(this)).create();

        choiceDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return choiceDialog;
    }

    private void startPayment() {
        // Accepting the payment dialog and a direct payment start without a built payment.
        if (paymentResult == null) {
            // Building needs mpService, so without a bound service paymentResult stays null and
            // the else branch cancels the flow.
            buildPaymentRequest();
        }
        // Without a finish key, resultReported is set before the payment starts, so a later
        // completePayment or cancel skips Payment.reportResult.
        if (paymentResult != null && mpService != null) {
            if (finishKey == null) {
                resultReported = true;
            }
            this.mpService.startPayment(paymentResult);
        } else {
            cancel();
        }
    }

    /**
     * Removes the widget dialog, returns RESULT_OK with billing status 4, and reports at most
     * once.
     */
    public void completePayment() {
        removeDialog(13);

        Intent i = new Intent();

        i.putExtra(RESULT_BILLINGSTATUS, 4);
        i.putExtra(RESULT_PRODUCT_NAME, productName);
        i.putExtra(RESULT_SERVICE_ID, serviceId);
        setResult(RESULT_OK, i);

        if (!resultReported) {
            Payment.reportResult(this, 4, serviceId,
                    productName);
            resultReported = true;
        }

        finish();
    }

    /**
     * Formats the button text based on whether VAT is included/appended in the
     * service amount.
     */
    private static String formatPrice(Context context, ActionQueue serviceAction, int creditPriceIndex) {
        // The price's label is used when present; otherwise "amount currency" is built, for
        // example amount 1.99 and currency EUR give "1.99 EUR". Whether VAT is included is read
        // from price 0, not from the selected price, and chooses between the "pay" and "pay_vat"
        // formats.
        PriceOption p = serviceAction.getPrice(creditPriceIndex);
        String amount = p.getLabel();
        if (TextUtils.isEmpty(amount)) {
            amount = p.getAmount() + " " + p.getCurrency();
        }

        String paymentText = null;
        if (serviceAction.getPrice(0).isVatIncluded()) {
            paymentText = String.format(UiUtils.getString(context, "pay", new String[0]),
                    amount);
        } else {
            paymentText = String.format(UiUtils.getString(context, "pay_vat", new String[0]),
                    amount, serviceAction.getVatSuffix());
        }

        return paymentText;
    }

    private void configurePaymentDialog(Dialog dialog) {
        // View ids 8, 6 and 7 come from the dialog factory's layout. The price view and choice
        // button are dereferenced without a null check.
        TextView priceView = (TextView) dialog
                .findViewById(8);
        priceView.setText(formatPrice(this, service, creditPriceIndex));

        String localizedTitle = service.getLocalizedTitle();
        // The terms button is hidden only when both the localized and the default title are blank,
        // since those titles are the terms text shown by dialog 4.
        if (StringUtils.isBlank(localizedTitle) && StringUtils.isBlank(service.getDefaultTitle())) {
            Button termsButton = (Button) dialog.findViewById(6);
            if (termsButton != null) {
                termsButton.setVisibility(View.GONE);
            }
        }

        Button choiceButton = (Button) dialog.findViewById(7);
        // Only virtual-credit services show the choice button, labelled with the selected price's
        // title; otherwise its visibility is left as the layout set it.
        if (service.hasVirtualCredits()) {
            choiceButton.setVisibility(View.VISIBLE);
            PriceOption p = service.getPrice(creditPriceIndex);
            choiceButton.setText(p.getTitle());
        }
    }

    /**
     * Tries the service's localized pending text, then its default, then the "payment_pending"
     * resource, so the result is never empty.
     */
    private String getPendingText() {
        String pendingMsg = null;
        if (service != null) {
            pendingMsg = service.getLocalizedPendingText();
            if (TextUtils.isEmpty(pendingMsg)) {
                pendingMsg = service.getDefaultPendingText();
            }
        }

        if (TextUtils.isEmpty(pendingMsg)) {
            pendingMsg = UiUtils.getString(this, "payment_pending", new String[0]);
        }
        return pendingMsg;
    }

    /**
     * Creates the fetcher and attaches this activity as its listener before validating anything.
     * It returns false when either the service id or the secret is empty.
     */
    public boolean fetchService() {
        this.fetcher = new ServiceFetcher(this, this);
        Logger.logger.info("new fetcher: "
                + fetcher.getClass().getSimpleName());
        fetcher.setListener(this);

        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appSecret)) {
            Logger
                    .warn("No valid serviceId/appsecret found in bundled res or intent extras");
            return false;
        }

        return true;
    }

    @Override
    public void onFetchSuccess(ActionQueue serviceActions) {
        Logger.logger.info("MpActivity.onServiceFetched");
        // Stores the configuration and clears the fetch state before branching. Service type 3
        // goes straight to the widget fallback and skips the multiplier and MpService start.
        this.service = serviceActions;
        this.fetching = false;
        fetchingErrorCode = 0;

        removeDialog(0);

        if (serviceActions.getServiceType() == 3) {
            startWidgetFallback();
        } else {
            // apply credit multipliers
            if (creditsMultiplier != 1.0) {
                // The multiplier is applied to each price in place before the configuration is
                // bundled for MpService, so the service sees the multiplied values.
                Logger.info(String.format("Set credits multiplier to %.2f",
                        creditsMultiplier));
                for (int i = 0; i < serviceActions.getPriceCount(); ++i) {
                    serviceActions.getPrice(i).applyMultiplier(creditsMultiplier);
                }
            }

            Intent serviceIntent = new Intent(this, MpService.class);
            serviceIntent.putExtra("com.fortumo.android.extra.SERVICE", serviceActions.toBundle());
            // MpService receives the whole configuration as a Bundle extra and is also started,
            // not only bound.
            startService(serviceIntent);

            if (serviceActions.hasVirtualCredits()) {
                // Preselects the second-to-last price: with 5 prices the index is 3, and with 1
                // price it is floored at 0.
                creditPriceIndex = Math.max(0, serviceActions.getPriceCount() - 2);
            }

            // A non-consumable product (type 1) with a virtual-credit service ends the flow
            // through onPaymentProcessed with the current, possibly null, paymentResult. With no
            // prices, only a warning is logged and the loading dialog has already been removed.
            if (serviceActions.hasVirtualCredits()
                    && productType == 1) {
                Logger
                        .warn("Could not make payment since non-consumable payments are not supported for services with virtual credit sales");
                onPaymentProcessed(paymentResult);
            } else if (serviceActions.getPriceCount() > 0) {
                // Service type 4 shows the processing dialog, builds the payment now and posts
                // RefreshRunnable after 500 ms. Direct payments show the same dialog and post
                // StartPaymentRunnable after 500 ms. All other services show dialog 2, with the
                // button order option set first so the factory uses it.
                if (serviceActions.getServiceType() == 4) {
                    showDialog(3);
                    buildPaymentRequest();
                    handler.postDelayed(new RefreshRunnable(this), 500);
                } else if (serviceActions.isDirectPayment()) {
                    showDialog(3);
                    handler.postDelayed(new StartPaymentRunnable(this), 500);
                } else {
                    Logger.info("Show payment dialog");
                    dialogFactory.setOption(
                            "DialogFactory.FEATURE_REVERSE_BUTTON_ORDER", String
                                    .valueOf(serviceActions
                                            .getReverseButtonOrder()));
                    removeDialog(0);
                    showDialog(2);

                    Statistics.logEventWithParams("Payment dialog displayed",
                            createAnalyticsParams());
                }
            } else {
                Logger.logger.warn("Price count is "
                        + serviceActions.getPriceCount());
            }
        }
    }

    private void startWidgetFallback() {
        // build a placeholder price
        PriceOption price = new PriceOption();
        // The placeholder price is appended to the service, which must already be set: it comes
        // either from the fetched configuration (type 3) or from Widget.createService.
        price.setId("0");
        price.setCredits("0");
        price.setCurrency("EUR");
        price.setAmount("0.00");
        price.setVatIncluded(true);
        price.setCountry("unknown");
        price.setOperator("unknown");

        service.addPrice(price);

        Payment.Builder builder = new Payment.Builder(service);
        builder.setCarrier(CarrierInfo.getCarrierId(this));
        builder.setProduct(productName, productType);
        builder.setPrice(price);

        // The payment is built from the placeholder price rather than creditPriceIndex. It is
        // saved through the shared DatabaseManager, which is opened and closed around the single
        // save, before the widget dialog (id 13) is shown.
        paymentResult = builder.build();

        // store in db
        DatabaseManager dbHelper = DatabaseManager.getInstance(getApplicationContext());
        SQLiteDatabase db = dbHelper.openDatabase();
        paymentResult.save(db);
        dbHelper.closeDatabase();

        showDialog(13);
    }

    @Override
    public void onFetchFailure(IOException e) {
        Logger.logger.info("MpActivity.onServiceFetchFailure");
        this.fetching = false;
        String errorText = null;

        Map params = new HashMap();
        // -1 is kept for any FetchException code not handled below and is also used for plain
        // IOExceptions.
        int errorCode = -1;

        if (e instanceof FetchException) {
            FetchException fe = (FetchException) e;
            errorCode = fe.getErrorCode();

            params.put("Reason", fe.getMessage());

            // Several codes share one user message. -74 and -2 both show the no-data text, but
            // only -2 logs an event, with the details as the reason. Codes 1, 2 and 21 show the
            // exception message itself, and -9 shows its details.
            switch (errorCode) {
                case -74:
                    errorText = UiUtils.getString(this, "fetching_fail_no_data", new String[0]);
                    break;
                case -72:
                    Statistics.logEventWithParams("Fetching failed (airplane mode)", params);
                    errorText = UiUtils.getString(this, "fetching_fail_airplane_mode_enabled", new String[0]);
                    break;
                case -9:
                    Statistics.logEventWithParams("Fetching failed (disabled country)", params);
                    errorText = fe.getDetails();
                    break;
                case -2:
                    params.put("Reason", fe.getDetails());
                    Statistics.logEventWithParams("Fetching failed (no data)", params);
                    errorText = UiUtils.getString(this, "fetching_fail_no_data", new String[0]);
                    break;
                case 21:
                    Statistics.logEventWithParams("Fetching failed (forced widget fallback)", params);
                    errorText = fe.getMessage();
                    break;
                case 1:
                case 2:
                    errorText = fe.getMessage();
                    break;
                case 5:
                case 6:
                case 31:
                case 51:
                    Statistics.logEventWithParams("Fetching failed (unsupported country)", params);
                    errorText = UiUtils.getString(this, "fetching_fail_unsupported_country", new String[0]);
                    break;
                case 7:
                case 72:
                    Statistics.logEventWithParams("Fetching failed (unsupported network)", params);
                    errorText = UiUtils.getString(this, "fetching_fail_unsupported_network", new String[0]);
                    break;
                default:
                    params.put("Reason", fe.getDetails());
                    Statistics.logEventWithParams("Fetching failed (generic)", params);
                    errorText = UiUtils.getString(this, "fetching_fail_generic", new String[0]);
                    break;
            }

            Logger.error("Service fetch failed: " + fe.getDetails(), fe);
        } else {
            params.put("Reason", "IO error: " + e.getMessage());
            Statistics.logEventWithParams("Fetching failed (generic)", params);
            errorText = UiUtils.getString(this, "fetching_fail_generic", new String[0]);

            Logger.warn("Service fetch failed", e);

            // cannot connect
            errorCode = -1;
        }

        Logger.logger.info("onServiceFetchFailure wutlar: " + params.toString());

        boolean mobile = CarrierInfo.isMobileNetwork(this);
        // The widget fallback needs a mobile network, Widget.enabled and no roaming. It then
        // replaces service and records the error code for the widget dialog. Otherwise the loading
        // dialog is removed, a short toast shows errorText, and failPayment ends the flow.
        if (mobile && Widget.enabled && !CarrierInfo.isRoaming(this)) {
            // start fallback mode
            service = Widget.createService(serviceId, appSecret);

            fetchingErrorCode = errorCode;
            startWidgetFallback();
        } else {
            removeDialog(0);
            Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
            params.put("Error message", "no widget fallback + " + errorText);
            Statistics.logEventWithParams("Fetching failed", params);

            failPayment();
        }
    }

    @Override
    public void onRequestFinished(CardRequest request, Payment payment, int id) {
        // Callbacks whose id differs from requestId are ignored. The fields are checked in
        // priority order: redirect URL, success message, error message, payment, and finally a
        // "network" status.
        if (requestId == id) {
            removeDialog(0);

            if (request.getRedirectUrl() != null) {
                if (actionDialogBuilder != null) {
                    actionDialogBuilder.setMessage(null);
                }

                removeDialog(1);
                mpService.openUrl(request.getRedirectUrl());
            } else if (request.getSuccessMessage() != null) {
                if (actionDialogBuilder != null) {
                    actionDialogBuilder.setMessage(null);
                }

                removeDialog(1);
                // paymentResult must be set here. Status 2 stores the success message in the
                // builder's params and reshows the action dialog; any other status shows a long
                // toast and finishes.
                if (paymentResult.getStatus() == 2) {
                    if (actionDialogBuilder != null) {
                        actionDialogBuilder.getParams().put("__success__",
                                request.getSuccessMessage());
                        showDialog(1);
                    }
                } else {
                    Toast.makeText(this, request.getSuccessMessage(),
                            Toast.LENGTH_LONG).show();
                    finish();
                }
            } else if (request.getErrorMessage() != null) {
                // An error keeps the action dialog open, sets the builder's status and shows a
                // long toast.
                if (actionDialogBuilder != null) {
                    actionDialogBuilder.setStatus(request
                            .getErrorMessage());
                }

                Toast.makeText(this, request.getErrorMessage(),
                        Toast.LENGTH_LONG).show();
            } else if (payment != null) {
                if (actionDialogBuilder != null) {
                    actionDialogBuilder.setMessage(null);
                }

                finish();
            } else {
                if (actionDialogBuilder != null) {
                    actionDialogBuilder
                            .setStatus("network");
                }
            }
        }
    }

    /**
     * Maps a request error code to a toast: -72 shows the airplane-mode text, -73 and -2 show the
     * connection-error text, and any other code shows the unknown-error text.
     */
    @Override
    public void onError(FetchException e) {
        String text;
        switch (e.getErrorCode()) {
            case -72:
                text = UiUtils.getString(this, "fetching_fail_airplane_mode_enabled", new String[0]);
                break;
            case -73:
            case -2:
                text = UiUtils.getString(this, "cc_connection_error", new String[0]);
                break;
            default:
                text = UiUtils.getString(this, "cc_unknown_error", new String[0]);
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Callback for actionDialogBuilder
     */
    @Override
    public void onInputRequired(DialogBase builder) {
        // The builder is kept for onCreateDialog, onPrepareDialog and onSaveInstanceState. A
        // custom icon from the intent overrides its icon.
        actionDialogBuilder = builder;

        int icon = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);

        if (icon != -1) {
            actionDialogBuilder.setIconId(icon);
        }

        // For service type 4 the processing dialog shown by onFetchSuccess is closed once the
        // action dialog is ready.
        if (service.getServiceType() == 4) {
            removeDialog(3);
        }

        // removeDialog discards the cached managed dialog, so showDialog(1) calls onCreateDialog
        // again and builds from the new builder instead of reusing the old view.
        removeDialog(1);
        showDialog(1);
    }

    private void schedulePrompts(Dialog dialog, int idx) {
        // The messages are chosen once per instance, based on the service type when first needed.
        // If service is still null, the two processing strings are used.
        if (processingMessages == null) {
            boolean isRedirect = service != null && service.getServiceType() == 4;

            if (isRedirect) {
                processingMessages = new String[]{};
            } else {
                processingMessages = new String[]{UiUtils.getString(this, "processing2", new String[0]),
                        UiUtils.getString(this, "processing3", new String[0])};
            }
        }

        MessageCycler r = new MessageCycler(this, dialog, idx);
        // The first prompt change happens 5 seconds after scheduling and starts at the index
        // given. The dialog and index are handed to MessageCycler.
        handler.postDelayed(r, 5000);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false means the search key never opens search while this activity is in front.
        return false;
    }

    /**
     * Holds the live objects that cannot go into a Bundle across a configuration change. Its
     * constructor is private, so only the enclosing activity creates it, in
     * onRetainNonConfigurationInstance.
     */
    public static class RetainedState {
        private FetchService fetcher;
        private Payment paymentResult;
        private int requestId;

        private RetainedState(FetchService fetcher, Payment paymentResult, int requestId) {
            this.fetcher = fetcher;
            this.paymentResult = paymentResult;
            this.requestId = requestId;
        }

        public FetchService getFetcher() {
            return fetcher;
        }

        public Payment getPaymentResult() {
            return paymentResult;
        }

        public int getRequestId() {
            return requestId;
        }
    }

}
