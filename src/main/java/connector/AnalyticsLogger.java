package connector;

import android.os.Bundle;

/**
 * The analytics logger an event is handed to, with the origin it comes from.
 */
public interface AnalyticsLogger {

  /**
   * Logs an event.
   * @param origin - where the event comes from
   * @param name - the name of the event
   * @param params - the parameters of the event
   */
  void logEvent(String origin, String name, Bundle params);
}
