/*
 * Interface through which payment code gets its dialogs and check boxes, so the look can change
 * while the view ids that listeners search for stay fixed.
 */
package payment.lib;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;

/**
 * Makes the SDK's dialogs. Button arrays are ordered {positive, neutral, negative}; their buttons
 * get the view ids 4, 6 and 5, and a null label leaves the button out.
 */
public interface DialogFactory {

    Dialog createLayoutDialog(String title, String[] buttons, View content, View.OnClickListener listener);

    CheckBox createCheckBox();

    Dialog createChoiceDialog(String text, String[] buttons, View.OnClickListener listener);

    Dialog createIconDialog(String text, Drawable icon, View.OnClickListener listener);

    Dialog createMessageDialog(String text, View.OnClickListener listener);

    Dialog createSimpleDialog(String text);

    /**
     * True when dialogs must add their own back button.
     */
    boolean hasBackButton();

    /**
     * Takes string options such as the footer text, an alternative button text or "true" to
     * reverse the buttons.
     */
    void setOption(String key, String value);
}
