/*
 * Runnable for the failed lookup path: the track fields, showingTrackInfo and the refresh
 * animation are left untouched, and no info dialog opens.
 */
package com.mivorio.dev137436.app443710;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a long toast saying the track info could not be fetched.
 */
final class Radio87361_ShowTrackInfoError
        implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(Radio87361.DIALOG_TRACK_INFO_LOADING);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio87361 radio;

    Radio87361_ShowTrackInfoError(Radio87361 radio)
    {
        this.radio = radio;
    }
}
