/*
 * Turns received analytics events into breadcrumb entries once register has set a recorder; until
 * then every event is dropped. Each event is written as JSON text with a "$A$:" prefix, and a
 * serialization failure is logged as a warning instead of being thrown.
 */
package analytics;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import breadcrumbs.BreadcrumbRecorder;
import breadcrumbs.BreadcrumbRegistrar;
import logging.CrashLogger;

public class BreadcrumbAnalyticsListener implements EventReceiver, BreadcrumbRegistrar {
  public BreadcrumbRecorder recorder;

  /** {@inheritDoc} **/
  @Override
  public void onEvent(String eventName, Bundle eventParams) {
    if (recorder != null) {
      try {
        // Example: event "open" with one parameter k=1 is recorded as
        // $A$:{"name":"open","parameters":{"k":1}}.
        recorder.record("$A$:" + buildEventJson(eventName, eventParams));
      } catch (JSONException ex) {
        CrashLogger.getLogger().warning("Unable to serialize Firebase Analytics event to breadcrumb.");
      }
    }
  }

  /**
   * Copies every bundle key into a nested parameters object. eventParams must not be null, and put
   * can throw JSONException for values it rejects, which onEvent catches.
   */
  public static String buildEventJson(String eventName, Bundle eventParams) throws JSONException {
    JSONObject eventJson = new JSONObject();
    JSONObject paramJson = new JSONObject();
    for (String key : eventParams.keySet()) {
      paramJson.put(key, eventParams.get(key));
    }
    eventJson.put("name", eventName);
    eventJson.put("parameters", paramJson);

    return eventJson.toString();
  }

  /** {@inheritDoc} **/
  @Override
  public void register(BreadcrumbRecorder recorder) {
    this.recorder = recorder;
    CrashLogger.getLogger().debug("Registered Firebase Analytics event receiver for breadcrumbs");
  }
}
