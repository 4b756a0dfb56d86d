/*
 * Builds a date dialog that starts on the current date and passes the picked date straight to the
 * hosting activity.
 */
package app.rooms;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Date picker opening on today; the picked date goes to the host activity, which must implement
 * DatePickerDialog.OnDateSetListener.
 */
public class DatePickerFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // The cast runs when the dialog is built, so a host that is not a listener throws here
        // rather than when a date is set; Calendar months are 0-based, as DatePickerDialog
        // expects.
        return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }
}
