/*
 * Carries one TelemetryData value; when accept runs, it sends that value through the client's
 * service and then completes the given task with a null result.
 */
package telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.service.zai;
import com.google.android.gms.common.internal.service.zap;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * A RemoteCall that calls the service method that logs data.
 */
public final class TelemetryRemoteCall implements RemoteCall {

  public final TelemetryData telemetryData;

  public TelemetryRemoteCall(TelemetryData telemetryData) {
    this.telemetryData = telemetryData;
  }

  @Override
  public final void accept(Object client, Object taskCompletionSource) throws RemoteException {
    // The client must be a zap and the second argument a TaskCompletionSource. If zae throws
    // RemoteException, setResult is skipped and the exception leaves accept.
    zai service = (zai) ((zap) client).getService();
    service.zae(telemetryData);
    ((TaskCompletionSource) taskCompletionSource).setResult(null);
  }
}
