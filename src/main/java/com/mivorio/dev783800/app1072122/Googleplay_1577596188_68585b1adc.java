/*
 * Opens the store page named by a string resource in whichever store MarketLauncher detects,
 * giving openMarketLink an app link and a fallback link.
 */
package com.mivorio.dev783800.app1072122;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1577596188_68585b1adc {
    public void runIntent(Context context) {
        String uri = context.getApplicationContext().getResources().getString(R.string.Googleplay_1577596188_68585b1adc_sublink);

        if (MarketLauncher.isAmazonMarket()) {
            String appUri;
            String webUri;
            String path = MarketLauncher.toAmazonPath(uri);
            // An empty converted path leaves no usable link, so a toast is shown instead of
            // opening anything.
            if (path.length() > 0) {
                appUri = "amzn://apps/" + path;
                webUri = "http://www.amazon.com/gp/mas/dl/" + path;
                MarketLauncher.openMarketLink(context, appUri, webUri);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isAlternateMarket()) {
            String appUri = MarketLauncher.getAlternateMarketLink(context, uri);
            // An alternate store's single link serves as both arguments, and nothing opens when
            // none comes back.
            if (appUri != null && !appUri.equals(""))
                MarketLauncher.openMarketLink(context, appUri, appUri);
        } else {
            String appUri = "market://" + uri;
            // The web prefix follows the query: details and developer queries go under the apps
            // path, dev queries under the apps path over HTTPS, and anything else under the store
            // root.
            String webUri = (uri.startsWith("details?") || uri.startsWith("developer?")) ? "http://play.google.com/store/apps/" + uri : uri.startsWith("dev?") ? "https://play.google.com/store/apps/" + uri : "http://play.google.com/store/" + uri;
            MarketLauncher.openMarketLink(context, appUri, webUri);
        }
    }
}
