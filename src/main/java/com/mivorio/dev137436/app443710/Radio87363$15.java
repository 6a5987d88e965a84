package com.mivorio.dev137436.app443710;

/**
 * Callback for loading one item's track. A loaded track goes to the radio screen together with
 * that item.
 */
final class Radio87363$15 implements DownloadManager.Callback {

    final Radio87363 radio;
    final AudioItem item;

    Radio87363$15(Radio87363 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        this.radio.showTrackInfo(this.item, loadedTrack);
    }

    @Override
    public final void onStatusChanged(String str, int i) {
        // Only these error codes keep the returned text
        switch (i) {
            case -3:
            case -1:
                this.radio.lastBadHtml = str;
                return;
            // Any other error code is ignored, and lastBadHtml keeps its previous value.
            default:
        }
    }
}
