/*
 * Watches a text field as it changes, recoloring it red while a subclass's isValid rejects text of
 * at least span characters. In every other case it restores the colors the field had when the
 * watcher was made.
 */
package payment.lib;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * Checks a field as it is typed: once its text is span characters long, an invalid text shows in
 * red until it is valid again.
 */
public abstract class FieldValidator implements TextWatcher {

    private final TextView view;
    private final int span;
    private final ColorStateList colors;

    public FieldValidator(View view, int span) {
        this.view = (TextView) view;
        this.span = span;
        // The whole color list is kept, not one color, so restoring brings back the field's
        // state-dependent colors.
        this.colors = this.view.getTextColors();
    }

    public abstract boolean isValid(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Short text is never flagged: with span 15 and 10 characters typed, the field keeps its
        // colors even if isValid would fail.
        if (s.length() >= span && !isValid(s.toString())) {
            view.setTextColor(Color.RED);
        } else {
            view.setTextColor(colors);
        }
    }
}
