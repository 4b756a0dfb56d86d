/*
 * Turns a button press into a form submission that names the pressed button. The builder must be
 * set with setBuilder before a click. It is not part of the bundle, so a pane rebuilt from one has
 * no builder until setBuilder is called again.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * A button that answers the form with its text: a click submits the builder's form, which sends
 * the text as "selection" along with the other panes' values.
 */
public class SelectionPane extends DialogPane {

    private String selection;
    private boolean selected;
    private ActionDialogBuilder builder;

    public SelectionPane(String selection) {
        this.selection = selection;
    }

    public SelectionPane(Bundle bundle) {
        selection = bundle.getString("com.fortumo.android.key.SELECTION");
    }

    public void setBuilder(ActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public View createView(Context context, DialogFactory dialogFactory) {
        Button button = new Button(context);
        button.setText(selection);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selected is true only while triggerSubmit runs. So getValue returns this
                // button's text only during the submit this click started, and every other call
                // gives null.
                selected = true;
                ActionDialogBuilder.triggerSubmit(builder);
                selected = false;
            }
        });
        return button;
    }

    @Override
    public Bundle collectFromView(View contentPane) {
        return toBundle();
    }

    @Override
    public boolean validate(View contentPane) {
        return true;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.key.SELECTION", selection);
        return bundle;
    }

    @Override
    public boolean isRemembered() {
        return false;
    }

    @Override
    public String getParamName() {
        return "selection";
    }

    @Override
    public String getValue(View contentPane) {
        return selected ? selection : null;
    }
}
