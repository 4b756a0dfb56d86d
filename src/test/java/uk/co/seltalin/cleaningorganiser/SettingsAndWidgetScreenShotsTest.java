/*
 * Renders the settings activity with native graphics on a fixed 360 by 640 dp xhdpi screen and
 * saves it through Screens as the PNG named settings. It first checks that the export backup label
 * is on screen, so a screen that did not load fails instead of giving an empty picture.
 */
package uk.co.seltalin.cleaningorganiser;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Draws the settings screen to a PNG under target/ to look at. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsAndWidgetScreenShotsTest {

    @Test
    public void settingsScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Screens.idle();
        assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.export_backup)));
        Screens.png(activity, "settings");
    }
}
