/*
 * Drives the settings screen through its preference rows and checks the results through the app's
 * own readers: default shared preferences, TaskManager and the task content provider. openSettings
 * builds a fresh SettingsActivity before every test and keeps its fragment. tap finds a
 * preference's row and clicks it, and any dialog it opens is then answered through Robolectric's
 * shadows. The main looper is drained after each click and each answer, because that is where
 * their results are posted. tasks renders the provider's rows as strings, so a whole table can be
 * compared before and after an action.
 */
package uk.co.seltalin.cleaningorganiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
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
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PreferenceFragment settings;

    @Before
    public void openSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Drains posted work so the fragment the activity adds is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The settings fragment is placed in the activity's content view, so it is found by
        // android.R.id.content.
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row, as the user does. */
    private void tap(String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == settings.findPreference(key)) {
                // A click by row position runs the preference's own click handling, such as
                // flipping a check box or opening its dialog; a key with no row clicks nothing.
                screen.onItemClick(null, null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each task's summary, zone, last completed and room, in summary order. */
    private List<String> tasks() {
        // Sorting by summary gives a stable order, so two snapshots can be compared with equals.
        Cursor c = context.getContentResolver().query(MyTaskContentProvider.TASKS_URI, new String[]{"summary", "zone", "last_completed", "room"}, null, null, "summary");
        List<String> tasks = new ArrayList<String>();
        while (c.moveToNext()) {
            // A null column becomes the text null, so rows with no room or no completion still
            // compare.
            tasks.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        }
        c.close();
        return tasks;
    }

    @Test
    public void preferencesAreWrittenUnderTheKeysTheAppReads() {
        // Each tap flips a check box. The reads below use the opposite defaults, so a key that was
        // never written makes the test fail.
        tap("showdaily");
        tap("showCompleted");
        tap("startDay");
        // The final assertion expects the item at position 5 of this dialog to make weeks start on
        // Friday.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertFalse(prefs.getBoolean("showdaily", true));
        assertTrue(prefs.getBoolean("showCompleted", false));
        GregorianCalendar weekStart = new GregorianCalendar();
        // The week start is read back through TaskManager, so the test proves the app reads the
        // key the screen writes.
        weekStart.setTimeInMillis(new TaskManager().getWeekStartMillis(context));
        assertEquals(Calendar.FRIDAY, weekStart.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void backupIsExportedThenImported() {
        // Completing one task of the loaded data puts a nonzero last completed value into what
        // must survive the round trip.
        new BackupManager().populateFromFile("default", context);
        new TaskManager().markCompleted(Screens.taskUri(context, "Clean the oven"), context);
        List<String> exported = tasks();
        tap("exportBackup");
        // With the table emptied, every row seen afterwards can only come from the import.
        context.getContentResolver().delete(MyTaskContentProvider.TASKS_URI, null, null);

        tap("importBackup");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(exported, tasks());
    }

    @Test
    public void allTasksAreDeletedOnlyAfterConfirming() {
        ContentValues values = new ContentValues();
        values.put("zone", "Daily");
        values.put("summary", "Make the beds");
        values.put("description", "");
        context.getContentResolver().insert(MyTaskContentProvider.TASKS_URI, values);

        tap("deleteAllTasks");
        // Cancelling must leave the single row in place; only the second, confirmed attempt
        // empties the table.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tasks().size());
        tap("deleteAllTasks");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, tasks().size());
    }
}
