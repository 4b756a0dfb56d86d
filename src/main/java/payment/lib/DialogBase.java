/*
 * Base for payment dialogs. It holds the listeners, message, status and a name-to-value map that a
 * subclass uses when it creates and binds its Dialog. Subclasses also write themselves to a
 * Bundle, which DialogRestorer reads back by the type stored in it. Listeners are plain fields and
 * must be set before bindDialog wires the dialog to them.
 */
package payment.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A dialog that asks the user for input during a payment. It builds its Dialog through a
 * DialogFactory, binds it to its listeners, and can be written to a Bundle and rebuilt by
 * DialogRestorer.
 */
public abstract class DialogBase {

    /**
     * Listener fields are written only through the setters below; subclasses call them from their
     * dialogs.
     */
    protected DialogInterface.OnCancelListener cancelListener;
    protected DialogInterface.OnClickListener positiveClickListener;
    protected UiEventListener eventHandler;
    protected String message;
    protected String status;

    /**
     * Values kept by the dialog between its screens, such as the chosen state ("__state__").
     */
    protected final Map values = new HashMap();

    public abstract Dialog createDialog(Context context, DialogFactory factory);

    /**
     * Sets up a dialog made by createDialog (or an earlier one) before it is shown.
     */
    public abstract void bindDialog(Context context, Dialog dialog, DialogFactory factory);

    public abstract Bundle toBundle();

    public abstract void setIconId(int icon);

    /**
     * Gives the live map, so changes made by a caller reach the dialog.
     */
    public Map getParams() {
        return values;
    }

    public String getParam(String name) {
        // The cast throws ClassCastException if a non-String value was stored directly in the map.
        return (String) values.get(name);
    }

    public void putParam(String name, String value) {
        values.put(name, value);
    }

    public void setSubmitListener(DialogInterface.OnClickListener listener) {
        positiveClickListener = listener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setEventHandler(UiEventListener handler) {
        eventHandler = handler;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
