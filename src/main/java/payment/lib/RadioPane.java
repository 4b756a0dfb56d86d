/*
 * Shows fixed HTML text with tappable links inside a dialog form and sends no value. Its bundle
 * holds only the text.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

/**
 * A text shown in the form (HTML, links can be followed). It sends no value.
 */
public class RadioPane extends DialogPane {

    private String text;

    public RadioPane(String text) {
        this.text = text;
    }

    public RadioPane(Bundle bundle) {
        text = bundle.getString("com.fortumo.android.key.TEXT");
    }

    @Override
    public View createView(Context context, DialogFactory dialogFactory) {
        TextView view = new TextView(context);
        // A null text is shown as empty instead of being passed to Html.fromHtml.
        view.setText(Html.fromHtml(text == null ? "" : text));
        // Without a link movement method, the links in the text would not react to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setTextSize(16);
        return view;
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
        bundle.putString("com.fortumo.android.key.TEXT", text);
        return bundle;
    }

    @Override
    public boolean isRemembered() {
        return false;
    }

    @Override
    public String getParamName() {
        // A null name and a null value leave this pane out of what the form sends.
        return null;
    }

    @Override
    public String getValue(View contentPane) {
        return null;
    }
}
