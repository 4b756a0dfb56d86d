/*
 * Base for one section of a form dialog. Its view is made by createView, checked by validate, and
 * read by getValue or collectFromView. The pane is saved with toBundle, so a rebuilt form can
 * restore it.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * One part of an ActionDialogBuilder form. It makes its view, checks and reads it, and writes
 * itself to a Bundle that its Bundle constructor reads back.
 */
public abstract class DialogPane {

    public abstract View createView(Context context, DialogFactory dialogFactory);

    /**
     * Takes the current input from the view and returns the pane as toBundle does.
     */
    public abstract Bundle collectFromView(View contentPane);

    /**
     * Checks the input in the content view; false means the form must not be sent yet.
     */
    public abstract boolean validate(View contentPane);

    public abstract Bundle toBundle();

    /**
     * True when the entered value should be kept and offered again later.
     */
    public abstract boolean isRemembered();

    public abstract String getParamName();

    public abstract String getValue(View contentPane);
}
