/*
 * Stand-in for the analytics tracker of the crash-reporting runtime (not served): one instance
 * holding whether collection is enabled.
 */
package analytics;

public class AnalyticsTracker {
  private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

  public boolean enabled = false;

  public static AnalyticsTracker getInstance() {
    return INSTANCE;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
