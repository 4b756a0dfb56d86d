/*
 * Exercises the task detail screen for new and existing tasks against the example data that setUp
 * loads before each test. open starts the activity either for a new task, passing only the zone to
 * preselect, or for an existing task by its URI. select and shown work the room or category
 * spinner and the last completed label as a user would. Menu actions are sent as RoboMenuItems,
 * and confirmation dialogs are answered through ShadowAlertDialog followed by Screens.idle. Saved
 * values are checked in the provider only after the controller pauses the activity, so the tests
 * rely on the pause to make the write visible.
 */
package uk.co.seltalin.cleaningorganiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.GregorianCalendar;

import app.rooms.RoomRepository;
import uk.co.seltalin.cleaningorganiser.contentprovider.MyTaskContentProvider;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Screens.exampleDataLoaded(context);
    }

    private ActivityController<TaskDetailActivity> open(Uri task) {
        Intent intent = new Intent(context, TaskDetailActivity.class);
        // With no task URI the activity gets only the zone extra, which the create test expects to
        // find preselected in the category spinner.
        if (task == null) {
            intent.putExtra("uk.co.seltalin.cleaningorganiser.zone", "Weekly");
        } else {
            intent.putExtra("vnd.android.cursor.item/task", task);
        }
        return Robolectric.buildActivity(TaskDetailActivity.class, intent).setup();
    }

    private void select(Spinner spinner, String item) {
        // Each item is compared with equals and every match is selected, so the last of two equal
        // names wins; with no match the selection stays as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
            }
        }
    }

    private String shown(TaskDetailActivity a) {
        return ((TextView) a.findViewById(R.id.lastCompleted)).getText().toString();
    }

    @Test
    public void createRefusesEmptyNameThenSavesOnDone() {
        ActivityController<TaskDetailActivity> c = open(null);
        TaskDetailActivity a = c.get();
        assertEquals("Weekly", ((Spinner) a.findViewById(R.id.category)).getSelectedItem());
        // The undo confirmation is accepted on a task that was never saved, before the empty name
        // is tried.
        a.findViewById(R.id.undo_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // An empty name gives this toast and keeps the screen open.
        assertEquals("Please enter a task name", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        ((EditText) a.findViewById(R.id.task_edit_summary)).setText("Dust the lamps");
        select((Spinner) a.findViewById(R.id.room_spinner), "Kitchen");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(a.isFinishing());
        // The row is looked up by its new name only after the pause, and its room column holds the
        // room's id as text, not its name.
        c.pause();
        Uri saved = Screens.taskUri(context, "Dust the lamps");
        assertEquals("Weekly", Screens.column(context, saved, "zone"));
        assertEquals(String.valueOf(new RoomRepository().getRoomId("Kitchen", context)), Screens.column(context, saved, "room"));
    }

    @Test
    public void editCompleteNowUndoAndHistory() {
        Uri oven = Screens.taskUri(context, "Clean the oven");
        ActivityController<TaskDetailActivity> c = open(oven);
        TaskDetailActivity a = c.get();
        assertEquals("Zone 2", ((Spinner) a.findViewById(R.id.category)).getSelectedItem());
        assertEquals("uncompleted", shown(a));

        // Completing now shows today's date in the device's short date format and adds one history
        // entry, which makes the history heading visible.
        a.findViewById(R.id.complete_now_button).performClick();
        assertEquals(DateFormat.getDateFormat(a).format(new Date()), shown(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.history_text).getVisibility());
        assertEquals(1, ((ListView) a.findViewById(R.id.historyView)).getAdapter().getCount());

        a.findViewById(R.id.undo_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // After the confirmed undo the stored value is the text 0, the label reads uncompleted and
        // the history heading is hidden again.
        assertEquals("0", Screens.column(context, oven, "last_completed"));
        assertEquals("uncompleted", shown(a));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.history_text).getVisibility());

        ((EditText) a.findViewById(R.id.task_edit_summary)).setText("Clean the oven and hob");
        // Saving after the undo writes the new name under the same URI, so the row keeps its
        // identity.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        c.pause();
        assertEquals("Clean the oven and hob", Screens.column(context, oven, "summary"));
    }

    @Test
    public void pickedCompletedDateIsSaved() {
        Uri oven = Screens.taskUri(context, "Clean the oven");
        ActivityController<TaskDetailActivity> c = open(oven);
        c.get().showDatePickerDialog(null);
        Screens.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero here, as in Calendar, so 0 is January.
        picker.updateDate(2024, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // The expected value is local midnight of the picked day in the default time zone. Both
        // the stored millisecond text and the label are checked against it.
        long fifthOfJanuary = new GregorianCalendar(2024, 0, 5).getTimeInMillis();
        assertEquals(DateFormat.getDateFormat(c.get()).format(new Date(fifthOfJanuary)), shown(c.get()));
        c.pause();
        assertEquals(String.valueOf(fifthOfJanuary), Screens.column(context, oven, "last_completed"));
    }

    @Test
    public void deleteAfterConfirming() {
        Uri oven = Screens.taskUri(context, "Clean the oven");
        TaskDetailActivity a = open(oven).get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        Screens.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(a.isFinishing());
        // Once the row is deleted, the test expects null from Screens.column.
        assertNull(Screens.column(context, oven, "summary"));
    }

    @Test
    public void roomAddedFromTheTaskIsStoredWhenPicked() {
        Uri oven = Screens.taskUri(context, "Clean the oven");
        ActivityController<TaskDetailActivity> c = open(oven);
        // The button only starts EditRoomDetailActivity. The room itself is then added straight
        // through RoomRepository while the detail screen is paused.
        c.get().findViewById(R.id.add_room).performClick();
        assertEquals(EditRoomDetailActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        c.pause();
        new RoomRepository().addRoom("Garage", context);
        // The test relies on resume refilling the spinner, so that the new room can be selected.
        c.resume();
        select((Spinner) c.get().findViewById(R.id.room_spinner), "Garage");
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        c.pause();
        // The stored room id is turned back into details, whose first element is the room's name.
        assertEquals("Garage", new RoomRepository().getRoomDetails(Screens.column(context, oven, "room"), context)[0]);
    }
}
