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

import java.util.Calendar;
import java.util.GregorianCalendar;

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
        shadowOf(Looper.getMainLooper()).idle();
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row, as the user does. */
    private void tap(String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == settings.findPreference(key)) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int taskCount() {
        Cursor cursor = context.getContentResolver().query(MyTaskContentProvider.TASKS_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void preferencesAreWrittenUnderTheKeysTheAppReads() {
        tap("showdaily");
        tap("showCompleted");
        tap("startDay");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertFalse(prefs.getBoolean("showdaily", true));
        assertTrue(prefs.getBoolean("showCompleted", false));
        GregorianCalendar weekStart = new GregorianCalendar();
        weekStart.setTimeInMillis(new TaskManager().getWeekStartMillis(context));
        assertEquals(Calendar.FRIDAY, weekStart.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void backupIsExportedThenImported() {
        new BackupManager().populateFromFile("default", context);
        int tasks = taskCount();
        tap("exportBackup");
        context.getContentResolver().delete(MyTaskContentProvider.TASKS_URI, null, null);

        tap("importBackup");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tasks, taskCount());
    }

    @Test
    public void allTasksAreDeletedOnlyAfterConfirming() {
        ContentValues values = new ContentValues();
        values.put("zone", "Daily");
        values.put("summary", "Make the beds");
        values.put("description", "");
        context.getContentResolver().insert(MyTaskContentProvider.TASKS_URI, values);

        tap("deleteAllTasks");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, taskCount());
        tap("deleteAllTasks");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, taskCount());
    }
}
