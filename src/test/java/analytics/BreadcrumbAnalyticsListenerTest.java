/*
 * Tests BreadcrumbAnalyticsListener, which turns analytics events into strings for the receiver
 * given to register. An event that arrives before register is not kept for later. After it, each
 * event becomes one string: "$A$:" followed by JSON holding the name and the Bundle's entries
 * under "parameters". JUnit makes a new instance for each test, so each test starts with an empty
 * list and a fresh listener.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BreadcrumbAnalyticsListenerTest {

  private final List<String> breadcrumbs = new ArrayList<>();
  private final BreadcrumbAnalyticsListener listener = new BreadcrumbAnalyticsListener();

  @Test
  public void eventBeforeRegistrationIsDropped() {
    listener.onEvent("early", new Bundle());
    // Registering after the event shows the event was not held back for a later receiver.
    listener.register(breadcrumbs::add);

    assertTrue(breadcrumbs.isEmpty());
  }

  @Test
  public void eventIsRecordedAsBreadcrumbWithItsBundleValues() throws Exception {
    Bundle params = new Bundle();
    params.putInt("a", 1);
    params.putString("room", "Kitchen");
    listener.register(breadcrumbs::add);
    listener.onEvent("task_done", params);

    assertEquals(1, breadcrumbs.size());
    assertTrue(breadcrumbs.get(0).startsWith("$A$:"));
    JSONObject event = new JSONObject(breadcrumbs.get(0).substring("$A$:".length()));
    assertEquals("task_done", event.getString("name"));
    JSONObject parameters = event.getJSONObject("parameters");
    // Exactly the two Bundle entries, with nothing added.
    assertEquals(2, parameters.length());
    // The int stays a number in the JSON, so it reads back as 1, not "1".
    assertEquals(1, parameters.get("a"));
    assertEquals("Kitchen", parameters.get("room"));
  }
}
