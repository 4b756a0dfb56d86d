package analytics;

import android.os.Bundle;

import connector.AnalyticsLogger;

/**
 * Forwards logged events to an {@link AnalyticsLogger} under the "clx" origin.
 */
public class AnalyticsEventForwarder implements AnalyticsEventLogger {

  public final AnalyticsLogger logger;

  /**
   * Creates a new forwarder that sends events to the given {@link AnalyticsLogger}.
   * @param logger - the logger to send events to
   */
  public AnalyticsEventForwarder(AnalyticsLogger logger) {
    this.logger = logger;
  }

  /** {@inheritDoc} **/
  @Override
  public void logEvent(String eventName, Bundle eventParams) {
    // Every event is passed on unchanged, always under the fixed origin "clx".
    logger.logEvent("clx", eventName, eventParams);
  }
}
