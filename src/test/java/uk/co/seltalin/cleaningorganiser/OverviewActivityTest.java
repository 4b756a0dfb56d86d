/*
 * Checks OverviewActivity's summary figures, its first-run offer of example data, and the screens
 * its buttons and menu start. The figures come from tasks marked completed through TaskManager
 * before the screen is built. Each figure is shown as "n tasks out of m completed" with a
 * percentage. Started screens are read back with Robolectric's getNextStartedActivity, which hands
 * out the newest start first.
 */
package uk.co.seltalin.cleaningorganiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.rooms.TaskManager;

@RunWith(RobolectricTestRunner.class)
public class OverviewActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String text(OverviewActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void showsWeeklyZoneAndDailyCompletionWithPercentages() throws Exception {
        Screens.exampleDataLoaded(context);
        TaskManager tm = new TaskManager();
        // Per the expected texts, these four completions are one Weekly task, two Daily tasks and
        // one Zone 1 task.
        tm.markCompleted(Screens.taskUri(context, "Vacuum the floors"), context);
        tm.markCompleted(Screens.taskUri(context, "Wash the dishes"), context);
        tm.markCompleted(Screens.taskUri(context, "Make the beds"), context);
        tm.markCompleted(Screens.taskUri(context, "Clean the front door"), context);

        OverviewActivity a = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        // The percentage is completed over total: 1 of 4 gives 25%, and 1 of 2 or 2 of 4 gives
        // 50%.
        assertEquals("1 task out of 4 completed", text(a, R.id.weekly_tasks_info));
        assertEquals("25%", text(a, R.id.weeklyPercent));
        // Zone 1 is current because exampleDataLoaded leaves it that way.
        assertEquals("This week's zone: Zone 1", text(a, R.id.weeks_zone));
        assertEquals("Entrance, porch and dining room", text(a, R.id.zone_description));
        assertEquals("1 task out of 2 completed", text(a, R.id.zone_tasks_info));
        assertEquals("50%", text(a, R.id.zonePercent));
        assertEquals("2 tasks out of 4 completed", text(a, R.id.daily_tasks_info));
        assertEquals("50%", text(a, R.id.dailyPercent));
        Screens.png(a, "overview");
    }

    @Test
    public void firstRunOffersExampleDataAndLoadsIt() throws Exception {
        // No data has been loaded and firstTime is unset, so the screen opens with the offer to
        // load example tasks.
        OverviewActivity a = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Load example tasks?", shadowOf(offer).getTitle().toString());
        // Loading runs after the positive click. The loop idles the looper up to 200 times, 20 ms
        // apart (about 4 seconds), until the overview starts another screen.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 200 && shadowOf(a).getNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            Screens.idle();
        }
        // After loading, the overview finishes itself, and TaskManager must then report tasks.
        assertTrue(a.isFinishing());
        assertTrue(new TaskManager().hasTasks(context));
        OverviewActivity again = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        // A new overview reads the freshly loaded data: none of the 4 weekly tasks is completed
        // yet.
        assertEquals("0 tasks out of 4 completed", text(again, R.id.weekly_tasks_info));
    }

    @Test
    public void buttonsOpenTheListsAndTheMenuOpensEveryScreen() {
        Screens.exampleDataLoaded(context);
        OverviewActivity a = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        // The handlers ignore their View argument, so null is passed.
        a.viewZoneTasks(null);
        a.viewWeeklyTasks(null);
        a.viewDailyTasks(null);
        // The expected zones are the reverse of the call order, because the next started activity
        // is taken newest first.
        for (String zone : new String[]{"Daily", "Weekly", "Zone 1"}) {
            Intent list = shadowOf(a).getNextStartedActivity();
            assertEquals(MainListActivity.class.getName(), list.getComponent().getClassName());
            assertEquals(zone, list.getStringExtra("uk.co.seltalin.cleaningorganiser.ZONE"));
        }
        // items and screens are parallel arrays: index i pairs a menu id with the class it must
        // start.
        int[] items = {R.id.edit_rooms, R.id.edit_zones, R.id.settings, R.id.help, R.id.history};
        String[] screens = {"EditRoomActivity", "EditZoneActivity", "SettingsActivity", "HelpActivity", "HistoryReport"};
        for (int i = 0; i < items.length; i++) {
            a.onOptionsItemSelected(new RoboMenuItem(items[i]));
            // Each start is read back straight after its click, so only one intent is ever
            // pending.
            assertEquals("uk.co.seltalin.cleaningorganiser." + screens[i],
                    shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
