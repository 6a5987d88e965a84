/*
 * Failure path of the track info lookup: track fields, showingTrackInfo and the refresh spinner
 * stay as they were, and dialog 2 is not opened.
 */
package com.mivorio.dev137436.app443710;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio87363_ShowTrackInfoError implements Runnable {

    final Radio87363 radio;

    Radio87363_ShowTrackInfoError(Radio87363 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
