/*
 * Launches OverviewActivity with the main launcher intent the home screen sends and prints what
 * the user would see. It prints every text under the window, then the texts of any dialog still
 * showing, then the path of the picture written through Screens.
 */
package uk.co.seltalin.cleaningorganiser;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher would (mvn -B -q test -Dtest=StartApp): prints the texts on the
 * screen and writes target/start-app.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class, launch).setup().get();
        System.out.println("Screen:");
        for (String text : Screens.texts(overview.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If no dialog was ever created this gives null, and a dialog already dismissed is
        // skipped.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            for (String text : Screens.texts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
        System.out.println("Picture: " + Screens.png(overview, "start-app").getAbsolutePath());
    }
}
