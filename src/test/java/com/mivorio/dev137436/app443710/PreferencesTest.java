/*
 * Checks the preferences screen, the store-link entries and the Glide decode setting. One test
 * changes Build.MANUFACTURER by reflection, and after every test it is restored from the value the
 * test instance captured when it was made.
 */
package com.mivorio.dev137436.app443710;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Captured per test instance, before any test changes it.
     */
    private final String manufacturer = Build.MANUFACTURER;

    @After
    public void restoreManufacturer() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    @Test
    public void playModeSummaryFollowsChoice() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        String[] entries = activity.getResources().getStringArray(R.array.pref_default_play_mode_entries);
        String[] values = activity.getResources().getStringArray(R.array.pref_default_play_mode_values);
        // The first value must be STREAM. With nothing stored, both the summary and
        // getDefaultPlayMode show that first choice.
        assertEquals(PlayerType.STREAM.name(), values[0]);
        assertEquals(entries[0], mode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        mode.setValue(values[1]);
        // Runs whatever the value change posted to the main looper before the summary is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(entries[1], mode.getSummary().toString());
        assertEquals(values[1], PodcastPreferences.getDefaultPlayMode(activity).name());
    }

    @Test
    public void upClosesScreen() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeEntriesOpenPlayLinks() {
        Application app = RuntimeEnvironment.getApplication();
        // no store app: the web page
        new Market71152().runIntent(app);
        // With no app registered for market links, runIntent falls back to a web page link.
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app71152", nextLink(app));
        new Market154602().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", nextLink(app));
        // a store app takes market:// links
        String market = "market://details?id=com.mivorio.dev137436.app71153";
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Registering a resolver for this exact market intent makes runIntent start the market
        // link instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), store);
        new Market71153().runIntent(app);
        assertEquals(market, nextLink(app));
    }

    @Test
    public void amazonDeviceOpensAmazonOrToasts() {
        Application app = RuntimeEnvironment.getApplication();
        // With this manufacturer, Market71152 opens another store's link, while Market154602
        // starts nothing and shows a toast.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        new Market71152().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.mivorio.dev137436.app71152", nextLink(app));
        new Market154602().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void glidePrefersArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, hence the reflective call on the instance that Glide.get
        // set up.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }

    private static String nextLink(Application app) {
        // Pops the next started intent, which must be ACTION_VIEW; if nothing was started, the
        // null intent fails with a NullPointerException.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
