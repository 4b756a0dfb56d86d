package analytics;

import android.os.Bundle;

/**
 * Implementations get each logged event name with its parameter bundle.
 */
public interface EventReceiver {

  /**
   * Called when an event is logged via Firebase Analytics.
   * @param eventName - the name of the event
   * @param eventParams - the parameters of the event
   */
  void onEvent(String eventName, Bundle eventParams);
}
