/*
 * Edits one room's name and colour, or creates a room when no id is given, and deletes the room
 * after confirmation through DeleteRoomDialogFragment. The colour spinner's positions index the
 * colours array, so room_colours and room_colour_names must list the same colours in the same
 * order. Done checks the name, saves through saveRoom and finishes with RESULT_OK. Delete finishes
 * whether or not a row was removed.
 */
package uk.co.seltalin.cleaningorganiser;

import android.content.ContentValues;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.rooms.RoomRepository;
import database.RoomTable;
import database.TaskDatabaseHelper;

/**
 * Adds a room, or edits the name and colour of the room whose _id comes in the "roomId" extra.
 * The colour is stored as a packed colour in decimal text, as the task list reads it.
 */
public class EditRoomDetailActivity extends AppCompatActivity
        implements DeleteRoomDialogFragment.DeleteRoomListener {

    public EditText roomNameText;
    public Spinner colourSpinner;
    public Long roomId;
    public int[] colours;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.room_edit);

        roomNameText = (EditText) findViewById(R.id.room_name);
        colourSpinner = (Spinner) findViewById(R.id.room_colour);

        // Colours are resolved into ints once, and the TypedArray is recycled as soon as it has
        // been read.
        TypedArray colourArray = getResources().obtainTypedArray(R.array.room_colours);
        colours = new int[colourArray.length()];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = colourArray.getColor(i, 0);
        }
        colourArray.recycle();
        colourSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.room_colour_names)));

        if (getIntent().hasExtra("roomId")) {
            // EditRoomActivity puts the id from RoomRepository.getRoomId here; a value of any
            // other type would fail this cast.
            roomId = (Long) getIntent().getSerializableExtra("roomId");
            // details[0] is the room name and details[1] its colour as decimal text.
            String[] details = new RoomRepository().getRoomDetails(String.valueOf(roomId), this);
            roomNameText.setText(details[0]);
            for (int i = 0; i < colours.length; i++) {
                // Matches by decimal text: a stored "-65536" selects the entry whose colour int is
                // -65536. With no match, the spinner stays on its first entry.
                if (String.valueOf(colours[i]).equals(details[1])) {
                    colourSpinner.setSelection(i);
                }
            }
        }
    }

    /**
     * A new room is added through RoomRepository first, then name and colour are written to its row.
     */
    public final void saveRoom() {
        String name = roomNameText.getText().toString();
        // A new room gets its row and id from addRoom. Keeping roomId means a second save updates
        // that row instead of adding another.
        if (roomId == null) {
            roomId = new RoomRepository().addRoom(name, this);
        }
        ContentValues values = new ContentValues();
        values.put(RoomTable.ROOM_COLUMN_NAME, name);
        // The spinner position picks the colour, stored as decimal text so that onCreate can match
        // it again.
        values.put(RoomTable.COLUMN_COLOUR, String.valueOf(colours[colourSpinner.getSelectedItemPosition()]));
        TaskDatabaseHelper dbHelper = new TaskDatabaseHelper(this);
        dbHelper.getWritableDatabase().update(RoomTable.TABLE_NAME, values, RoomTable.COLUMN_ID + " = ?",
                new String[]{String.valueOf(roomId)});
        // Each write opens and closes its own helper, so no database stays open between saves.
        dbHelper.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.delete_icon, menu);
        getMenuInflater().inflate(R.menu.done_icon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete) {
            DeleteRoomDialogFragment dialog = new DeleteRoomDialogFragment();
            dialog.show(getFragmentManager(), "dialog");
            return true;
        } else if (id == R.id.action_done) {
            // An empty name only shows a toast: the screen stays open and nothing is saved.
            if (TextUtils.isEmpty(roomNameText.getText().toString())) {
                Toast.makeText(this, getString(R.string.please_insert_room_name), Toast.LENGTH_LONG).show();
            } else {
                saveRoom();
                setResult(RESULT_OK);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfirmDelete() {
        // A room not yet saved has no row to delete.
        if (roomId != null) {
            TaskDatabaseHelper dbHelper = new TaskDatabaseHelper(this);
            dbHelper.getWritableDatabase().delete(RoomTable.TABLE_NAME, RoomTable.COLUMN_ID + " = ?",
                    new String[]{String.valueOf(roomId)});
            dbHelper.close();
        }
        // The screen closes after a confirmed delete, even when the room was never saved.
        finish();
    }
}
