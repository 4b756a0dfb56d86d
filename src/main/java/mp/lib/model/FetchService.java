/*
 * Declares a fetcher that is given a FetchEvents listener and asked to fetch a service's
 * configuration for a context, a service id and an app secret.
 */
package mp.lib.model;

import android.content.Context;

/**
 * Fetches a service configuration and reports it to its listener.
 */
public interface FetchService {
	void setListener( FetchEvents.FetchListener listener );

	void fetchService( Context context, String serviceId, String appSecret );
}
