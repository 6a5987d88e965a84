/*
 * Opens the store page described by the string resource Market71152_sublink. The link form depends
 * on which market IntentHelper reports: Amazon first, then another market, and Google Play
 * otherwise.
 */
package com.mivorio.dev137436.app443710;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market71152 {
    public Market71152() { }

    public void runIntent(Context context) {

        Context applicationContext = context.getApplicationContext();
        Resources resources = applicationContext.getResources();
        String link = resources.getString(R.string.Market71152_sublink);
        // An empty result from toAmazonLink opens nothing and shows a short toast instead.
        if(IntentHelper.isAmazonMarket()) {
            String linkResolved = IntentHelper.toAmazonLink(link);
            if (linkResolved.length() > 0) {
                IntentHelper.openLink(context, "amzn://apps/" + linkResolved, "http://www.amazon.com/gp/mas/dl/" + linkResolved);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if(IntentHelper.isOtherMarket()) {
            String linkResolved = IntentHelper.getOtherMarketLink(context, link);
            // A null or empty link from getOtherMarketLink does nothing at all, without the toast
            // the Amazon branch shows.
            if(linkResolved != null && !linkResolved.equals("")) {
                IntentHelper.openLink(context, linkResolved, linkResolved);
            }
        } else {
            String intentString = "market://" + link;
            String value;
            if (link.startsWith("details?") || link.startsWith("developer?"))
                value = "http://play.google.com/store/apps/" + link;
            else if (link.startsWith("dev?"))
                value = "https://play.google.com/store/apps/" + link;
            else
                value = "http://play.google.com/store/" + link;

            IntentHelper.openLink(context, intentString, value);
        }
    }
}
