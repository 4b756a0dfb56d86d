/*
 * Stand-in for the crash-reporting runtime's start-up (that runtime is not served): it keeps the
 * application context it was started with.
 */
package startup;

import android.content.Context;

public class AppInitializer {
  public static Context applicationContext;

  public static void initialize(Context context) {
    applicationContext = context.getApplicationContext();
  }
}
