/*
 * Ends the Statistics session of an MpActivity after a fixed delay; it is meant to run on its own
 * background thread.
 */
package mobilepay;

import payment.lib.Logger;

class DelayedSessionEndRunnable implements Runnable {

    /**
     * The activity instance all fields and methods of this runnable are bound
     * to.
     */
    public final MpActivity activity;

    /**
     * The activity is kept for the whole delay, so it stays reachable until run finishes.
     */
    public DelayedSessionEndRunnable(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // Blocks its thread for five seconds before ending the session, so it must not run on
            // the UI thread.
            Thread.sleep(5000);
            // The application context is passed, so ending the session does not depend on the
            // activity still being shown after the delay.
            Statistics.endSession(activity.getApplicationContext());
        } catch (InterruptedException e) {
            // When interrupted, only the error is logged and the session is not ended.
            Logger.Errors.log("Error during wutlar delay.");
        }
    }
}
