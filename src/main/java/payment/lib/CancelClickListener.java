package payment.lib;

import android.app.Dialog;
import android.view.View;

class CancelClickListener implements View.OnClickListener {

    /**
     * The action dialog builder all fields and methods of this listener are
     * bound to.
     */
    public final ActionDialogBuilder owner;

    /**
     * The dialog instance of this listener.
     */
    public final Dialog dialog;

    /**
     * Create a new cancellation button listener.
     *
     * @param owner  The action dialog builder instance to use.
     * @param dialog The dialog instance.
     */
    public CancelClickListener(ActionDialogBuilder owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Uses cancel rather than dismiss, so the dialog's cancel listener fires just as it does
        // for the back key.
        dialog.cancel();
    }
}
