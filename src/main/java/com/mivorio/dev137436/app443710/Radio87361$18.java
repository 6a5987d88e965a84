package com.mivorio.dev137436.app443710;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1) saying the track info could not be fetched.
 */
final class Radio87361$18
        implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio87361 radio;

    Radio87361$18(Radio87361 radio87361)
    {
        radio = radio87361;
    }
}
