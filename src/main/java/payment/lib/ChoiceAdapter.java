/*
 * List adapter for a single-choice list that shows each name, adding its description on a second
 * line when there is one. Names and descriptions are parallel arrays read by position.
 */
package payment.lib;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/**
 * Rows of a single-choice list: each name, with its description on a second line when it has one.
 */
public class ChoiceAdapter extends BaseAdapter {

    private final String[] names;
    /**
     * Indexed by the same position as names, so it must have at least as many entries.
     */
    private final String[] descriptions;

    public ChoiceAdapter(Context context, String[] names, String[] descriptions) {
        this.names = names;
        this.descriptions = descriptions;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id, so ids are not stable if the arrays change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as is; it must come from the same single-choice layout for the
        // cast to hold.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        String description = descriptions[position];
        // For example "Card" with "Visa" shows "Card\nVisa", while an empty or null description
        // shows just "Card".
        row.setText(TextUtils.isEmpty(description) ? names[position] : names[position] + "\n" + description);
        return row;
    }
}
