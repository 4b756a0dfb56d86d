package mobilepay;

import android.app.Dialog;
import android.widget.TextView;

/**
 * Puts processing message number index into the dialog's text view with id 1, then schedules
 * itself for index + 1, so the messages advance one per run.
 */
class MessageCycler implements Runnable {

    public final MpActivity activity;

    public final Dialog dialog;

    public final int index;

    public MessageCycler(MpActivity activity, Dialog dialog, int index) {
        this.activity = activity;
        this.dialog = dialog;
        this.index = index;
    }

    @Override
    public void run() {
        if (dialog.isShowing()) {
            // Once index passes the last message nothing is scheduled, which ends the chain; a
            // closed dialog ends it too.
            if (index < MpActivity.getProcessingMessages(activity).length) {
                TextView textView = (TextView) dialog
                        .findViewById(1);
                textView.setText(MpActivity.getProcessingMessages(activity)[index]);
                MpActivity.callSchedulePrompts(activity, dialog, index + 1);
            }
        }
    }
}
