/*
 * Opens this app's store page from a link resource, with IntentHelper choosing the store: a
 * converted Amazon link, another market's link, or a Google Play market URI passed together with a
 * web URL.
 */
package com.mivorio.dev137436.app443710;

import android.content.Context;
import android.widget.Toast;

public class Market154602 {
    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market154602_sublink);
        if (IntentHelper.isAmazonMarket()) {
            String linkResolved = IntentHelper.toAmazonLink(link);
            // An empty converted link shows a toast instead of opening anything.
            if (linkResolved.length() > 0) {
                IntentHelper.openLink(context, "amzn://apps/" + linkResolved, "http://www.amazon.com/gp/mas/dl/" + linkResolved);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (IntentHelper.isOtherMarket()) {
            String uri = IntentHelper.getOtherMarketLink(context, link);
            if (uri != null && !uri.equals(""))
                IntentHelper.openLink(context, uri, uri);
        }
        else
            IntentHelper.openLink(context, "market://" + link,
                    link.startsWith("details?") || link.startsWith("developer?") ?
                        "http://play.google.com/store/apps/" + link :
                        link.startsWith("dev?") ?
                                "https://play.google.com/store/apps/" + link : "http://play.google.com/store/" + link);
    }
}
