package mobilepay;

import android.content.DialogInterface;

import payment.lib.StateTable;

/**
 * The dialog click listener for selecting the state of the user.
 */
class StateSelectionClickListener implements DialogInterface.OnClickListener {

    /**
     * The payment activity this listener acts on.
     */
    public final MpActivity activity;

    public StateSelectionClickListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (MpActivity.getActionDialogBuilder(activity) != null) {
            // Index 0 stores an empty code. Index n maps to getStates()[n - 1]; for example, 3
            // gives entry 2.
            MpActivity.getActionDialogBuilder(activity).putParam("__state__", which > 0 ? StateTable.getStates()[which - 1].code : "");
        }
    }
}
