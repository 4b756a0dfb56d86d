/*
 * Starts a service fetch by first checking airplane mode and data connectivity. It then builds an
 * action queue locally through Widget when the widget flag is on, the device is not roaming and
 * has data, or else issues a BundleRequester request whose result arrives through a FetchCallback.
 * The listener can be replaced at any time, and the callback reads it through the static accessor,
 * so results go to whichever listener is current. The carrier code is read once, at construction.
 */
package mp.lib.model;

import android.content.Context;
import android.text.TextUtils;

import payment.lib.BundleRequester;
import payment.lib.CarrierInfo;
import payment.lib.ServiceException;

public class ServiceFetcher implements FetchService
{
	private FetchEvents.FetchListener listener = null;
	private final Context appContext;
	private final CarrierInfo.CarrierCode carrierCode;

	public ServiceFetcher( Context ctx, FetchEvents.FetchListener listener )
	{
		// Both arguments are required, though the message names only the listener.
		if( listener == null || ctx == null )
			throw new IllegalArgumentException("ServiceFetcherListener cannot be null");

		this.appContext = ctx.getApplicationContext();
		this.listener = listener;
		this.carrierCode = CarrierInfo.getCarrierCode(appContext);
	}

	public static FetchEvents.FetchListener getListener( ServiceFetcher fetcher )
	{
		return fetcher.listener;
	}

	public static CarrierInfo.CarrierCode getCarrierCode( ServiceFetcher fetcher )
	{
		return fetcher.carrierCode;
	}

	@Override
	public void setListener( FetchEvents.FetchListener listener )
	{
		this.listener = listener;
	}

	@Override
	public void fetchService( final Context ctx, final String serviceId, final String appSecret )
	{
		try
		{
			checkConnectivity(ctx, serviceId);
		}
		catch( ServiceException ex )
		{
			// With no listener set, a connectivity failure is ignored and the fetch goes on.
			if( listener != null)
			{
				listener.onFetchFailure(ex);
				return;
			}
		}
		if( Widget.enabled && !CarrierInfo.isRoaming(ctx) && CarrierInfo.hasDataConnection( ctx ) ) {
			if(listener != null) {
				listener.onFetchSuccess(Widget.createActionQueue( serviceId, appSecret ) );
			}
		} else {
			// FetchCallback forwards this request's result, or falls back to a direct bundle
			// fetch.
			new BundleRequester(ctx).request(
					new FetchCallback(this, ctx, serviceId, appSecret), serviceId, appSecret, carrierCode);
		}
	}

	private void checkConnectivity(Context ctx, String serviceId ) throws ServiceException
	{
		if( CarrierInfo.isAirplaneModeOn( ctx ) )
			throw new ServiceException( true, -72, "Airplane mode is enabled." );

		// The URL is built with the carrier code read now from ctx, not the code stored at
		// construction.
		boolean noServiceUrl = TextUtils.isEmpty( BundleFetcher.buildUrl( ctx, serviceId, CarrierInfo.getCarrierCode( ctx ) ) );
		// Without data, the fetch fails unless the device is roaming and a URL can be built for
		// the service.
		if(    !CarrierInfo.hasDataConnection( ctx )
				&& ( !CarrierInfo.isRoaming( ctx ) || noServiceUrl ) ) {
			// Example: no data and not roaming fails here with -2; no data while roaming passes
			// only if a URL could be built.
			throw new ServiceException( true, -2, "no data connection." );
		}
	}
}
