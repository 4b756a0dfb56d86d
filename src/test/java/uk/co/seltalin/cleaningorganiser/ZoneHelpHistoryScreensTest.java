/*
 * Covers three small screens: editing a zone's description, the help text and the history report.
 * The zone test loads the default zones, opens a row's dialog and checks the saved description
 * both through TaskManager and in the list that stayed open. The history test writes tasks and
 * completions straight into the content provider with addTask and addCompletion. It then checks
 * the order and the line format of the report.
 */
package uk.co.seltalin.cleaningorganiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.rooms.TaskManager;
import database.BackupManager;
import uk.co.seltalin.cleaningorganiser.contentprovider.MyTaskContentProvider;

@RunWith(RobolectricTestRunner.class)
public class ZoneHelpHistoryScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void zoneDescriptionIsEditedUnderItsSummary() {
        new BackupManager().populateZonesFromFile("default", context);
        EditZoneActivity activity = Robolectric.buildActivity(EditZoneActivity.class).setup().get();
        ListView zones = activity.findViewById(R.id.zone_list);
        // Column 1 of the list's cursor holds the zone summary, and column 2, read at the end,
        // holds its description.
        assertEquals("Zone 1", ((Cursor) zones.getItemAtPosition(0)).getString(1));

        shadowOf(zones).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView summary = dialog.findViewById(R.id.zone_edit_summary);
        assertEquals("Zone 1", summary.getText().toString());
        // The summary is shown but cannot be edited, so only the description can change.
        assertFalse(summary.onCheckIsTextEditor());
        ((EditText) dialog.findViewById(R.id.zone_edit_description)).setText("Landing and stairs");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Landing and stairs", new TaskManager().getZoneDescription(context, "Zone 1"));
        // The list that stayed open shows the new description without being rebuilt.
        assertEquals("Landing and stairs", ((Cursor) zones.getItemAtPosition(0)).getString(2));
    }

    @Test
    public void helpIsShown() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(context.getString(R.string.help_text),
                ((TextView) activity.findViewById(R.id.help_text)).getText().toString());
    }

    /**
     * Returns the inserted row's URI; its last path segment is the task id that history rows point
     * at.
     */
    private Uri addTask(String summary) {
        ContentValues values = new ContentValues();
        values.put("zone", "Weekly");
        values.put("summary", summary);
        values.put("description", "");
        values.put("last_completed", "0");
        return context.getContentResolver().insert(MyTaskContentProvider.TASKS_URI, values);
    }

    private void addCompletion(Uri task, long completed) {
        ContentValues values = new ContentValues();
        values.put("task_id", task.getLastPathSegment());
        // Completion times are stored as millisecond text, like last_completed.
        values.put("completed", String.valueOf(completed));
        context.getContentResolver().insert(MyTaskContentProvider.HISTORY_URI, values);
    }

    @Test
    public void historyReportListsCompletionsNewestFirstWithTheirTask() {
        long day = 86400000L;
        long now = System.currentTimeMillis();
        Uri oven = addTask("Clean the oven");
        Uri windows = addTask("Wash the windows");
        // The inserts come in mixed order. Newest first they run: windows now, oven 10 days back,
        // windows 20 days back, oven 400 days back.
        addCompletion(oven, now - 10 * day);
        addCompletion(windows, now);
        addCompletion(oven, now - 400 * day);
        addCompletion(windows, now - 20 * day);

        HistoryReport activity = Robolectric.buildActivity(HistoryReport.class).setup().get();
        ListView history = activity.findViewById(R.id.history_list);
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        // All four appear, so even a completion 400 days old is kept in the report.
        assertEquals(4, history.getCount());
        // Each line is the completion date in the device's short format, then two spaces, then the
        // task's summary.
        assertEquals(dateFormat.format(new Date(now)) + "  Wash the windows", history.getItemAtPosition(0));
        assertEquals(dateFormat.format(new Date(now - 10 * day)) + "  Clean the oven", history.getItemAtPosition(1));
        // The last line is the oldest completion and is checked only by its task.
        assertTrue(((String) history.getItemAtPosition(3)).endsWith("Clean the oven"));
    }
}
