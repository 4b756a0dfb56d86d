/*
 * Checks that AnalyticsEventForwarder passes a logged event to its logger exactly once, with
 * origin "clx", the name unchanged and the same Bundle. The lambda logger records each call's
 * three arguments for the asserts.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventForwarderTest {

  @Test
  public void eventIsPassedOnUnderTheClxOrigin() {
    List<Object[]> logged = new ArrayList<>();
    Bundle params = new Bundle();
    new AnalyticsEventForwarder((origin, name, eventParams) ->
        logged.add(new Object[] {origin, name, eventParams})).logEvent("task_done", params);

    assertEquals(1, logged.size());
    assertEquals("clx", logged.get(0)[0]);
    assertEquals("task_done", logged.get(0)[1]);
    // assertSame checks identity, so a copied Bundle would fail.
    assertSame(params, logged.get(0)[2]);
  }
}
