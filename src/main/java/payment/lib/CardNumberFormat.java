/*
 * TextWatcher that rewrites a card number field into spaced digit groups after each edit. It
 * strips non-digits and picks the group lengths of the first CardType that matches, or the default
 * groups. It writes the result back only when it differs, guarding against its own re-entrant
 * call.
 */
package payment.lib;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Groups the digits of a card number field as they are typed, such as "4111 1111 1111 1111" or, for
 * a card type with other groups, "3782 822463 10005". A number that no type matches is grouped by
 * four, up to 19 digits.
 */
public class CardNumberFormat implements TextWatcher {

    /**
     * 4 + 4 + 4 + 4 + 3 gives the 19-digit maximum of the default grouping.
     */
    private static final int[] DEFAULT_GROUPS = {4, 4, 4, 4, 3};

    private final CardType[] types;
    /**
     * Set while replace runs, because the replace fires afterTextChanged again and would otherwise
     * recurse.
     */
    private boolean formatting;

    public CardNumberFormat(CardType[] types) {
        this.types = types;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String formatted = format(s.toString());
        // Equal text is left alone; this also ends the second pass that the replace itself
        // triggers.
        if (!formatted.equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }

    /**
     * The digits of the text, grouped by the first type that matches them; other characters are
     * dropped, and so are digits beyond the last group.
     */
    private String format(String text) {
        // For example "4111-1111 11" becomes the digits "4111111111" and then "4111 1111 11".
        String digits = text.replaceAll("[^0-9]", "");
        int[] groups = DEFAULT_GROUPS;
        // The first matching type wins, so the order of the array decides overlapping prefixes.
        for (CardType type : types) {
            if (type.matches(digits)) {
                groups = type.groups;
                break;
            }
        }
        StringBuilder out = new StringBuilder();
        int position = 0;
        for (int i = 0; i < groups.length && position < digits.length(); i++) {
            // The last group may be short; a digit string longer than the total of the groups is
            // cut, so 20 digits under the default grouping keep 19.
            int end = Math.min(digits.length(), position + groups[i]);
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(digits, position, end);
            position = end;
        }
        return out.toString();
    }

    /**
     * A kind of card that is known by its first digits and shows its number in groups of the
     * given lengths.
     */
    public abstract static class CardType {
        final int[] groups;

        public CardType(int[] groups) {
            this.groups = groups;
        }

        public abstract boolean matches(String number);
    }
}
