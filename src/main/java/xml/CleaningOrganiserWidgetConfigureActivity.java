/*
 * Configuration screen shown when a widget is placed. It first reports cancellation, then checks a
 * stored purchase flag and shows either an upgrade button or controls for picking a dark or light
 * style and an opacity, with live previews. Choices stay in fields until the add button is
 * pressed. That press writes them to a per-widget preferences file, asks all four widget provider
 * types to redraw that widget id, and returns the id as the result. The static save, load and
 * remove helpers share one key scheme, so providers can read and clear the same settings.
 */
package xml;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import app.rooms.TaskManager;

import uk.co.seltalin.cleaningorganiser.R;

/**
 * The configuration screen for the {@link CleaningOrganiserWidget CleaningOrganiserWidget} AppWidget.
 */
public class CleaningOrganiserWidgetConfigureActivity extends Activity {
    /**
     * Set in onCreate and used by the add listener, where this would refer to the listener rather
     * than the activity.
     */
    public Context activityContext;
    public boolean paidVersion = false;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Stays invalid unless the launching intent carries a widget id; the paid branch finishes the
     * activity in that case.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public String style = "dark";
    /**
     * Alpha on a 0 to 255 scale; the default 127.5 matches loadOpacity's fallback, but stored
     * values are not read back into this field.
     */
    public float opacity = 255/2F;
    public Button upgradeButton;
    public RadioButton lightRadio, darkRadio;
    public ImageView darkPreview, lightPreview;
    public SeekBar seekBar;

    /**
     * Lets the anonymous upgrade listener reach the activity, since this inside that listener is
     * the listener itself.
     */
    public Context baseContext = this;

    /**
     * The key is the prefix plus the widget id, so id 42 writes appwidgetopacity_42; apply saves
     * asynchronously.
     */
    public static void saveOpacity(Context context, int appWidgetId, float opacity, SharedPreferences.Editor prefsEditor) {
        prefsEditor.putFloat("appwidgetopacity_" + appWidgetId, opacity);
        prefsEditor.apply();
    }

    public static void saveStyle(Context context, int appWidgetId, String style, SharedPreferences.Editor prefsEditor) {
        prefsEditor.putString("appwidgetstyle_" + appWidgetId, style);
        prefsEditor.apply();
    }

    /**
     * Falls back to half opacity, 127.5, when nothing was saved for this id.
     */
    public static float loadOpacity(Context context, int appWidgetId, SharedPreferences prefs) {
        float opacity = prefs.getFloat("appwidgetopacity_" + appWidgetId, 255/2F);
        return opacity;
    }

    public static String loadStyle(Context context, int appWidgetId, SharedPreferences prefs) {
        String style = prefs.getString("appwidgetstyle_" + appWidgetId, "dark");
        return style;
    }

    /**
     * Opens the same preferences file the configure screen writes to and drops both keys for this
     * id, leaving other widgets' settings untouched.
     */
    public static void removeWidgetPrefs(Context context, int appWidgetId) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("xml.CleaningOrganiserWidget", Context.MODE_PRIVATE).edit();

        prefsEditor.remove("appwidgetstyle_" + appWidgetId);
        prefsEditor.remove("appwidgetopacity_" + appWidgetId);

        prefsEditor.apply();
    }

    /**
     * The result comes only from the stored removeads flag, read after billing is initialised; the
     * paidVersion field is updated as a side effect.
     */
    public final boolean isPaidVersion() {
        TaskManager taskMan = new TaskManager();
        taskMan.initBilling(this);
        SharedPreferences prefs = getSharedPreferences("com.example.cleaningorganiser", 0);
        paidVersion = prefs.getBoolean("removeads", false);
        return paidVersion;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so that leaving by back or by an early finish reports
        // cancellation to the widget host.
        setResult(RESULT_CANCELED);

        boolean paidVersion = isPaidVersion();

        activityContext = this;

        if (paidVersion) {
            //paid version widget config
            prefsEditor = getSharedPreferences("xml.CleaningOrganiserWidget", Context.MODE_PRIVATE).edit();

            setContentView(R.layout.cleaning_organiser_widget_configure);
            findViewById(R.id.add_button).setOnClickListener(addClickListener);
            seekBar = findViewById(R.id.widgetSeekBar);
            darkPreview = findViewById(R.id.testWidget);
            lightPreview = findViewById(R.id.testWidgetLight);

            // The cast applies to opacity before the arithmetic: 127.5 becomes 127, and 127 * 100
            // / 255 gives 49 with integer division.
            seekBar.setProgress((int)opacity * 100 / 255);
            darkPreview.setImageAlpha((int)opacity);
            lightPreview.setImageAlpha((int)opacity);


            darkRadio = findViewById(R.id.radioButton_dark);
            lightRadio = findViewById(R.id.radioButton_light);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Maps the 0 to 100 slider back to alpha with integer division, so progress 50
                    // gives 12750 / 100 = 127.
                    opacity = (progress * 255)/100;
                    darkPreview.setImageAlpha((int)opacity);
                    lightPreview.setImageAlpha((int)opacity);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            darkPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a preview picks its style and toggles the matching radio button so
                    // the two controls agree.
                    darkRadio.toggle();
                    style = "dark";
                }
            });

            lightPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lightRadio.toggle();
                    style = "light";
                }
            });

            darkRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    style = "dark";
                }
            });

            lightRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    style = "light";
                }
            });

            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                appWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            // Without a valid id nothing can be saved or updated, so the screen closes with the
            // cancelled result set earlier.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }
        } else {
            setContentView(R.layout.cleaning_organiser_widget_unpaid);
            final TaskManager taskManager = new TaskManager();
            upgradeButton = findViewById(R.id.upgrade_button);
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the purchase flow and then closes, leaving the widget unconfigured.
                    taskManager.purchaseRemoveAds(baseContext);
                    finish();
                }
            });
        }
    }

    public View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each save applies on its own; the commit further down writes the same editor again
            // synchronously before the activity finishes.
            saveOpacity(activityContext, appWidgetId, opacity, prefsEditor);
            saveStyle(activityContext, appWidgetId, style, prefsEditor);

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activityContext);
            // Every provider type gets an update call for the same id because this one screen
            // configures all of them.
            new CleaningOrganiserWidget().updateAppWidget(activityContext, appWidgetManager, appWidgetId);
            new CleaningOrganiserWidgetDaily().updateAppWidget(activityContext, appWidgetManager, appWidgetId);
            new CleaningOrganiserWidgetDailySimple().updateAppWidget(activityContext, appWidgetManager, appWidgetId);
            new CleaningOrganiserWidgetSimple().updateAppWidget(activityContext, appWidgetManager, appWidgetId);


            TaskManager taskManager = new TaskManager();
            taskManager.updateWidgets(activityContext);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            // Returning the id with RESULT_OK tells the host the widget was configured and should
            // be kept.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);

            prefsEditor.commit();

            finish();
        }
    };
}
