/*
 * Checks the four home screen widget kinds through Robolectric's ShadowAppWidgetManager, which
 * creates widgets, keeps their drawn views and hands back their providers. Tasks are written
 * straight into the content provider with addTask, and a task's last completed time decides
 * whether it counts as done. Other tests open the configure activity for a widget id and read the
 * style and opacity it stores under per-widget keys. They also check the redrawn widget, the
 * cleanup of those keys on deletion and the refresh run by the daily alarm.
 */
package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.rooms.BillingConstants;
import app.rooms.TaskManager;
import uk.co.seltalin.cleaningorganiser.MainListActivity;
import uk.co.seltalin.cleaningorganiser.R;
import uk.co.seltalin.cleaningorganiser.contentprovider.MyTaskContentProvider;
import xml.CleaningOrganiserWidget;
import xml.CleaningOrganiserWidgetConfigureActivity;
import xml.CleaningOrganiserWidgetDaily;
import xml.CleaningOrganiserWidgetDailySimple;
import xml.CleaningOrganiserWidgetSimple;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /**
     * The summary is the zone plus the word task, and a last completed of 0 leaves the task not
     * done.
     */
    private void addTask(String zone, long lastCompleted) {
        ContentValues values = new ContentValues();
        values.put("zone", zone);
        values.put("summary", zone + " task");
        values.put("description", "");
        values.put("last_completed", String.valueOf(lastCompleted));
        context.getContentResolver().insert(MyTaskContentProvider.TASKS_URI, values);
    }

    /**
     * Reads a text view from the views the shadow last drew for that widget.
     */
    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private CleaningOrganiserWidgetConfigureActivity configure(int widgetId) {
        // The widget id goes in the standard extra, as it does when a widget is placed.
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(CleaningOrganiserWidgetConfigureActivity.class, intent).setup().get();
    }

    @Test
    public void eachKindShowsItsCountsAndOpensItsList() {
        long now = System.currentTimeMillis();
        addTask("Weekly", now);
        addTask("Weekly", 0);
        addTask("Daily", now);
        for (int i = 0; i < 3; i++) {
            addTask("Daily", 0);
        }
        // Weekly has 2 tasks with 1 done, giving 1 of 2 and 50%; Daily has 4 tasks with 1 done,
        // giving 1 of 4 and 25%. The simple kinds show only the zone title and the percent, and
        // their layout has no counts view.
        int weekly = widgets.createWidget(CleaningOrganiserWidget.class, R.layout.cleaning_organiser_widget);
        int daily = widgets.createWidget(CleaningOrganiserWidgetDaily.class, R.layout.cleaning_organiser_widget);
        int simple = widgets.createWidget(CleaningOrganiserWidgetSimple.class, R.layout.cleaning_organiser_widget_simple);
        int dailySimple = widgets.createWidget(CleaningOrganiserWidgetDailySimple.class, R.layout.cleaning_organiser_widget_simple);

        assertEquals("1 task out of 2 completed", text(weekly, R.id.widget_counts));
        assertEquals("50%", text(weekly, R.id.widget_percent));
        assertEquals("1 task out of 4 completed", text(daily, R.id.widget_counts));
        assertEquals("25%", text(daily, R.id.widget_percent));
        assertEquals("Weekly", text(simple, R.id.widget_title));
        assertEquals("50%", text(simple, R.id.widget_percent));
        assertNull(widgets.getViewFor(simple).findViewById(R.id.widget_counts));
        assertEquals("Daily", text(dailySimple, R.id.widget_title));
        assertEquals("25%", text(dailySimple, R.id.widget_percent));

        // Clicking the daily widget opens the main list for its own zone, passed in the ZONE
        // extra.
        widgets.getViewFor(daily).findViewById(R.id.widget_layout).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Daily", started.getStringExtra("uk.co.seltalin.cleaningorganiser.ZONE"));
    }

    @Test
    public void configuringWithoutThePurchaseOffersTheUpgrade() {
        int widgetId = widgets.createWidget(CleaningOrganiserWidget.class, R.layout.cleaning_organiser_widget);
        CleaningOrganiserWidgetConfigureActivity activity = configure(widgetId);
        // Without the purchase no add button is present, only the upgrade offer.
        assertNull(activity.findViewById(R.id.add_button));

        activity.findViewById(R.id.upgrade_button).performClick();
        assertTrue(activity.isFinishing());
        // Choosing upgrade finishes with a cancelled result and leaves removeads unset.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(context.getSharedPreferences("com.example.cleaningorganiser", 0).getBoolean("removeads", false));
    }

    @Test
    public void paidConfigurationSavesStyleAndOpacityThatTheWidgetUsesUntilDeleted() {
        w5.f_2.grantForTest(context, BillingConstants.removeAdsProductId);
        int widgetId = widgets.createWidget(CleaningOrganiserWidgetDaily.class, R.layout.cleaning_organiser_widget);
        CleaningOrganiserWidgetConfigureActivity activity = configure(widgetId);

        SeekBar seekBar = activity.findViewById(R.id.widgetSeekBar);
        assertEquals(49, seekBar.getProgress());
        activity.findViewById(R.id.testWidgetLight).performClick();
        // The test expects progress 20 to come back as 51, both in the saved float and in the
        // background's alpha. That is 20 percent of 255, the top of ImageView's alpha range.
        seekBar.setProgress(20);
        activity.findViewById(R.id.add_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SharedPreferences prefs = context.getSharedPreferences("xml.CleaningOrganiserWidget", 0);
        // Settings are kept per widget, under keys ending in the widget id, in preferences named
        // after the widget class.
        assertEquals("light", prefs.getString("appwidgetstyle_" + widgetId, null));
        assertEquals(51f, prefs.getFloat("appwidgetopacity_" + widgetId, 0), 0);
        View widget = widgets.getViewFor(widgetId);
        assertEquals(51, ((ImageView) widget.findViewById(R.id.widget_background)).getImageAlpha());
        // The light style is expected to draw black text.
        assertEquals(Color.BLACK, ((TextView) widget.findViewById(R.id.widget_percent)).getCurrentTextColor());
        // The configure screen redraws through every kind; only the kind placed draws it.
        assertEquals("Daily", text(widgetId, R.id.widget_title));
        // This test adds no tasks, so the counts read 0 of 0.
        assertEquals("0 tasks out of 0 completed", text(widgetId, R.id.widget_counts));

        // AppWidgetProvider's onReceive turns a deleted broadcast that carries this extra into
        // onDeleted for that id, which must remove both keys.
        widgets.getAppWidgetProviderFor(widgetId).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertFalse(prefs.contains("appwidgetstyle_" + widgetId));
        assertFalse(prefs.contains("appwidgetopacity_" + widgetId));
    }

    @Test
    public void dailyAlarmBringsTheWidgetsUpToDate() throws Exception {
        addTask("Daily", 0);
        int widgetId = widgets.createWidget(CleaningOrganiserWidgetDaily.class, R.layout.cleaning_organiser_widget);
        // With one daily task not done, the widget starts at 0%.
        assertEquals("0%", text(widgetId, R.id.widget_percent));
        addTask("Daily", System.currentTimeMillis());

        new TaskManager().scheduleDailyAlarm(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The test sends the scheduled alarm's PendingIntent itself and drains the main looper.
        // The widget is then expected to count the second, completed task as well: 1 of 2, or 50%.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50%", text(widgetId, R.id.widget_percent));
    }
}
