/*
 * Stand-in for the analytics tracker of the crash-reporting runtime (not served): one instance;
 * with no runtime to collect for, enabling it does nothing.
 */
package analytics;

public class AnalyticsTracker {
  private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

  public static AnalyticsTracker getInstance() {
    return INSTANCE;
  }

  public void setEnabled(boolean enabled) {
  }
}
