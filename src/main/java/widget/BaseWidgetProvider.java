/*
 * Draws a home-screen widget from the current task counts. onUpdate redraws each id the system
 * passes. updateAppWidget first checks that the id belongs to this provider's class. It then picks
 * daily or weekly counts and the full or simple layout from the subclass, reads the id's saved
 * style and opacity, and pushes one RemoteViews. onDeleted removes the saved preferences of
 * widgets the user took away.
 */
package widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

import app.rooms.TaskManager;
import uk.co.seltalin.cleaningorganiser.MainListActivity;
import uk.co.seltalin.cleaningorganiser.R;
import xml.CleaningOrganiserWidgetConfigureActivity;
import xml.CleaningOrganiserWidgetDaily;
import xml.CleaningOrganiserWidgetDailySimple;
import xml.CleaningOrganiserWidgetSimple;

/**
 * Behaviour of the four home-screen widgets. The Daily kinds show the daily tasks' completion and
 * the others the weekly tasks'; the Simple kinds show only the title and the percentage. Each
 * widget is drawn in the style and opacity the configure screen saved for its id.
 */
public class BaseWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            CleaningOrganiserWidgetConfigureActivity.removeWidgetPrefs(context, appWidgetId);
        }
    }

    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The configure screen calls this on every kind with the new id; only the kind the widget
        // was placed as draws it.
        boolean placedAsThisKind = false;
        // Example: with Daily widgets 3 and 8 placed, a call with id 5 leaves the flag false and
        // draws nothing.
        for (int id : appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()))) {
            placedAsThisKind |= id == appWidgetId;
        }
        if (!placedAsThisKind) {
            return;
        }
        // The subclass decides; an instance of this class itself is drawn as weekly with the full
        // layout.
        boolean daily = this instanceof CleaningOrganiserWidgetDaily || this instanceof CleaningOrganiserWidgetDailySimple;
        boolean simple = this instanceof CleaningOrganiserWidgetSimple || this instanceof CleaningOrganiserWidgetDailySimple;

        TaskManager taskManager = new TaskManager();
        int[] counts = daily ? taskManager.getDailyCounts(context) : taskManager.getWeeklyCounts(context);
        // counts[0] is the total and counts[1] the number done, as the counts text shows. Integer
        // division rounds down, so 3 of 7 gives 300 / 7 = 42, and no tasks gives 0 rather than a
        // division by zero.
        int percent = counts[0] != 0 ? 100 * counts[1] / counts[0] : 0;

        // This is the file the configure screen's loaders read for each id.
        SharedPreferences prefs = context.getSharedPreferences("xml.CleaningOrganiserWidget", Context.MODE_PRIVATE);
        boolean light = CleaningOrganiserWidgetConfigureActivity.loadStyle(context, appWidgetId, prefs).equals("light");
        float opacity = CleaningOrganiserWidgetConfigureActivity.loadOpacity(context, appWidgetId, prefs);
        int textColour = light ? Color.BLACK : Color.WHITE;

        RemoteViews views = new RemoteViews(context.getPackageName(),
                simple ? R.layout.cleaning_organiser_widget_simple : R.layout.cleaning_organiser_widget);
        views.setImageViewResource(R.id.widget_background,
                light ? R.drawable.widget_background_light : R.drawable.widget_background_dark);
        // ImageView.setImageAlpha takes an int from 0 to 255, so the saved float is cut to a whole
        // number, e.g. 127.9 becomes 127.
        views.setInt(R.id.widget_background, "setImageAlpha", (int) opacity);
        views.setTextViewText(R.id.widget_title, context.getString(daily ? R.string.daily : R.string.weekly));
        views.setTextColor(R.id.widget_title, textColour);
        views.setTextViewText(R.id.widget_percent, percent + "%");
        views.setTextColor(R.id.widget_percent, textColour);
        if (!simple) {
            // The singular wording is used only when exactly one task is done; 0 uses the plural.
            String outOf = context.getString(counts[1] == 1 ? R.string.task_out_of : R.string.tasks_out_of);
            views.setTextViewText(R.id.widget_counts, counts[1] + outOf + counts[0] + context.getString(R.string.completed_string));
            views.setTextColor(R.id.widget_counts, textColour);
            // With a maximum of 100, the bar takes the percentage directly.
            views.setProgressBar(R.id.widget_progress, 100, percent, false);
        }

        // A tap opens the list of the widget's tasks; the id as request code keeps each widget's
        // intent apart.
        Intent intent = new Intent(context, MainListActivity.class);
        // The extra names the zone the list opens on.
        intent.putExtra("uk.co.seltalin.cleaningorganiser.ZONE", daily ? "Daily" : "Weekly");
        // FLAG_UPDATE_CURRENT puts the new extras into an intent already held for this request
        // code, and FLAG_IMMUTABLE stops anyone who fires it from filling it in.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

        // Replaces the widget's whole view with the one built here.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
