/*
 * Builds the client for a telemetry API: buildClient casts the generic options to
 * TelemetryLoggingOptions and passes them to a new zap, along with the context, looper, client
 * settings and both connection listeners.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.common.internal.service.zap;

/**
 * ClientBuilder for the internal telemetry API.
 */
public final class TelemetryClientBuilder extends Api.AbstractClientBuilder {

  @Override
  public final Api.Client buildClient(Context context, Looper looper,
      ClientSettings clientSettings, Object options,
      ConnectionCallbacks connectionCallbacks,
      OnConnectionFailedListener connectionFailedListener) {
    // Options of any other type make this cast throw ClassCastException; a null value passes
    // through as null.
    TelemetryLoggingOptions telemetryOptions = (TelemetryLoggingOptions) options;
    return new zap(context, looper, clientSettings, telemetryOptions, connectionCallbacks, connectionFailedListener);
  }
}
