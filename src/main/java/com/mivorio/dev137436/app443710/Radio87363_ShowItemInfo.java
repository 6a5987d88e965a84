/*
 * Runnable that skips any lookup: it closes dialog 3, hides the refresh spinner and opens dialog 2
 * straight away.
 */
package com.mivorio.dev137436.app443710;

/**
 * Opens the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are left blank.
 */
final class Radio87363_ShowItemInfo implements Runnable {

    final Radio87363 radio;
    final AudioItem item;

    Radio87363_ShowItemInfo(Radio87363 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideRefreshSpinner();
        // Reset comes before the fields are filled, the reverse of the order on the lookup path.
        this.radio.resetTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoFields();
        // showingTrackInfo is set before showDialog(2), as in the file info callback.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
