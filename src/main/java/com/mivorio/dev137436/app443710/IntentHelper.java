/*
 * Builds store links and opens them. extractAppId pulls the package name out of a "details?id=..."
 * path, the two rewriters turn that name into other store link forms, and openLink starts a VIEW
 * intent with the first link some installed app can handle. canOpen is the shared check: it asks
 * the package manager to resolve the VIEW intent without starting anything. The two device checks
 * compare Build.MANUFACTURER while ignoring case.
 */
package com.mivorio.dev137436.app443710;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links for the Market* entries. Amazon devices get the Amazon Appstore, Huawei devices
 * their AppGallery, every other device Google Play.
 */
public final class IntentHelper {

    /**
     * True on Amazon devices (Fire tablets, Fire TV), which come with the Amazon Appstore.
     */
    public static boolean isAmazonMarket() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True on Huawei devices, which come with Huawei's AppGallery.
     */
    public static boolean isOtherMarket() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The package name in a "details?id=..." store path, or "" when the path names no app
     * (a developer page, a search).
     */
    public static String extractAppId(String link) {
        if (link != null && link.startsWith("details?")) {
            // The prefix turns the relative path into a full uri whose query getQueryParameter can
            // read. For example, "details?id=com.example.app" gives "com.example.app", and a path
            // with no id gives null, which falls through to "".
            String appId = Uri.parse("market://" + link).getQueryParameter("id");
            if (appId != null) {
                return appId;
            }
        }
        return "";
    }

    /**
     * The Amazon Appstore path ("android?p=...") for the app a "details?id=..." store path names,
     * or "" when the path names no app.
     */
    public static String toAmazonLink(String link) {
        String appId = extractAppId(link);
        // Example: "details?id=com.example.app" becomes "android?p=com.example.app"; a path naming
        // no app stays "".
        return appId.length() > 0 ? "android?p=" + appId : "";
    }

    /**
     * The AppGallery link for the app a "details?id=..." store path names, or null when the path
     * names no app or no installed app opens the link.
     */
    public static String getOtherMarketLink(Context context, String link) {
        String appId = extractAppId(link);
        if (appId.length() == 0) {
            return null;
        }
        String otherLink = "appmarket://details?id=" + appId;
        // The method returns null rather than a link nothing can open, so the caller can fall back
        // to another store.
        return canOpen(context, otherLink) ? otherLink : null;
    }

    /**
     * Opens appUri in the app that takes it, else webUrl (in a browser); shows
     * unable_to_open_market_link when neither can be opened.
     */
    public static void openLink(Context context, String appUri, String webUrl) {
        // Only appUri is checked. webUrl is used as given, and if nothing takes it either,
        // startActivity throws and the toast below is shown.
        String link = canOpen(context, appUri) ? appUri : webUrl;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context such as a service or the
            // application needs FLAG_ACTIVITY_NEW_TASK, or the platform throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean canOpen(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // MATCH_DEFAULT_ONLY counts only activities that accept the DEFAULT category, which are
        // the ones an implicit startActivity can reach.
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }
}
