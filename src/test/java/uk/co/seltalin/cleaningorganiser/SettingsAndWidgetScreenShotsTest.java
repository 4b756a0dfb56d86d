package uk.co.seltalin.cleaningorganiser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.rooms.BillingConstants;
import xml.CleaningOrganiserWidget;
import xml.CleaningOrganiserWidgetConfigureActivity;

/** Draws the settings, the widget configure screens and a widget to PNGs under target/ to look at. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsAndWidgetScreenShotsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    private Activity configure(int widgetId) {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(CleaningOrganiserWidgetConfigureActivity.class, intent).setup().get();
    }

    @Test
    public void settingsScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Screens.idle();
        assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.export_backup)));
        Screens.png(activity, "settings");
    }

    @Test
    public void widgetConfigureScreensAndWidget() throws Exception {
        Screens.exampleDataLoaded(context);
        int widgetId = widgets.createWidget(CleaningOrganiserWidget.class, R.layout.cleaning_organiser_widget);
        Screens.png(configure(widgetId), "widget_configure_unpaid");
        w5.f_2.grantForTest(context, BillingConstants.removeAdsProductId);
        Activity paid = configure(widgetId);
        Screens.png(paid, "widget_configure");
        paid.findViewById(R.id.add_button).performClick();

        View widget = widgets.getViewFor(widgetId);
        widget.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(330, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 540, 330);
        Bitmap bitmap = Bitmap.createBitmap(540, 330, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
