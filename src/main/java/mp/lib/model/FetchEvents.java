/*
 * Declares the callback through which a service configuration fetch reports either the resulting
 * ActionQueue or the IOException that stopped it.
 */
package mp.lib.model;

import java.io.IOException;

/**
 * The outcome of fetching a service configuration.
 */
public interface FetchEvents {

	interface FetchListener {
		void onFetchSuccess( ActionQueue actionQueue );

		void onFetchFailure( IOException e );
	}
}
