package payment.lib;

import android.view.View;

class SubmitClickListener implements View.OnClickListener {

    /**
     * The action dialog builder all fields and methods of this listener are
     * bound to.
     */
    public final ActionDialogBuilder owner;

    public SubmitClickListener(ActionDialogBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Validation runs first. The positive listener is called only if every pane passes.
        ActionDialogBuilder.triggerSubmit(owner);
    }
}
