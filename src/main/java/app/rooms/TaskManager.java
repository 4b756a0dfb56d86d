/*
 * Task and zone bookkeeping shared by the task list, widgets and alarms, done through the task
 * content provider's task, zone and history URIs. Completing a task stamps last_completed and
 * appends a history row; undoing deletes the newest history row and restores the previous stamp,
 * or 0. Completion counts compare last_completed with windows from getLastMidnightMillis,
 * getWeekStartMillis (whose start day comes from preferences) or three weeks ago. The current zone
 * is the zone row with the largest current timestamp, and getCurrentZoneSummary rotates it to the
 * next zone id when that stamp is older than the week start. The billing methods create a helper,
 * attach listeners to it, and record a removeads flag in the named preferences file.
 */
package app.rooms;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

import database.BackupManager;
import uk.co.seltalin.cleaningorganiser.AlarmBroadcastReceiver;
import uk.co.seltalin.cleaningorganiser.contentprovider.MyTaskContentProvider;

import xml.CleaningOrganiserWidget;
import xml.CleaningOrganiserWidgetDaily;
import xml.CleaningOrganiserWidgetDailySimple;
import xml.CleaningOrganiserWidgetSimple;

public class TaskManager {

    /**
     * 21 days × 86,400,000 ms per day = 1,814,400,000 ms.
     */
    public static final Long THREE_WEEKS_MILLIS = (long) 1814400000;
    /**
     * Set by initBilling and used later by the inventory listener, which runs asynchronously.
     */
    public SharedPreferences.Editor prefsEditor;
    /**
     * Replaced on each initBilling or purchaseRemoveAds call; kept in a field so the setup
     * listeners can reach it after setup completes.
     */
    public w5.f_2 billingHelper;
    public z5.d_2.d_3 inventoryListener;

    public boolean hasTasks(Context context) {

        // Only the row count is needed, yet all rows and columns are queried.
        Cursor taskCursor = context.getContentResolver().query(MyTaskContentProvider.TASKS_URI, null, null, null, null);
        if (taskCursor.getCount() == 0) {
            taskCursor.close();
            return false;
        } else {
            taskCursor.close();
            return true;
        }
    }
    public final boolean hasZones(Context context) {

        Cursor zoneCursor = context.getContentResolver().query(MyTaskContentProvider.ZONES_URI, null, null, null, null);
        if (zoneCursor.getCount() == 0) {
            zoneCursor.close();
            return false;
        } else {
            zoneCursor.close();
            return true;
        }
    }



    /**
     * Builds the helper options, creates the helper, then starts setup through f0. When the setup
     * result's c() is true, the inventory listener is passed to V; that listener writes the
     * removeads preference whenever its result's b() is false.
     */
    public void initBilling(final Context context) {
        //prefs editor
        prefsEditor = context.getSharedPreferences("com.example.cleaningorganiser", Context.MODE_PRIVATE).edit();
        //open billing helper
        w5.f_2.s_2 options = new w5.f_2.s_2.a_2()
                .g(2)
                .b("com.google.play")
                .b("com.amazon.apps")
                .d()
                .h(0)
                .e("com.google.play", BillingConstants.publicKey)
                .f();
        billingHelper = new w5.f_2(context, options);
        //listen for remove ads product purchase change
        inventoryListener = new z5.d_2.d_3() {
            @Override
            public void a(z5.e_2 result, z5.f_2 inv) {
                if (!result.b()) {
                    // The stored flag follows inv.h for the remove-ads product, so it can be reset
                    // to false as well as set to true; apply writes in the background.
                    boolean adsDisabled = inv.h(BillingConstants.removeAdsProductId);
                    prefsEditor.putBoolean("removeads", adsDisabled);
                    prefsEditor.apply();
                }
            }
        };
        //listen for helper being initialised
        z5.d_2.c_2 setupListener = new z5.d_2.c_2() {
            @Override
            public void a(z5.e_2 result) {
                if (!result.c()) {
                    return;
                }
                billingHelper.V(inventoryListener);
            }
        };

        billingHelper.f0(setupListener);
    }

    /**
     * The same "now" value goes to both the task and its history row, so undoCompleted can later
     * restore exactly an earlier stamp. Widgets are refreshed afterwards so their counts include
     * this completion.
     */
    public void markCompleted(Uri uri, Context context) {

        String id = uri.getLastPathSegment();
        String now = String.valueOf(GregorianCalendar.getInstance().getTimeInMillis());

        ContentValues values = new ContentValues();
        Uri recordUri = Uri.parse(MyTaskContentProvider.TASKS_URI + "/" + id);
        values.put("last_completed", now);
        context.getContentResolver().update(recordUri, values, null, null);
        //write an entry to the history table
        ContentValues vals = new ContentValues();
        vals.put("task_id", id);
        vals.put("completed", now);
        context.getContentResolver().insert(MyTaskContentProvider.HISTORY_URI, vals);
        //update widgets
        updateWidgets(context);
    }

    /**
     * Removes every task row with no selection; only the tasks URI is touched here.
     */
    public void deleteAllTasks(Context context) {
        context.getContentResolver().delete(MyTaskContentProvider.TASKS_URI, null, null);
    }

    /**
     * With no current zone (max stamp 0 or less), it loads the default zones if the table is
     * empty, marks zone_id 1 current and returns the literal "Zone 1". Otherwise it returns the
     * current zone's summary while its stamp is after the week start. If the stamp is older, it
     * moves to the next id, wrapping from max to min: with ids 1 to 4 and zone 4 stamped last
     * week, zone 1 becomes current.
     */
    public String getCurrentZoneSummary(Context context) {

        String zoneSummary;
        long zoneTimeStamp = getMaxCurrentTime(context);

        if(zoneTimeStamp <= 0) {
            boolean zonesExist = hasZones(context);
            if (!zonesExist) {
                Log.i(TaskManager.class.getSimpleName(), "There are no zones in the table, loading zones");
                BackupManager backupManager = new BackupManager();
                backupManager.populateZonesFromFile("default", context);
            }
            // Stamping now makes the max positive, so the next call takes the else branch.
            setCurrentZone("1", context);//this updates the current time stamp
            zoneSummary = ("Zone 1");
        } else {
            boolean afterWeekStart = isAfterWeekStart(zoneTimeStamp, context);

            //Get zone id for  time stamp
            Cursor cursor = queryZoneByCurrent(zoneTimeStamp, context);

            // The cursor holds the zone whose current equals the overall max stamp.
            cursor.moveToFirst();

            Integer zoneId = cursor.getInt(cursor.getColumnIndexOrThrow("zone_id"));

            if (afterWeekStart) {
                zoneSummary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));

            } else {
                int maxZoneId = getMaxZoneId(context);
                int minZoneId = getMinZoneId(context);

                Integer newZone;

                //get next zone id
                if (zoneId < maxZoneId) {
                    newZone = zoneId + 1;
                } else {
                    newZone = minZoneId;
                }

                setCurrentZone(String.valueOf(newZone), context);

                //get new summary
                cursor.close();
                // setCurrentZone just wrote "now", which is the newest stamp, so the max lookup
                // finds the new zone.
                cursor = queryZoneByCurrent(getMaxCurrentTime(context), context);

                cursor.moveToFirst();
                zoneSummary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            }
            cursor.close();
        }

        return zoneSummary;
    }
    
    /**
     * Counts for the zone named "Daily", with the window starting at local midnight.
     */
    public int[] getDailyCounts(Context context) {

        //daily
        Long cutoff;
        cutoff = getLastMidnightMillis();
        // The window starts at local midnight, so only tasks completed today count.
        return getCompletionCounts(context, "Daily", cutoff);
    }

    /**
     * Returns {total, completed} for the zone. total counts every task in it; completed counts
     * only those whose last_completed is at or after windowStart. A last_completed of 0 marks a
     * task never completed or undone, and it is never counted.
     */
    public final int[] getCompletionCounts(Context context, String zone, Long windowStart) {

        String[] selectionArgs = new String[1];
        selectionArgs[0] = zone;

        String[] projection = {"_id", "last_completed"};
        // The sort order has no effect on the counts; only the row count and each last_completed
        // value are read.
        Cursor cursor = context.getContentResolver().query(MyTaskContentProvider.TASKS_URI, projection, "zone = ?", selectionArgs, "last_completed");

        //count the tasks completed within the period
        int total = cursor.getCount();
        int completed = 0;

        Long taskCompletedTime;

        while (cursor.moveToNext()) {
            taskCompletedTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_completed"));
            // With a window start of 1,000 and stamps 0, 500 and 1,200, the result is total 3 and
            // completed 1.
            if (taskCompletedTime > 0 && taskCompletedTime >= windowStart) {
                completed++;
            }
        }
        cursor.close();

        return new int[]{total, completed};
    }

    public long getLastMidnightMillis() {
        //calculate midnight
        // Midnight at the start of today in the default time zone.
        GregorianCalendar gc = new GregorianCalendar();
        // Only the time fields are zeroed, so the date stays today in the default time zone.
        gc.set(Calendar.HOUR_OF_DAY, 0);//12 in the morning
        gc.set(Calendar.MINUTE, 0);//0 minutes after midnight this morning.
        gc.set(Calendar.SECOND, 0);//0 seconds
        gc.set(Calendar.MILLISECOND, 0);//0 millis

        //convert to milliseconds:
        Long midnight = gc.getTimeInMillis();
        return midnight;
    }

    /**
     * startDay defaults to "2", which is Calendar.MONDAY. A value longer than two characters is a
     * day name; saveStartDayNumber converts it and also writes the number back. The calendar then
     * steps back one day at a time, at most six times. For example, with today Wednesday (4) and
     * start Monday (2), it goes back two days to Monday 00:00. If today is the start day, the
     * result is today's midnight.
     */
    public long getWeekStartMillis(Context context) {
        //weekly: midnight at the start of the chosen start day
        String day = PreferenceManager.getDefaultSharedPreferences(context).getString("startDay", "2");
        Integer startDayInt;
        if (day.length() > 2) {
            //the preference holds a day name, convert it to the day number
            startDayInt = saveStartDayNumber(context);
        } else {
            startDayInt = Integer.parseInt(day);
        }
        GregorianCalendar gc = new GregorianCalendar();
        while (gc.get(Calendar.DAY_OF_WEEK) != startDayInt) {
            gc.add(Calendar.DATE, -1);
        }
        gc.set(Calendar.HOUR_OF_DAY, 0);//12 in the morning
        gc.set(Calendar.MINUTE, 0);//0 minutes after midnight this morning.
        gc.set(Calendar.SECOND, 0);//0 seconds
        gc.set(Calendar.MILLISECOND, 0);//0 millis

        Long startTime = gc.getTimeInMillis();
        return startTime;
    }

    /**
     * Aggregates over every zone row; if the cursor has no row the result stays 0, which
     * getCurrentZoneSummary reads as "no current zone".
     */
    public final long getMaxCurrentTime(Context context) {

        final String[] projection = new String[]{"MAX(current)"};

        Cursor cursor = context.getContentResolver().query(MyTaskContentProvider.ZONES_URI, projection, null, null, null);

        long timeStamp = 0;

        if (cursor.moveToFirst()) {
            String column = "MAX(current)";
            timeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(column));
        }

        cursor.close();

        return timeStamp;
    }

    /**
     * An exact match on the stamp, normally the value returned by getMaxCurrentTime; the caller
     * must close the returned cursor.
     */
    public final Cursor queryZoneByCurrent(Long current, Context context) {
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(current);

        String selectionClause = "current = ?";
        return context.getContentResolver().query(MyTaskContentProvider.ZONES_URI, null, selectionClause, selectionArgs, null);
    }

    /**
     * Read only in the zone rotation, as the highest id before wrapping back to getMinZoneId.
     */
    public final int getMaxZoneId(Context context) {
        final String[] projection = new String[]{"MAX(zone_id)"};
        Cursor cursor = context.getContentResolver().query(MyTaskContentProvider.ZONES_URI, projection, null, null, null);
        cursor.moveToFirst();
        String column = "MAX(zone_id)";
        int zoneId = cursor.getInt(cursor.getColumnIndexOrThrow(column));
        cursor.close();
        return zoneId;
    }

    public final int getMinZoneId(Context context) {
        final String[] projection = new String[]{"MIN(zone_id)"};
        Cursor cursor = context.getContentResolver().query(MyTaskContentProvider.ZONES_URI, projection, null, null, null);
        cursor.moveToFirst();
        String column = "MIN(zone_id)";
        int zoneId = cursor.getInt(cursor.getColumnIndexOrThrow(column));
        cursor.close();
        return zoneId;
    }

    /**
     * Counts for the zone named "Weekly", with the window starting at midnight on the configured
     * start day.
     */
    public int[] getWeeklyCounts(Context context) {
        Long cutoff;//last friday/saturday/etc
        cutoff = getWeekStartMillis(context);
        return getCompletionCounts(context, "Weekly", cutoff);

    }

    /**
     * Looks a zone up by summary and returns the description of the first match, or an empty
     * string when none matches.
     */
    public String getZoneDescription(Context context, String zone) {
        String description;

        String selection = "summary = ?";
        String[] selectionArgs = {zone};

        Cursor cursor = context.getContentResolver().query(MyTaskContentProvider.ZONES_URI, null, selection, selectionArgs, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            description = "";

        } else {
            cursor.moveToFirst();
            description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            cursor.close();
        }
        return description;
    }

    /**
     * The window runs back three weeks from now, the same span the task list uses to hide
     * completions in other zones.
     */
    public int[] getThreeWeekCounts(Context context, String zone) {
        return getCompletionCounts(context, zone, GregorianCalendar.getInstance().getTimeInMillis() - THREE_WEEKS_MILLIS);
    }

    public final boolean isAfterWeekStart(Long timeStamp, Context context) {

        //get the selected start day (set in preferences)
        long weekStart = getWeekStartMillis(context);

        // The comparison is strict, so a stamp taken exactly at the week-start midnight counts as
        // before it and triggers rotation.
        return (timeStamp > weekStart);

    }

    /**
     * The context must be an Activity, because of the cast below. Each call builds a new helper
     * with the same options as initBilling, and once setup's c() is true it calls S with the
     * activity, the remove-ads product id and the purchase listener. That listener sets removeads
     * to true only when its result's b() is false and purchase.d() equals the product id.
     */
    public void purchaseRemoveAds(Context context) {
        //listen for purchase finished
        final Activity activity = (Activity) context;
        final SharedPreferences prefs = context.getSharedPreferences("com.example.cleaningorganiser", Context.MODE_PRIVATE);
        final z5.d_2.b_2 purchaseListener = new z5.d_2.b_2() {
            @Override
            public void a(z5.e_2 result, z5.g_2 purchase) {
                if (result.b()) {
                    // purchase failed: leave the preference unchanged

                } else if (purchase.d().equals(BillingConstants.removeAdsProductId)) {
                    // remember that ads are removed
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("removeads", true);
                    edit.apply();
                }
            }
        };
        //initialise the helper
        w5.f_2.s_2 options = new w5.f_2.s_2.a_2()
                .g(2)
                .b("com.google.play")
                .b("com.amazon.apps")
                .d()
                .h(0)
                .e("com.google.play", BillingConstants.publicKey)
                .f();
        billingHelper = new w5.f_2(context, options);
        //listen for helper being initialised
        z5.d_2.c_2 setupListener = new z5.d_2.c_2() {
            @Override
            public void a(z5.e_2 result) {
                if (!result.c()) {
                    return;
                }
                billingHelper.S(activity, BillingConstants.removeAdsProductId, 10001, purchaseListener, "");
            }
        };
        billingHelper.f0(setupListener);
    }

    /**
     * The alarm is set for 00:02 today; seconds and milliseconds keep their current values. RTC
     * alarms don't wake the device. Reusing request code 0 with the same intent yields an equal
     * PendingIntent, so calling this again replaces the earlier alarm instead of adding one.
     * FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
     */
    public void scheduleDailyAlarm(Context context) {

        // Set the alarm to start at 00:02
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 2);

        // With setInexactRepeating(), you have to use one of the AlarmManager interval
        // constants--in this case, AlarmManager.INTERVAL_DAY.
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int flag = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmBroadcastReceiver.class), flag);
        alarm.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    /**
     * Stamping "now" makes this zone the one with the largest current value, and so the current
     * zone for getMaxCurrentTime and queryZoneByCurrent. The id is quoted into the clause as a
     * string literal.
     */
    public void setCurrentZone(String zoneId, Context context) {

        Log.i(TaskManager.class.getSimpleName(), "Setting zone to: " + zoneId);
        Long now = GregorianCalendar.getInstance().getTimeInMillis();
        ContentValues values = new ContentValues();
        values.put("current", now);

        String selectionClause = "zone_id" + "=" + "'" + zoneId + "'";

        context.getContentResolver().update(MyTaskContentProvider.ZONES_URI, values, selectionClause, null);

    }

    /**
     * Maps an English day name to its Calendar constant (Sunday 1 through Saturday 7); a name
     * outside the switch keeps MONDAY. The number is saved back as a string, so "Friday" becomes
     * "6", and later reads in getWeekStartMillis take the numeric path.
     */
    public int saveStartDayNumber(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        //get the preference
        String day = prefs.getString("startDay", "Monday");

        //set the values and write to default prefs
        Integer dayNumber = Calendar.MONDAY;
        switch (day) {
            case "Sunday":
                dayNumber = Calendar.SUNDAY;
                break;
            case "Monday":
                dayNumber = Calendar.MONDAY;
                break;
            case "Tuesday":
                dayNumber = Calendar.TUESDAY;
                break;
            case "Wednesday":
                dayNumber = Calendar.WEDNESDAY;
                break;
            case "Thursday":
                dayNumber = Calendar.THURSDAY;
                break;
            case "Friday":
                dayNumber = Calendar.FRIDAY;
                break;
            case "Saturday":
                dayNumber = Calendar.SATURDAY;
                break;
        }

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("startDay", String.valueOf(dayNumber));
        edit.apply();
        return dayNumber;
    }

    /**
     * History rows for the task are read newest first by _id. The newest one is deleted, and the
     * next one's completed value becomes last_completed; with no earlier row, last_completed
     * becomes "0". For example, with history rows 10 (t1) and 12 (t2), row 12 is deleted and t1 is
     * restored.
     */
    public void undoCompleted(Uri uri, Context context) {

        String[] projection = {"completed", "_id"};
        String taskId = uri.getLastPathSegment();
        String selectionClause = "task_id" + "=" + "'" + taskId + "'";
        Cursor cursor = context.getContentResolver().query(MyTaskContentProvider.HISTORY_URI, projection, selectionClause, null, "_id" + " DESC");

        String completed = "0";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String historyId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                Uri historyUri = Uri.parse(MyTaskContentProvider.HISTORY_URI + "/" + historyId);
                context.getContentResolver().delete(historyUri, null, null);

                if (cursor.getCount() > 1) {
                    cursor.moveToNext();
                    completed = cursor.getString(cursor.getColumnIndexOrThrow("completed"));
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put("last_completed", completed);

        context.getContentResolver().update(uri, values, null, null);

        cursor.close();
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE to each of the four widget providers, each carrying that
     * provider's current instance ids; the explicit component means only that provider receives
     * the broadcast.
     */
    public void updateWidgets(Context context) {

        Intent weeklyWidget = new Intent(context, CleaningOrganiserWidget.class);
        weeklyWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] weeklyIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, CleaningOrganiserWidget.class));
        weeklyWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, weeklyIds);
        context.sendBroadcast(weeklyWidget);
        Intent dailyWidget = new Intent(context, CleaningOrganiserWidgetDaily.class);
        dailyWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] dailyIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, CleaningOrganiserWidgetDaily.class));
        dailyWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, dailyIds);
        context.sendBroadcast(dailyWidget);
        Intent simpleWidget = new Intent(context, CleaningOrganiserWidgetSimple.class);
        simpleWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] simpleIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, CleaningOrganiserWidgetSimple.class));
        simpleWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, simpleIds);
        context.sendBroadcast(simpleWidget);
        Intent dailySimpleWidget = new Intent(context, CleaningOrganiserWidgetDailySimple.class);
        dailySimpleWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] dailySimpleIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, CleaningOrganiserWidgetDailySimple.class));
        dailySimpleWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, dailySimpleIds);
        context.sendBroadcast(dailySimpleWidget);
    }

}
