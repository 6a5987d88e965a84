package com.mivorio.dev137436.app443710;

/**
 * Fills the radio's track fields from the looked-up info, then closes dialog 3 and shows dialog 2.
 */
final class Radio87361$16
        implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio87361.access$5000(radio);
        radio.trackTitle = item.title;
        // With no info, artist, album and year become empty strings, so no values from the
        // previous track remain.
        if (trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio87361.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio87361.access$5200(radio);
        radio.showDialog(2);
    }

    final Radio87361 radio;
    final AudioItem item;

    Radio87361$16(Radio87361 radio87361, AudioItem audioitem)
    {
        radio = radio87361;
        item = audioitem;
    }
}
