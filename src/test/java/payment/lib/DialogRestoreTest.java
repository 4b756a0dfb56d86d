/*
 * Shows dialog builders on a plain activity and sets their inputs. Each builder is then saved with
 * toBundle, its Bundle passed through a Parcel, and the result restored with DialogRestorer. The
 * tests check that parameters, state and actions are equal afterwards. find locates widgets by
 * class in a view tree, so each test relies on the first widget of each class being the one it
 * means.
 */
package payment.lib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

/**
 * What MpActivity relies on across a restart: the dialog builders it saved come back from their
 * Bundle (through a Parcel) with what the user had entered.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogRestoreTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final DialogFactory factory = new DefaultDialogFactory(activity);

    /**
     * The Parcel round trip sends every value through real serialisation, as after a restart,
     * instead of handing back the same objects.
     */
    private static Bundle throughParcel(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    /**
     * Checks the view before its children, so a matching group is returned without looking inside
     * it. The first match in depth-first order wins, and null means none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The restored builder goes through the same three steps before its parameters are compared.
     */
    private Dialog show(DialogBase builder) {
        Dialog dialog = builder.createDialog(activity, factory);
        builder.bindDialog(activity, dialog, factory);
        dialog.show();
        return dialog;
    }

    @Test
    public void actionDialogBuilderKeepsItsPanesAndInput() {
        // Both the dropdown and the radio choice use these options, Monthly/m and Yearly/y.
        ActionDialogBuilder.Option[] options = {new ActionDialogBuilder.Option("Monthly", "m"), new ActionDialogBuilder.Option("Yearly", "y")};
        ActionDialogBuilder builder = new ActionDialogBuilder.Builder()
                .addText("Enter the number to charge.")
                .addInput("msisdn", "Phone number", null, null, "Too short", 7, true, false)
                .addCheckBox("I agree", "agree", false, 1, "Please agree", false)
                .addDropdown("plan", options, 0, 0, null, false)
                .addChoice("period", options, 0, -1, null, false)
                .addSelection("Later")
                .setSubmitText("Send")
                .build();
        Dialog dialog = show(builder);
        // Only one input, check box and spinner exist. The first RadioButton found is Monthly,
        // which gives period=m.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("5551234567");
        find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        find(dialog.getWindow().getDecorView(), Spinner.class).setSelection(1);
        find(dialog.getWindow().getDecorView(), RadioButton.class).setChecked(true);
        Map entered = builder.getParams();
        // Copied into a TreeMap so the keys print sorted. Spinner position 1 gives plan=y, the
        // first radio gives period=m, and the checked box gives agree=true.
        assertEquals("{agree=true, msisdn=5551234567, period=m, plan=y}", new TreeMap(entered).toString());

        // This time restore gets the activity, and the restored builder is shown before its map is
        // compared with the one read from the original.
        DialogBase restored = DialogRestorer.restore(activity, null, throughParcel(builder.toBundle()));
        show(restored);

        assertEquals(entered, restored.getParams());
    }

    @Test
    public void paymentDialogKeepsItsScreenStateAndActions() throws Exception {
        PaymentDialog dialog = CardFormTest.cardDialog();
        // A non-default action state and a __state__ parameter, both of which must come through
        // the Parcel.
        PaymentDialog.setActionState(dialog, 6);
        dialog.putParam("__state__", "CA");

        PaymentDialog restored = (PaymentDialog) DialogRestorer.restore(activity, null, throughParcel(dialog.toBundle()));

        assertEquals("add_credit_card", PaymentDialog.getActionName(restored));
        assertEquals(6, PaymentDialog.getActionState(restored));
        assertEquals("CA", restored.getParam("__state__"));
        // Compared as JSON text, so every field that toJson writes must survive the round trip.
        assertEquals(PaymentDialog.findAction(dialog, "confirm").toJson().toString(),
                PaymentDialog.findAction(restored, "confirm").toJson().toString());
        // findViewById gives null when view 1012 is missing, and getId then throws, so this checks
        // that the shown dialog holds that view.
        assertEquals(1012, show(restored).findViewById(1012).getId());
    }
}
