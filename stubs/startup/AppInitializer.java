/*
 * Stand-in for the crash-reporting runtime's start-up (that runtime is not served): there is no
 * runtime to start, so it does nothing.
 */
package startup;

import android.content.Context;

public class AppInitializer {

  public static void initialize(Context context) {
  }
}
