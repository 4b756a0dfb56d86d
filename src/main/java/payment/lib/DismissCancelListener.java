package payment.lib;

import android.content.DialogInterface;

class DismissCancelListener implements DialogInterface.OnCancelListener {

    /**
     * The action dialog builder of this listener.
     */
    public final ActionDialogBuilder owner;

    /**
     * Create a new cancellation listener that forwards to the builder's one.
     *
     * @param owner The action dialog builder instance to use.
     */
    public DismissCancelListener(ActionDialogBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Does nothing while the builder has no cancel listener. Both getters return the same
        // cancelListener field.
        if (ActionDialogBuilder.getCancelListener(owner) != null) {
            ActionDialogBuilder.getDismissListener(owner).onCancel(dialog);
        }
    }
}
