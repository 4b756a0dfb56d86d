/*
 * Receives the outcome of the bundle request that ServiceFetcher starts and forwards it to that
 * fetcher's current listener. Success is passed straight through. A failure carrying one of a
 * fixed set of service error codes is also passed on unchanged. Any other failure, including a
 * non-service IOException, which is additionally logged to statistics, triggers a BundleFetcher
 * fetch on the calling thread with the fetcher's carrier code, and its result or error then goes
 * to the listener.
 */
package mp.lib.model;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

import mobilepay.Statistics;
import payment.lib.Logger;
import payment.lib.ServiceException;

class FetchCallback implements FetchEvents.FetchListener
{
	public final ServiceFetcher fetcher;
	public final Context context;
	public final String serviceId;
	public final String appSecret;
	
	public FetchCallback( ServiceFetcher fetcher, Context context, String serviceId, String appSecret ) {
		this.fetcher = fetcher;
		this.context = context;
		this.serviceId = serviceId;
		this.appSecret = appSecret;
	}
	
	public void onFetchSuccess( ActionQueue actionQueue )
	{
		// The listener is read through the fetcher on each call, so one set later by setListener
		// still receives the result; with none set, the result is dropped.
		if( ServiceFetcher.getListener(fetcher) != null ) {
			ServiceFetcher.getListener(fetcher).onFetchSuccess( actionQueue );
			return;
		}
	}

	public void onFetchFailure( IOException ex )
	{
		boolean serviceException = ( ex instanceof ServiceException );
		if( serviceException ){
			int statusCode = ((ServiceException) ex).getErrorCode();

			// These codes go to the listener without trying the fallback fetch; any other code
			// breaks out to the fallback below.
			switch ( statusCode ) {
				case -9:
				case 21:
				case 51:
				case 2:
				case 3:
				case 5:
				case 6:
				case 7:
				case 31:
				case 32:
				case 71:
				case 72:
					if( ServiceFetcher.getListener(fetcher) != null ) {
						ServiceFetcher.getListener(fetcher).onFetchFailure( ex );
					}
					return;
				default:
					break;
			}
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put( "Exception", ex.getClass().toString() );
			Statistics.logEventWithParams( "Fetching failed (not FortumoException)", params );
			Logger.logger.warn( "onServiceFetchFailure: " + ex.getClass().toString() );
		}

		// Other failures fall back to fetching the bundle
		BundleFetcher bundleFetcher = new BundleFetcher( context, serviceId, appSecret, ServiceFetcher.getCarrierCode(fetcher) );

		ActionQueue actionQueue = null;
		try {
			// A ServiceException from the fallback is reported in place of the original error.
			actionQueue = bundleFetcher.fetch();
		} catch (ServiceException sex) {
			if( ServiceFetcher.getListener(fetcher) != null ) {
				ServiceFetcher.getListener(fetcher).onFetchFailure( sex );
			}
			return;
		}

		if( actionQueue != null ) {
			if( ServiceFetcher.getListener(fetcher) != null ) {
				ServiceFetcher.getListener(fetcher).onFetchSuccess( actionQueue );
			}
		} else {
			if( ServiceFetcher.getListener(fetcher) != null ) {
				// Example: a null bundle after an error with code -2 reports that original error;
				// after any other error, or a non-service exception, a new ServiceException with
				// code -1 is reported.
				if( serviceException && ((ServiceException) ex).getErrorCode() == -2 ) {
					ServiceFetcher.getListener(fetcher).onFetchFailure( ex );
				} else {
					ServiceFetcher.getListener(fetcher).onFetchFailure( new ServiceException( true, -1, "Bundle fetch failed" ) );
				}
			}
		}
	}

}
