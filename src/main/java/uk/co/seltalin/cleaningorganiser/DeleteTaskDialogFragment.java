package uk.co.seltalin.cleaningorganiser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Confirmation dialog for deleting a task. The host activity must implement DeleteTaskListener.
 */
public class DeleteTaskDialogFragment extends DialogFragment {
	public DeleteTaskListener listener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		// Verify that the host activity implements the callback interface
        try {
            // Instantiate the DeleteTaskListener so we can send events to the host
            listener = (DeleteTaskListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnCompleteListener");
        }
        
        
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.are_you_sure_delete_task)
		// Delete task.
			   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Only OK reaches the host; Cancel just closes the dialog and leaves the
		        	   // task untouched.
		        	   listener.onConfirmDelete();
		           }
		       })
		// Do nothing. 
		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // User cancelled the dialog
		           }
		       });
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	public interface DeleteTaskListener {
        public void onConfirmDelete();
    }
}
