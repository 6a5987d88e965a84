/*
 * Finishes a track info lookup for one AudioItem, using numeric dialog ids. A null TrackInfo,
 * which RemoteMetadataTask delivers when tags cannot be read, clears artist, album and year so
 * nothing from the previous track remains. Title and description always come from the item.
 */
package com.mivorio.dev137436.app443710;

/**
 * Copies the lookup result for one item into the radio's track info fields and shows dialog 2.
 */
final class Radio87363_FileInfoCallback implements TrackInfoCallback {

    final Radio87363 radio;
    final AudioItem item;

    Radio87363_FileInfoCallback(Radio87363 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.hideRefreshSpinner();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // TrackInfo carries no stream status, so this stays blank on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        // Reset runs after the fields are filled and before dialog 2 opens.
        this.radio.resetTrackInfoState();
        this.radio.showDialog(2);
    }
}
