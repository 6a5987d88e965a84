/*
 * Finishes a track info lookup for one AudioItem. It closes the loading dialog and stops the
 * refresh animation. Title and description come from the item, and artist, album and year from the
 * lookup. It then opens the track info dialog. All fields are written and pushed with
 * updateTrackInfoFields before showDialog runs.
 */
package com.mivorio.dev137436.app443710;

/**
 * Fills the radio's track fields from the looked-up info, then shows the track info dialog.
 */
final class Radio87361_FileInfoCallback
        implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(Radio87361.DIALOG_TRACK_INFO_LOADING);
        radio.stopRefreshAnimation();
        radio.trackTitle = item.title;
        // With no info, artist, album and year become empty strings, so no values from the
        // previous track remain.
        if (trackInfo != null)
        {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // TrackInfo gives no value for the stream status, so this field is always cleared on this
        // path.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.resetTrackInfoState();
        radio.showDialog(Radio87361.DIALOG_TRACK_INFO);
    }

    final Radio87361 radio;
    final AudioItem item;

    Radio87361_FileInfoCallback(Radio87361 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
