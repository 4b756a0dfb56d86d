/*
 * Walks a room through EditRoomActivity and EditRoomDetailActivity: adding it, reading it back
 * into the form, editing it, and deleting it. Results are checked in storage through
 * RoomRepository rather than on screen. openFromList starts the detail screen from the first row
 * of the room list; in this test only one room exists at a time. Deleting must wait for the
 * positive button of the confirmation dialog.
 */
package uk.co.seltalin.cleaningorganiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.rooms.RoomRepository;

@RunWith(RobolectricTestRunner.class)
public class RoomScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RoomRepository rooms = new RoomRepository();

    private String colourOf(String roomName) {
        // getRoomDetails takes the id as a string; element 1 is the colour, stored as the decimal
        // text of the int.
        return rooms.getRoomDetails(String.valueOf(rooms.getRoomId(roomName, context)), context)[1];
    }

    private EditRoomDetailActivity openFromList() {
        EditRoomActivity list = Robolectric.buildActivity(EditRoomActivity.class).setup().get();
        // Row 0 is the only room here, first Kitchen and then Scullery.
        shadowOf((ListView) list.findViewById(R.id.room_list)).performItemClick(0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(EditRoomDetailActivity.class, detail).setup().get();
    }

    @Test
    public void roomIsAddedListedEditedAndDeletedOnlyAfterConfirming() {
        EditRoomActivity list = Robolectric.buildActivity(EditRoomActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.add_new_room);
        EditRoomDetailActivity add = Robolectric.buildActivity(EditRoomDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        add.roomNameText.setText("Kitchen");
        add.colourSpinner.setSelection(3);
        shadowOf(add).clickMenuItem(R.id.action_done);
        assertTrue(add.isFinishing());
        // Spinner position 3 must store the int Color.parseColor gives for that hex value. With FF
        // alpha the int is negative, so the stored text starts with a minus sign.
        assertEquals(String.valueOf(Color.parseColor("#FF43A047")), colourOf("Kitchen"));

        EditRoomDetailActivity edit = openFromList();
        assertEquals("Kitchen", edit.roomNameText.getText().toString());
        // Reopening maps the stored colour back to the same spinner position.
        assertEquals(3, edit.colourSpinner.getSelectedItemPosition());
        edit.roomNameText.setText("Scullery");
        edit.colourSpinner.setSelection(4);
        shadowOf(edit).clickMenuItem(R.id.action_done);
        // Saving an edited room updates its row instead of adding one, so only the new name
        // remains.
        assertEquals(Arrays.asList("Scullery"), rooms.getRoomNames(context));
        assertEquals(String.valueOf(Color.parseColor("#FF1E88E5")), colourOf("Scullery"));

        EditRoomDetailActivity delete = openFromList();
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        // The idle lets the confirmation dialog show before its button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button must leave the room in place.
        assertEquals(Arrays.asList("Scullery"), rooms.getRoomNames(context));
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the positive button deletes the room, and the detail screen then finishes.
        assertEquals(Collections.emptyList(), rooms.getRoomNames(context));
        assertTrue(delete.isFinishing());
    }
}
