/*
 * Checks TaskManager's date rules, undo, backup import and database upgrades against the content
 * provider. Zone rotation is driven by the "current" stamp that stampZone writes. Completion
 * windows are driven by last_completed values set through Screens.completedAt. The upgrade tests
 * build an old-format tasktable.db file by hand with a lower user version. The provider's first
 * query then opens that file and upgrades it, and the tests check the migrated rows.
 */
package uk.co.seltalin.cleaningorganiser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.rooms.RoomRepository;
import app.rooms.TaskManager;
import database.BackupManager;
import uk.co.seltalin.cleaningorganiser.contentprovider.MyTaskContentProvider;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TaskManager tm = new TaskManager();

    private void stampZone(int zoneId, long current) {
        // The zone row is matched on zone_id, not _id, and only its current stamp is changed.
        ContentValues values = new ContentValues();
        values.put("current", current);
        context.getContentResolver().update(MyTaskContentProvider.ZONES_URI, values, "zone_id = ?", new String[]{String.valueOf(zoneId)});
    }

    private int count(Uri uri, String selection) {
        Cursor c = context.getContentResolver().query(uri, null, selection, null, null);
        int count = c.getCount();
        // The cursor is closed here so that callers get only the count.
        c.close();
        return count;
    }

    @Test
    public void zoneMovesOnOnceAWeekAndWrapsAround() {
        Screens.exampleDataLoaded(context);
        long weekStart = tm.getWeekStartMillis(context);
        // A zone stamped after the week start stays current.
        stampZone(1, weekStart + 1);
        assertEquals("Zone 1", tm.getCurrentZoneSummary(context));
        // A stamp exactly at the week start counts as stale, so the zone moves on once. The
        // repeated call checks that the move doesn't happen again within the same week.
        stampZone(1, weekStart);
        assertEquals("Zone 2", tm.getCurrentZoneSummary(context));
        assertEquals("Zone 2", tm.getCurrentZoneSummary(context));
        stampZone(1, 0);
        stampZone(2, 0);
        // Zone 5 has the latest stamp, and it is stale, so the next zone wraps round to Zone 1.
        stampZone(5, weekStart - 1);
        assertEquals("Zone 1", tm.getCurrentZoneSummary(context));
    }

    @Test
    public void completionWindows() {
        Screens.exampleDataLoaded(context);
        long now = System.currentTimeMillis();
        // Midnight is inside the daily window, and one millisecond earlier is outside it.
        Screens.completedAt(context, "Wash the dishes", String.valueOf(tm.getLastMidnightMillis()));
        Screens.completedAt(context, "Make the beds", String.valueOf(tm.getLastMidnightMillis() - 1));
        // The weekly window also includes its start and excludes one millisecond before it.
        Screens.completedAt(context, "Vacuum the floors", String.valueOf(tm.getWeekStartMillis(context)));
        Screens.completedAt(context, "Change the bed sheets", String.valueOf(tm.getWeekStartMillis(context) - 1));
        // 86400000 ms is one day. Per the results, 20 days ago falls inside the three-week window
        // and 22 days ago falls outside it.
        Screens.completedAt(context, "Clean the oven", String.valueOf(now - 20L * 86400000));
        Screens.completedAt(context, "Clean out the fridge", String.valueOf(now - 22L * 86400000));
        // Each array is {total, completed}; for example 4 Daily tasks with 1 done today gives {4,
        // 1}.
        assertArrayEquals(new int[]{4, 1}, tm.getDailyCounts(context));
        assertArrayEquals(new int[]{4, 1}, tm.getWeeklyCounts(context));
        assertArrayEquals(new int[]{2, 1}, tm.getThreeWeekCounts(context, "Zone 2"));
        assertArrayEquals(new int[]{2, 0}, tm.getThreeWeekCounts(context, "Zone 3"));
    }

    @Test
    public void undoRestoresTheEarlierCompletionOrNone() {
        Screens.exampleDataLoaded(context);
        Uri oven = Screens.taskUri(context, "Clean the oven");
        Uri fridge = Screens.taskUri(context, "Clean out the fridge");
        ContentValues earlier = new ContentValues();
        earlier.put("task_id", oven.getLastPathSegment());
        // A history row inserted by hand gives the oven an earlier completion for undo to fall
        // back to.
        earlier.put("completed", "1700000000000");
        context.getContentResolver().insert(MyTaskContentProvider.HISTORY_URI, earlier);
        tm.markCompleted(oven, context);
        tm.markCompleted(fridge, context);
        // Undo removes the newest history row. It puts back the previous completion, or "0" with
        // no history left.
        tm.undoCompleted(oven, context);
        tm.undoCompleted(fridge, context);
        assertEquals("1700000000000", Screens.column(context, oven, "last_completed"));
        assertEquals(1, count(MyTaskContentProvider.HISTORY_URI, "task_id = '" + oven.getLastPathSegment() + "'"));
        assertEquals("0", Screens.column(context, fridge, "last_completed"));
        assertEquals(0, count(MyTaskContentProvider.HISTORY_URI, "task_id = '" + fridge.getLastPathSegment() + "'"));
    }

    @Test
    public void startDayGivenAsAName() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("startDay", "Wednesday").commit();
        GregorianCalendar weekStart = new GregorianCalendar();
        weekStart.setTimeInMillis(tm.getWeekStartMillis(context));
        // A day name in startDay is understood. The week then starts at hour 0 on that day, and
        // the preference is rewritten as Calendar.WEDNESDAY's number, "4".
        assertEquals(Calendar.WEDNESDAY, weekStart.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, weekStart.get(Calendar.HOUR_OF_DAY));
        assertEquals("4", PreferenceManager.getDefaultSharedPreferences(context).getString("startDay", null));
    }

    @Test
    public void backupWithDatesAsTextIsImported() throws Exception {
        Screens.exampleDataLoaded(context);
        Long kitchen = new RoomRepository().getRoomId("Kitchen", context);
        // The backup goes in the external files dir; populateFromFile receives only the file name.
        try (FileWriter w = new FileWriter(new File(context.getExternalFilesDir(null), "old.json"))) {
            // The task's room is given as the room id in text form. The zone entry replaces the
            // description of zone 2.
            w.write("{\"cleaning data\": {\"zones\": [{\"zone_id\": 2, \"summary\": \"Zone 2\", \"description\": \"Kitchen and utility\"}],"
                    + " \"tasks\": [{\"zone\": \"Weekly\", \"summary\": \"Wash the car\", \"description\": \"\","
                    + " \"last_completed\": \"05/01/2024\", \"room\": \"" + kitchen + "\"}]}}");
        }
        new BackupManager().populateFromFile("old.json", context);
        Uri car = Screens.taskUri(context, "Wash the car");
        // The text date must be read with the day before the month and stored as millis for local
        // midnight of that day.
        assertEquals(String.valueOf(new GregorianCalendar(2024, 0, 5).getTimeInMillis()), Screens.column(context, car, "last_completed"));
        assertEquals(String.valueOf(kitchen), Screens.column(context, car, "room"));
        assertEquals("Kitchen and utility", tm.getZoneDescription(context, "Zone 2"));
    }

    /** A database as an earlier version left it: zones without zone_id before 17, no room table before 17. */
    private SQLiteDatabase oldDatabase(int version) {
        // The file gets the name the provider's database uses, so the next provider query opens it
        // and upgrades from the version set below.
        File file = context.getDatabasePath("tasktable.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table task(_id integer primary key autoincrement, zone text not null, summary text not null,"
                + " description text not null, last_completed text, room text)");
        db.execSQL("create table history(_id integer primary key autoincrement, task_id text not null, completed text not null)");
        // The zone_id column appears only for version 17 and up, and the room table only for 18
        // and up.
        db.execSQL("create table zone(_id integer primary key autoincrement," + (version >= 17 ? " zone_id integer," : "")
                + " summary text not null, description text not null, current integer)");
        if (version >= 18) {
            db.execSQL("create table room(_id integer primary key autoincrement, room_name text not null, colour text)");
        }
        // setVersion writes the file's user version, which decides which upgrade steps run.
        db.setVersion(version);
        return db;
    }

    @Test
    public void upgradesFromVersions15To18() {
        SQLiteDatabase db = oldDatabase(15);
        db.execSQL("insert into task(zone, summary, description, last_completed) values ('Weekly', 'Old', '', '1400000000000')");
        db.execSQL("insert into task(zone, summary, description, last_completed) values ('Weekly', 'Older', '', '1300000000000')");
        db.execSQL("insert into zone(summary, description) values ('Zone 1', 'Hall'), ('Zone 2', 'Kitchen'), ('Zone 12', 'Loft')");
        db.close();
        // After the upgrade from 15 there must be exactly one history row, holding the
        // 1400000000000 completion.
        assertEquals(1, count(MyTaskContentProvider.HISTORY_URI, "completed = '1400000000000'"));
        assertEquals(1, count(MyTaskContentProvider.HISTORY_URI, null));
        // zone_id is filled in from the number in the summary, even when it has two digits, as
        // Zone 12 becomes 12.
        assertEquals(1, count(MyTaskContentProvider.ZONES_URI, "zone_id = 2 AND summary = 'Zone 2'"));
        assertEquals(1, count(MyTaskContentProvider.ZONES_URI, "zone_id = 12 AND summary = 'Zone 12'"));
        // The upgrade creates an empty room table, so the first room added gets id 1.
        assertEquals(Long.valueOf(1), new RoomRepository().addRoom("Hall", context));
    }

    @Test
    public void upgradeFrom18FixesNumericRoomNamesAndDuplicateZones() {
        SQLiteDatabase db = oldDatabase(18);
        db.execSQL("insert into room(room_name) values ('12'), ('Kitchen')");
        db.execSQL("insert into task(zone, summary, description, room) values ('Weekly', 'A', '', '1'), ('Weekly', 'B', '', '2')");
        for (int zone : new int[]{1, 2, 3, 4, 5, 1}) {
            db.execSQL("insert into zone(zone_id, summary, description) values (?, ?, '')", new Object[]{zone, "Zone " + zone});
        }
        db.close();
        // Task A pointed at room 1, which is named '12'; after the upgrade its room is "12". Task
        // B, pointing at Kitchen, keeps "2".
        assertEquals("12", Screens.column(context, Screens.taskUri(context, "A"), "room"));
        assertEquals("2", Screens.column(context, Screens.taskUri(context, "B"), "room"));
        assertEquals(1, new RoomRepository().getRoomNames(context).size());
        // Only one room is left, and the duplicated zone_id 1 is reduced so five zone rows remain.
        assertEquals(5, count(MyTaskContentProvider.ZONES_URI, null));
    }
}
