/*
 * Adjusts an activity's locale and font scale, and looks up strings, drawables and pixel sizes for
 * the SDK screens. applyLocale and applyFonts each change the activity's resources in place.
 */
package payment.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.util.Locale;

/**
 * Resources and sizes for the SDK's screens. Strings and drawables are looked up by name in the
 * resources of the app that bundles the SDK.
 */
public class UiUtils {

    /**
     * The largest font scale the SDK's dialogs take; their widths are fixed in dp.
     */
    private static final float MAX_FONT_SCALE = 1.3f;

    /**
     * Gives the activity the process's default locale, which the calling app may have set.
     */
    public static void applyLocale(Activity activity) {
        Resources resources = activity.getResources();
        // Works on a copy, so the live configuration changes only through updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(Locale.getDefault());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Caps the activity's font scale so that the dialog texts still fit their fixed widths.
     */
    public static void applyFonts(Activity activity) {
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        // Only an oversized scale is changed: 1.5 becomes 1.3, while 1.15 is left as set and
        // nothing is updated.
        if (configuration.fontScale > MAX_FONT_SCALE) {
            configuration.fontScale = MAX_FONT_SCALE;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Converts using the screen density and rounds to the nearest pixel: 16 dp at density 1.5
        // gives 24 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * The drawable of that name, or null when the app has none.
     */
    public static Drawable getDrawable(Context context, String name) {
        // getIdentifier returns 0 when the app has no resource of that name and type.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : context.getResources().getDrawable(id);
    }

    /**
     * The string of that name, formatted with args when any are given; the key itself when the
     * app has no such string.
     */
    public static String getString(Context context, String key, String... args) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (id == 0) {
            Logger.logger.warn("No string resource " + key);
            // Returning the key keeps the screen working and shows which string is absent.
            return key;
        }
        String text = context.getString(id);
        // Without args the text is returned as is, so a literal percent sign in it is not read as
        // a format specifier.
        return args.length == 0 ? text : String.format(text, (Object[]) args);
    }
}
