package mobilepay;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import payment.lib.Logger;

class TermsWebViewClient extends WebViewClient {

    public final MpActivity activity;

    public TermsWebViewClient(MpActivity activity) {
        this.activity = activity;
    }

    /**
     * The terms link opens a dialog, and returning true keeps the WebView from loading it. Any
     * other URL is loaded by the WebView itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.logger.debug("Url: " + url);
        if (url.equalsIgnoreCase("fortumo:dialog/terms")) {
            Dialog d = MpActivity.callCreatePriceDialog(activity, -1);

            d.setOnKeyListener(MpActivity.getSearchKeyBlocker());
            d.show();
            return true;
        }
        return false;
    }

}
