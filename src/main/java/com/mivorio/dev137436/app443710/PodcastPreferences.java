/*
 * Activity for the podcast settings screen. It places a PodcastPreferencesFragment in the
 * podcast_pref_content container and uses the toolbar as an action bar with an up arrow, which
 * closes the screen. The static getDefaultPlayMode reads the stored play mode from the default
 * shared preferences, so other code can use it without opening this screen. onStop reports the
 * activity to ActivityTracker.
 */
package com.mivorio.dev137436.app443710;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar = null;

    /**
     * The mode is stored as a PlayerType constant name under "DEFAULT_PLAY_MODE" and falls back to
     * STREAM when unset. valueOf throws IllegalArgumentException if the stored text matches no
     * constant.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType defaultPlayerType = PlayerType.STREAM;

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String prefString = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            defaultPlayerType = PlayerType.valueOf(prefString);
        }

        return defaultPlayerType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace removes any fragment already in the container, including one restored from saved
        // state, so only one copy is shown.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes this activity instead of starting a parent; the call still falls
        // through to super.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.activityStopped(this);
    }
}
