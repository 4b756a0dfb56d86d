/*
 * Shows all room names, sorted, in a list dialog and opens the main task list on the tapped room.
 */
package app.rooms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import uk.co.seltalin.cleaningorganiser.MainListActivity;
import uk.co.seltalin.cleaningorganiser.R;

/**
 * Lets the user pick a room; the task list then opens on that room's tasks through the
 * filterRoom extra.
 */
public class RoomFilterDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rooms are read once, when the dialog is built; this one list backs both the shown items
        // and the lookup by index, so which always maps to the name the user saw.
        final List<String> roomNames = new RoomRepository().getRoomNames(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.filter_by_room).setItems(roomNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each pick starts a new MainListActivity instead of returning a result; the
                // filter travels only as the room's name, not its _id.
                Intent intent = new Intent(getActivity(), MainListActivity.class);
                intent.putExtra("filterRoom", roomNames.get(which));
                startActivity(intent);
            }
        });
        return builder.create();
    }
}
