/*
 * Runs the analytics and telemetry classes once under Robolectric and prints what reaches each
 * receiver. Analytics events go to a printing logger and a printing breadcrumb receiver. For
 * telemetry, bindService is pointed at a PlayServicesStandIn, and the client from
 * TelemetryClientBuilder connects to it. A TelemetryRemoteCall then sends one TelemetryData
 * through that client, and the PlayServicesStandIn keeps what it got in loggedTelemetry. The
 * client must be connected and the looper idled before the call is sent.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import analytics.AnalyticsEventForwarder;
import analytics.BreadcrumbAnalyticsListener;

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
import telemetry.TelemetryClientBuilder;
import telemetry.TelemetryRemoteCall;

/** The host's part: hands the analytics and telemetry classes what they need and prints what arrives. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTelemetryExample {

  @Test
  public void run() throws Exception {
    Bundle params = new Bundle();
    params.putString("room", "Kitchen");
    new AnalyticsEventForwarder((origin, name, eventParams) ->
        System.out.println("analytics logger got: " + origin + " " + name + " " + eventParams))
        .logEvent("task_done", params);
    BreadcrumbAnalyticsListener listener = new BreadcrumbAnalyticsListener();
    listener.register(breadcrumb -> System.out.println("breadcrumb recorded: " + breadcrumb));
    listener.onEvent("task_done", params);

    Application application = RuntimeEnvironment.getApplication();
    PlayServicesStandIn playServices = new PlayServicesStandIn();
    // From here, any bindService for this component name connects straight to playServices.
    shadowOf(application).setComponentNameAndServiceForBindService(
        new ComponentName(PlayServicesStandIn.PACKAGE_NAME, "PlayServicesStandIn"), playServices);
    // The client is cast to zap to reach connect and getRemoteService below.
    zap client = (zap) new TelemetryClientBuilder().buildClient(application, Looper.getMainLooper(),
        ClientSettings.createDefault(application), TelemetryLoggingOptions.builder().build(),
        new ConnectionCallbacks() {
          @Override public void onConnected(Bundle connectionHint) {
            System.out.println("telemetry client connected");
          }
          @Override public void onConnectionSuspended(int cause) {}
        },
        result -> System.out.println("telemetry client failed to connect: " + result));
    // Once bound to the service broker, the client asks it for the telemetry service.
    client.connect(binding -> client.getRemoteService(null, Collections.emptySet()));
    // Idling the main looper runs the binding and the callbacks posted to it, so the connection
    // exists before the call below.
    shadowOf(Looper.getMainLooper()).idle();

    // The invocation's fields are passed as written; one invocation goes out in the TelemetryData
    // below.
    MethodInvocation invocation = new MethodInvocation(1, 0, 0, 10L, 25L, null, null, 0);
    TaskCompletionSource<Void> source = new TaskCompletionSource<>();
    // accept takes the connected client and the completion source, whose task's state is printed
    // last.
    new TelemetryRemoteCall(new TelemetryData(0, Collections.singletonList(invocation)))
        .accept(client, source);
    for (TelemetryData data : playServices.loggedTelemetry) {
      // One line for each TelemetryData received, with the number of invocations it holds.
      System.out.println("telemetry service got: " + data.zab().size() + " method invocation(s)");
    }
    System.out.println("call's task complete: " + source.getTask().isComplete());
  }
}
