/*
 * Runnable that opens the track info dialog at once, without any lookup, after closing the loading
 * dialog and stopping the refresh animation.
 */
package com.mivorio.dev137436.app443710;

/**
 * Follows the same display path as the info callback, but with no looked-up info. Title and
 * description come from the item, and the other fields are cleared.
 */
final class Radio87361_ShowItemInfo
        implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(Radio87361.DIALOG_TRACK_INFO_LOADING);
        radio.stopRefreshAnimation();
        // Here state is reset before the fields are filled, while the info callback resets after
        // filling them.
        radio.resetTrackInfoState();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoFields();
        // showingTrackInfo is set before the dialog opens, as on the lookup path.
        radio.showingTrackInfo = true;
        radio.showDialog(Radio87361.DIALOG_TRACK_INFO);
    }

    final Radio87361 radio;
    final AudioItem item;

    Radio87361_ShowItemInfo(Radio87361 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
