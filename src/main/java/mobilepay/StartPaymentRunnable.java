package mobilepay;

/**
 * Runnable for doing the activity's startPayment operation.
 */
class StartPaymentRunnable implements Runnable {

    /**
     * The payment activity this runnable acts on.
     */
    public final MpActivity activity;

    public StartPaymentRunnable(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Runs startPayment on whatever thread executes this runnable.
        MpActivity.callStartPayment(activity);
    }
}
