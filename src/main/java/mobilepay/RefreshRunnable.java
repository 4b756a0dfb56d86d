package mobilepay;

/**
 * Runnable for doing the activity's trackPaymentAccepted operation.
 */
class RefreshRunnable implements Runnable {
    /**
     * The payment activity this runnable acts on.
     */
    public final MpActivity activity;

    public RefreshRunnable(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Only calls trackPaymentAccepted, on whatever thread runs this.
        MpActivity.callTrackPaymentAccepted(activity);
    }
}
