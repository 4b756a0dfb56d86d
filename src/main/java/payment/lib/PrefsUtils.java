/*
 * Saves a preferences editor's changes without waiting for them to reach disk.
 */
package payment.lib;

import android.content.SharedPreferences;

public class PrefsUtils {

    /**
     * Writes the editor's changes in the background.
     */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
