/*
 * Builds a telemetry client with TelemetryClientBuilder, binds it through Robolectric to the
 * playServices object, then runs TelemetryRemoteCall against it. Each test checks two things: what
 * lands in playServices.loggedTelemetry, and the state of the shared TaskCompletionSource. A call
 * only goes through after connect and a main-looper idle; without them the call must throw and
 * leave both the log and the task untouched. JUnit creates a new instance per test method, so
 * every test gets fresh fields.
 */
package telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.common.internal.service.zap;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playservices.PlayServicesStandIn;

@RunWith(RobolectricTestRunner.class)
public class TelemetryRemoteCallTest {

  private final Application application = RuntimeEnvironment.getApplication();
  private final PlayServicesStandIn playServices = new PlayServicesStandIn();
  /**
   * The 7 and the one-element invocation list are what the first test later expects back from
   * zaa() and zab().size() on the logged item.
   */
  private final TelemetryData data = new TelemetryData(7,
      Collections.singletonList(new MethodInvocation(1, 0, 0, 10L, 25L, null, null, 0)));
  private final TaskCompletionSource<Void> source = new TaskCompletionSource<>();

  private zap buildClient() {
    // The service must be registered for this component before the client is built and connected,
    // or bindService would find nothing to bind to.
    shadowOf(application).setComponentNameAndServiceForBindService(
        new ComponentName(PlayServicesStandIn.PACKAGE_NAME, "PlayServicesStandIn"), playServices);
    return (zap) new TelemetryClientBuilder().buildClient(application, Looper.getMainLooper(),
        ClientSettings.createDefault(application), TelemetryLoggingOptions.builder().build(),
        new ConnectionCallbacks() {
          @Override public void onConnected(Bundle connectionHint) {}
          @Override public void onConnectionSuspended(int cause) {}
        },
        result -> {});
  }

  @Test
  public void dataReachesTheServiceAndTheTaskCompletes() throws Exception {
    zap client = buildClient();
    // Once the binding arrives, the connect callback asks for the remote service, so the client
    // ends up connected rather than just bound.
    client.connect(binding -> client.getRemoteService(null, Collections.emptySet()));
    // Robolectric delivers the service connection through the main looper, so without this idle
    // the client would still be unconnected when accept runs.
    shadowOf(Looper.getMainLooper()).idle();

    new TelemetryRemoteCall(data).accept(client, source);

    assertEquals(1, playServices.loggedTelemetry.size());
    assertEquals(7, playServices.loggedTelemetry.get(0).zaa());
    assertEquals(1, playServices.loggedTelemetry.get(0).zab().size());
    assertTrue(source.getTask().isSuccessful());
  }

  @Test
  public void callOnUnconnectedClientLeavesTheTaskOpen() {
    zap client = buildClient();

    // The client was never connected, so accept must fail before anything is sent, and the task
    // must stay open rather than complete or fail.
    assertThrows(IllegalStateException.class, () -> new TelemetryRemoteCall(data).accept(client, source));
    assertTrue(playServices.loggedTelemetry.isEmpty());
    assertFalse(source.getTask().isComplete());
  }
}
