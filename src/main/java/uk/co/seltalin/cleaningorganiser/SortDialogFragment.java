/*
 * Shows a titled list of five sort choices and, on a tap, turns the tapped index into a short sort
 * key, stores it under "sortOrder" in the activity's private preferences and then tells the host
 * through the listener. onAttach fetches the listener from the host before any click can happen,
 * and a host that lacks the interface fails at attach time. The listener gets this fragment so the
 * host can tell which dialog fired.
 */
package uk.co.seltalin.cleaningorganiser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class SortDialogFragment extends DialogFragment {
	/**
	 * Set in onAttach from the host activity and used by the list click handler.
	 */
	public SortOrderListener listener;
	
	public interface SortOrderListener {
        void onSortOrderChanged(DialogFragment dialog);
    }
 
    @Override
    public void onAttach(Activity activity) {
        // Casting here rather than in onCreateDialog means a wrong host fails as soon as the
        // fragment is attached.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SortOrderListener so we can send events to the host
            listener = (SortOrderListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement SortDialogListener");
        }
    }
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		 // The label order must match the switch below: position 0 maps to "comp_old" through
		 // position 4 to "room".
		 String[] arrayItems = { getString(R.string.sort_last_completed_old), 
				 getString(R.string.sort_last_completed_new), 
					getString(R.string.name_asc), 
					getString(R.string.name_desc),
					getString(R.string.sort_room) };
		 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		 builder.setTitle(R.string.sort_order).setItems(arrayItems, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(SortDialogFragment.class.getSimpleName(), "Sort clicked: " + which);
				// Starts as "comp_old", so an index outside 0 to 4 stores that key.
				String sortOrder = "comp_old";
				switch (which) {
				case 0:
					sortOrder = "comp_old";	
					break;
				case 1:
					sortOrder = "comp_new";	
					break;
				case 2:
					sortOrder = "name_asc"; 
					break;
				case 3:
					sortOrder = "name_desc";
					break;
				case 4:
					sortOrder = "room";
					break;
				}
				Log.d(SortDialogFragment.class.getSimpleName(), "Sort clicked: " + sortOrder);
				SharedPreferences.Editor prefEdit = 
	            		getActivity().getSharedPreferences("com.example.cleaningorganiser",
	            				Context.MODE_PRIVATE).edit();
			    prefEdit.putString("sortOrder", sortOrder);
			    // apply() writes to disk in the background but updates the in-memory preferences
			    // at once, so the listener called next already sees the new key.
			    prefEdit.apply();
			    // Called after the preference is written, so the host can read the new order from
			    // preferences.
			    listener.onSortOrderChanged(SortDialogFragment.this);
			}
		});
		
		return builder.create();
	}
}
