package mobilepay;

import android.view.View;

/**
 * Closes the activity when the view it is set on is clicked, whatever that view's id.
 */
class FinishOnClickListener implements View.OnClickListener {

    public final MpActivity activity;

    public FinishOnClickListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
