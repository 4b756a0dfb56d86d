/*
 * Builds a PaymentDialog for a card form from a Bundle, shows it on a plain activity, fills fields
 * by view id and presses view 4. It then checks the field errors and the actions handed to the
 * event handler. Every test starts with the default form from showForm, and a test that needs
 * extra parameters shows a second form, which field() then reads. Input that is refused never
 * reaches onAction, so an empty sent list means the form kept it back.
 */
package payment.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mp.lib.model.Action;
import mp.lib.model.CardRequest;

/**
 * The card form refuses what it should: required fields left empty, a number that fails its check
 * digit, a month that has passed or does not exist, a security code of the wrong length, a value
 * against its parameter's pattern; a good card is sent as the "confirm" request.
 */
@RunWith(RobolectricTestRunner.class)
public class CardFormTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Every action the form hands to onAction, in order.
     */
    private final List<Action> sent = new ArrayList<Action>();
    /**
     * The dialog most recently shown; show replaces it.
     */
    private Dialog dialog;

    /**
     * The dialog of an "add_credit_card" answer whose "confirm" request asks for the card, as
     * PaymentDialog.toBundle writes it.
     */
    static PaymentDialog cardDialog() {
        return cardDialog("");
    }

    /**
     * moreParams is spliced into the confirm action's params JSON array just before its closing
     * bracket, so it must start with a comma.
     */
    static PaymentDialog cardDialog(String moreParams) {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.key.ATYPE", "CC");
        bundle.putString("com.fortumo.android.key.ACTION_NAME", "add_credit_card");
        bundle.putBundle("com.fortumo.android.bundle.VALUES", new Bundle());
        bundle.putString("com.fortumo.android.key.ACTIONS", "[{\"name\":\"add_credit_card\",\"type\":\"card\"},"
                + "{\"name\":\"confirm\",\"type\":\"card\",\"params\":[{\"name\":\"card_holder_name\",\"required\":true},"
                + "{\"name\":\"card_number\",\"required\":true},{\"name\":\"card_expiration_date\",\"required\":true},"
                + "{\"name\":\"card_cvv\",\"required\":true},{\"name\":\"card_holder_zip\",\"pattern\":\"[0-9]{5}\"}" + moreParams + "]}]");
        // Throws ClassCastException when restore returns a dialog of another type.
        return (PaymentDialog) DialogRestorer.restore(null, null, bundle);
    }

    @Before
    public void showForm() {
        show(cardDialog());
    }

    private void show(PaymentDialog form) {
        // Only onAction matters to these tests: getEncryptor gives null and onEvent ignores
        // everything.
        form.setEventHandler(new UiEventListener() {
            public crypto.Encryptor getEncryptor() {
                return null;
            }

            public void onAction(Action action) {
                sent.add(action);
            }

            public void onEvent(String event) {
            }
        });
        DialogFactory factory = new DefaultDialogFactory(activity);
        // createDialog and then bindDialog, in the same order as DialogRestoreTest.show.
        dialog = form.createDialog(activity, factory);
        form.bindDialog(activity, dialog, factory);
        dialog.show();
    }

    private TextView field(int id) {
        return (TextView) dialog.findViewById(id);
    }

    private void fill(String holder, String number, String expiry, String cvv, String zip) {
        field(1001).setText(holder);
        field(1002).setText(number);
        field(1003).setText(expiry);
        field(1004).setText(cvv);
        field(1007).setText(zip);
        // Each call sets all five fields before pressing submit, so no value from an earlier round
        // remains.
        dialog.findViewById(4).performClick();
    }

    @Test
    public void refusesEmptyAndInvalidFields() {
        // All empty: the required fields get Required, while the zip, which has only a pattern,
        // gets no error.
        fill("", "", "", "", "");
        assertTrue(sent.isEmpty());
        assertEquals("Required", field(1001).getError().toString());
        assertEquals("Required", field(1002).getError().toString());
        assertEquals("Required", field(1004).getError().toString());
        assertNull(field(1007).getError());

        // A number whose check digit fails, a month 13, a two-digit code, and a four-digit zip
        // against [0-9]{5}.
        fill("Ann Smith", "4111 1111 1111 1112", "13/30", "12", "1234");
        assertTrue(sent.isEmpty());
        assertEquals("This card number is not valid", field(1002).getError().toString());
        assertEquals("Enter a month and year to come, as MM/YY", field(1003).getError().toString());
        assertEquals("The security code has 3 or 4 digits", field(1004).getError().toString());
        assertEquals("This value is not valid", field(1007).getError().toString());

        // The number now passes and its error clears, but 01/20 has passed and five digits are too
        // many for the code, so still nothing is sent.
        fill("Ann Smith", "4111111111111111", "01/20", "12345", "12345");
        assertTrue(sent.isEmpty());
        assertNull(field(1002).getError());
        assertNotNull(field(1003).getError());
        assertNotNull(field(1004).getError());
    }

    /**
     * With __state__ given an empty value, the required card_holder_city after the state parameter
     * must still get Required on view 1006.
     */
    @Test
    public void stateNotApplicableStillChecksTheFieldsAfterIt() {
        PaymentDialog form = cardDialog(",{\"name\":\"card_holder_state\"},{\"name\":\"card_holder_city\",\"required\":true}");
        form.putParam("__state__", "");
        show(form);
        fill("Ann Smith", "4111111111111111", "12/39", "123", "");
        assertTrue(sent.isEmpty());
        assertEquals("Required", field(1006).getError().toString());
    }

    /**
     * A valid card produces exactly one confirm action carrying the entered values.
     */
    @Test
    public void sendsAGoodCard() {
        fill("Ann Smith", "4111111111111111", "12/39", "123", "");

        // On screen the number is shown in groups of four, while the parameter sent carries the
        // digits only.
        assertEquals("4111 1111 1111 1111", field(1002).getText().toString());
        assertEquals(1, sent.size());
        CardRequest confirm = (CardRequest) sent.get(0);
        assertEquals("confirm", confirm.getName());
        assertEquals("4111111111111111", confirm.getParameter("card_number").getValue());
        assertEquals("12/39", confirm.getParameter("card_expiration_date").getValue());
        // An empty optional zip is sent as null, not as an empty string.
        assertNull(confirm.getParameter("card_holder_zip").getValue());
    }
}
