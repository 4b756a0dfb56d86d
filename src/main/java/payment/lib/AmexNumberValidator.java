/*
 * Card type for CardNumberFormat: the digit grouping goes to the base class, and matches needs
 * more than two characters, so "34" alone does not match.
 */
package payment.lib;

class AmexNumberValidator extends CardNumberFormat.CardType {

    public final PaymentDialog owner;

    public AmexNumberValidator(PaymentDialog owner, int[] groups) {
        super(groups);
        this.owner = owner;
    }

    // American Express numbers start with 34 or 37
    @Override
    public boolean matches(String s) {
        return s.length() > 2 && (s.startsWith("34") || s.startsWith("37"));
    }
}
