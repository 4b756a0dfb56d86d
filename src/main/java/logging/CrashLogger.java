/*
 * One shared logger that writes debug and warning messages to the Android log under a single fixed
 * tag.
 */
package logging;

import android.util.Log;

/**
 * Logger of the crash reporting parts, writing to the Android log.
 */
public class CrashLogger {

  public static final String TAG = "CrashLogger";

  /**
   * Created with the class, so getLogger never returns null.
   */
  private static final CrashLogger LOGGER = new CrashLogger();

  public static CrashLogger getLogger() {
    return LOGGER;
  }

  public void debug(String message) {
    Log.d(TAG, message);
  }

  public void warning(String message) {
    Log.w(TAG, message);
  }
}
