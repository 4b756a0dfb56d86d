/*
 * Drives MainListActivity through Robolectric over the example data and checks what its list
 * shows. Every screen is opened through open or openZone, which runs the whole launch lifecycle
 * and idles the main looper. rows reads the "summary" column of each cursor row in the
 * TaskListFragment adapter, and title reads the zone_name text. setUp makes AsyncTask work run
 * inline so list loads finish before assertions read them. The tests cover action-bar zone
 * navigation, hiding completed tasks, sorting, search, room filtering, opening and adding tasks,
 * and the ad footer.
 */
package uk.co.seltalin.cleaningorganiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.rooms.BillingConstants;
import app.rooms.TaskListFragment;
import app.rooms.TaskManager;
import database.TaskDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class MainListActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // With Runnable::run as the executor, background work runs on the calling thread, so a
        // single idle flushes both the loading and its posted result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each test starts with firstTime cleared and the example tasks loaded, so no first-run
        // offer interferes.
        Screens.exampleDataLoaded(context);
    }

    private MainListActivity open(Intent intent) {
        ActivityController<MainListActivity> controller = Robolectric.buildActivity(MainListActivity.class, intent).create();
        // Robolectric's spinner shadow reports setSelection at once, besides the report after layout
        // that a device makes; the screen skips one report, so the extra one is skipped here.
        controller.get().skipInitialSelection = true;
        // The order start, postCreate, resume, visible mirrors a real launch; the idle afterwards
        // runs work the activity posted while starting.
        MainListActivity a = controller.start().postCreate(null).resume().visible().get();
        Screens.idle();
        return a;
    }

    private MainListActivity openZone(String zone) {
        // The zone is passed by its summary, such as "Weekly", "Daily" or "Zone 1", under the
        // extra key the activity reads.
        return open(new Intent(context, MainListActivity.class).putExtra("uk.co.seltalin.cleaningorganiser.ZONE", zone));
    }

    private ListView list(MainListActivity a) {
        // The fragment in fragment_container may be swapped after a zone change, so the looper is
        // flushed before it is looked up.
        Screens.idle();
        return ((TaskListFragment) a.getFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
    }

    private List<String> rows(MainListActivity a) {
        ListAdapter adapter = list(a).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is the cursor moved to row i; getColumnIndexOrThrow fails the test
            // at once if the summary column is missing.
            Cursor c = (Cursor) adapter.getItem(i);
            rows.add(c.getString(c.getColumnIndexOrThrow("summary")));
        }
        return rows;
    }

    private String title(MainListActivity a) {
        return ((TextView) a.findViewById(R.id.zone_name)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void zonePickedInTheActionBarIsListed() throws Exception {
        TaskDatabaseHelper helper = new TaskDatabaseHelper(context);
        // Colours are set before the activity opens so that the screenshot shows room colours; the
        // int colour is bound as an argument.
        helper.getWritableDatabase().execSQL("UPDATE room SET colour = ? WHERE room_name = ?", new Object[]{Color.RED, "Kitchen"});
        helper.getWritableDatabase().execSQL("UPDATE room SET colour = ? WHERE room_name = ?", new Object[]{Color.BLUE, "Bedroom"});
        helper.close();
        MainListActivity a = openZone("Weekly");
        assertEquals("Weekly", title(a));
        assertEquals(4, rows(a).size());
        // Per the assertions, navigation item 1 is Daily and item 4 is Kitchen; each selection
        // must retitle the screen and reload the list.
        a.getSupportActionBar().setSelectedNavigationItem(1);
        assertEquals("Daily", title(a));
        assertEquals(Arrays.asList("Wash the dishes", "Wipe the kitchen worktops", "Make the beds", "Swish the toilet"), rows(a));
        a.getSupportActionBar().setSelectedNavigationItem(4);
        assertEquals("Kitchen", title(a));
        assertEquals(Arrays.asList("Clean the oven", "Clean out the fridge"), rows(a));
        a.getSupportActionBar().setSelectedNavigationItem(1);
        // The qualifiers give 360dp at xhdpi, which is 2 pixels per dp, so 720 pixels is the full
        // width; the list is laid out before the capture so its rows get drawn.
        list(a).layout(0, 0, 720, 1000);
        // The image is written to target/task-list.png.
        Screens.png(a, "task-list");
    }

    @Test
    public void completedTasksHiddenUnlessShowCompleted() {
        // A completion stamped exactly at last midnight already counts as done today, so Make the
        // beds is hidden from the Daily list.
        Screens.completedAt(context, "Make the beds", String.valueOf(new TaskManager().getLastMidnightMillis()));
        MainListActivity a = openZone("Daily");
        // The long click on row 0 (Wash the dishes) marks it completed and removes it, leaving two
        // rows; the clicked view is passed as null.
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, 0, list(a).getAdapter().getItemId(0));
        assertEquals(Arrays.asList("Wipe the kitchen worktops", "Swish the toilet"), rows(a));
        // Marking a task completed must also send ACTION_APPWIDGET_UPDATE so that home-screen
        // widgets refresh.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())));
        // commit writes synchronously, so a list opened afterwards sees showCompleted and lists
        // completed tasks again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showCompleted", true).commit();
        assertTrue(rows(openZone("Daily")).contains("Wash the dishes"));
    }

    @Test
    public void sortSearchAndRoomFilter() {
        MainListActivity a = openZone("Weekly");
        a.showSortDialog();
        Screens.idle();
        // Sort item 2 is expected to give the Weekly tasks in alphabetical order of summary.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Screens.idle();
        assertEquals(Arrays.asList("Change the bed sheets", "Mop the kitchen floor", "Take out the recycling", "Vacuum the floors"), rows(a));

        // A search intent sets the title to "Search results for: " followed by the query, and
        // lists matching tasks.
        MainListActivity search = open(new Intent(context, MainListActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "oven"));
        assertEquals("Search results for: oven", title(search));
        assertEquals(Arrays.asList("Clean the oven"), rows(search));
        // onNewIntent reruns the search in the same activity and replaces both the title and the
        // rows.
        search.onNewIntent(new Intent(context, MainListActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "fridge"));
        assertEquals("Search results for: fridge", title(search));
        assertEquals(Arrays.asList("Clean out the fridge"), rows(search));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        Screens.idle();
        AlertDialog rooms = ShadowAlertDialog.getLatestAlertDialog();
        // Bathroom is looked up by name, so the test doesn't depend on the order of the dialog's
        // rooms.
        int bathroom = Arrays.asList(shadowOf(rooms).getItems()).indexOf("Bathroom");
        shadowOf(rooms).clickOnItem(bathroom);
        // Picking a room doesn't filter in place; it starts a new MainListActivity carrying
        // filterRoom.
        Intent filtered = shadowOf(a).getNextStartedActivity();
        assertEquals("Bathroom", filtered.getStringExtra("filterRoom"));
        MainListActivity room = open(filtered);
        assertEquals("Bathroom", title(room));
        // Only the size and the membership are checked, so the order of the filtered rows is left
        // open.
        assertEquals(3, rows(room).size());
        assertTrue(rows(room).containsAll(Arrays.asList("Swish the toilet", "Descale the shower", "Wash the bath mats")));
    }

    @Test
    public void zonePickedAfterARoomFilterIsListedAndSorted() {
        // Once a zone is picked after a room filter, the filter no longer applies: nav item 2
        // gives the four Weekly tasks, sorted like the first sort test.
        MainListActivity a = open(new Intent(context, MainListActivity.class).putExtra("filterRoom", "Bathroom"));
        a.getSupportActionBar().setSelectedNavigationItem(2);
        a.showSortDialog();
        Screens.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Weekly", title(a));
        assertEquals(Arrays.asList("Change the bed sheets", "Mop the kitchen floor", "Take out the recycling", "Vacuum the floors"), rows(a));
    }

    @Test
    public void tapOpensTaskAndAddTaskStartsInTheZone() {
        MainListActivity a = openZone("Weekly");
        // The adapter's item id is the task's _id, which must come back as the last path segment
        // of the detail Uri.
        long id = list(a).getAdapter().getItemId(0);
        list(a).performItemClick(null, 0, id);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(String.valueOf(id), ((android.net.Uri) detail.getParcelableExtra("vnd.android.cursor.item/task")).getLastPathSegment());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.add_new_task));
        // The add-task intent opens TaskDetailActivity with its category spinner already on the
        // zone being viewed.
        TaskDetailActivity task = Robolectric.buildActivity(TaskDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("Weekly", ((Spinner) task.findViewById(R.id.category)).getSelectedItem());
    }

    @Test
    public void adFooterGoneOnceAdsRemoved() {
        MainListActivity a = openZone("Weekly");
        // A recorded request on the AdView means an ad was asked for while ads are not removed.
        assertNotNull(((AdView) a.findViewById(R.id.adView)).lastRequest);
        w5.f_2.grantForTest(context, BillingConstants.removeAdsProductId);
        // OverviewActivity is set up between the grant and reopening the list; after that, the
        // reopened list must hide the footer and request no ad.
        Robolectric.buildActivity(OverviewActivity.class).setup();
        ActivityController<MainListActivity> paid = Robolectric.buildActivity(MainListActivity.class,
                new Intent(context, MainListActivity.class).putExtra("uk.co.seltalin.cleaningorganiser.ZONE", "Weekly")).setup();
        AdView ad = (AdView) paid.get().findViewById(R.id.adView);
        assertEquals(View.GONE, ad.getVisibility());
        assertNull(ad.lastRequest);
        // the purchase is no longer in the store: on return to the list the ad shows again
        context.getSharedPreferences("com.example.cleaningorganiser", 0).edit().putBoolean("removeads", false).commit();
        // A pause and resume is enough: the flag is read again on resume, so no new activity is
        // needed for the footer to return and request an ad.
        paid.pause().resume();
        assertEquals(View.VISIBLE, ((AdView) paid.get().findViewById(R.id.adView)).getVisibility());
        assertNotNull(((AdView) paid.get().findViewById(R.id.adView)).lastRequest);
    }
}
