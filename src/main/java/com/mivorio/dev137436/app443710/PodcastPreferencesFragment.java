/*
 * Settings fragment built from R.xml.podcast_preferences that shows a list preference's chosen
 * entry as its summary. The play-mode summary is set on each resume. A change listener on the
 * default shared preferences is registered in onResume and removed in onPause, so it refreshes the
 * summary of whichever list preference changes only while the screen is visible.
 */
package com.mivorio.dev137436.app443710;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat  implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference = null;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // This cast requires the DEFAULT_PLAY_MODE entry in the XML to be a ListPreference.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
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
        String playModeString = playModePreference.getEntry().toString();
        // This relies on the stored play-mode value matching one of the list's entries, so that
        // getEntry is non-null.
        playModePreference.setSummary(playModeString);

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys with no preference on this screen give null and fail the instanceof check, so they
        // are ignored along with non-list preferences.
        Preference preference = findPreference(key);

        if (preference instanceof  ListPreference) {
            ListPreference listPref = (ListPreference) preference;

            preference.setSummary(listPref.getEntry());
        }
    }
}
