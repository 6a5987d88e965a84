package com.mivorio.dev137436.app443710;

/**
 * Follows the same display path as the info callback, but with no looked-up info. Title and
 * description come from the item, and the other fields are cleared.
 */
final class Radio87361$17
        implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio87361.access$5000(radio);
        Radio87361.access$5200(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio87361.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio87361 radio;
    final AudioItem item;

    Radio87361$17(Radio87361 radio87361, AudioItem audioitem)
    {
        radio = radio87361;
        item = audioitem;
    }
}
