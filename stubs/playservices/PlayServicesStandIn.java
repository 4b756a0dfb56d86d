/*
 * Stand-in for Google Play services, the on-device host that the telemetry client binds to and that
 * cannot be had here. Bound under Robolectric in its place, its service broker hands each client the
 * telemetry service below, which keeps every TelemetryData logged to it.
 */
package playservices;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;
import com.google.android.gms.common.internal.TelemetryData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayServicesStandIn extends IGmsServiceBroker.Stub {

  public static final String PACKAGE_NAME = "com.google.android.gms";
  public static final String TELEMETRY_SERVICE_DESCRIPTOR =
      "com.google.android.gms.common.internal.service.IClientTelemetryService";
  /** The telemetry service's only call: log(TelemetryData), sent one-way. */
  public static final int TRANSACTION_LOG = IBinder.FIRST_CALL_TRANSACTION;

  public final List<TelemetryData> loggedTelemetry = new CopyOnWriteArrayList<>();

  public final Binder telemetryService = new Binder() {
    {
      attachInterface(null, TELEMETRY_SERVICE_DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      if (code != TRANSACTION_LOG) {
        return super.onTransact(code, data, reply, flags);
      }
      data.enforceInterface(TELEMETRY_SERVICE_DESCRIPTOR);
      if (data.readInt() != 0) {
        loggedTelemetry.add(TelemetryData.CREATOR.createFromParcel(data));
      }
      return true;
    }
  };

  /** Answers a client's request for its service with the telemetry service. */
  @Override
  public void getService(IGmsCallbacks callbacks, GetServiceRequest request)
      throws RemoteException {
    // The request is not read: every client gets the telemetry binder, whereas Play services hands
    // back the service the request names.
    callbacks.onPostInitComplete(ConnectionResult.SUCCESS, telemetryService, null);
  }
}
