package analytics;

import android.os.Bundle;

/**
 * Implementations are handed each event name with its parameter bundle to log.
 */
public interface AnalyticsEventLogger {

  /**
   * Logs an event.
   * @param eventName - the name of the event
   * @param eventParams - the parameters of the event
   */
  void logEvent(String eventName, Bundle eventParams);
}
