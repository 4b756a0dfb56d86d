/*
 * Holds the WebView user agent shared across the SDK and builds addresses from a base URL.
 */
package payment.lib;

import android.net.Uri;

public class UriUtils {

    /**
     * The WebView user agent, set by MpActivity when it starts.
     */
    public static String userAgent;

    /**
     * A builder that starts from the given address, for appending paths and query parameters.
     */
    public static Uri.Builder builderFor(String baseUrl) {
        return Uri.parse(baseUrl).buildUpon();
    }
}
