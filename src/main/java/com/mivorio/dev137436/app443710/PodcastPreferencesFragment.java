package com.mivorio.dev137436.app443710;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Podcast options screen. While it is resumed, it keeps each list preference's summary in step
 * with the entry chosen for it.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat  implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference = null;

    /**
     * Puts the preference screen into the fragment's PreferenceManager, then finds the
     * DEFAULT_PLAY_MODE list. It must run after super.onCreate, or it throws.
     */
    @Override
    public final void a() {
        if (this.a_4 == null)
            throw new RuntimeException("This should be called after super.onCreate.");
        PreferenceScreen preferenceScreen  = this.a_4.a(d_3, this.a_4.c);
        android.support.v7.preference.PreferenceManager preferenceManager = this.a_4;
        boolean result = false;

        // The screen is swapped only when it differs from the current one, and result records
        // whether a swap happened.
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            result = true;
        }

        if(result && preferenceScreen != null) {
            b = true;
            // Message 1 is posted at most once: only when c_3 is set and no such message is
            // already queued.
            if (!(!c_3 || e.hasMessages(1)))
            {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // onResume reads playModePreference, so this lookup has to succeed before the fragment
        // resumes.
        playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set Play Mode summary
        String playModeString = playModePreference.f().toString();
        playModePreference.a((CharSequence) playModeString);

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // The listener is registered only while resumed and removed in onPause, so changes
            // made while paused don't update summaries here.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only list preferences get their summary refreshed. Other preference types, and keys not
        // on this screen, are ignored.
        Preference preference = a(key);

        if (preference instanceof  ListPreference) {
            ListPreference listPref = (ListPreference) preference;

            preference.a(listPref.f());
        }
    }
}
