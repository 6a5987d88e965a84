/*
 * Passes one item's download result to the radio. A RemoteInfoTask reports any nonzero status
 * before the track, so lastBadHtml is set before showTrackInfo receives the item and its
 * LoadedTrack.
 */
package com.mivorio.dev137436.app443710;

/**
 * Callback for loading one item's track. A loaded track goes to the radio screen together with
 * that item.
 */
final class Radio87363_StreamInfoCallback implements DownloadManager.Callback {

    final Radio87363 radio;
    final AudioItem item;

    Radio87363_StreamInfoCallback(Radio87363 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        // The track is passed on after a failed status too; RemoteInfoTask then sends
        // LoadedTrack.empty().
        this.radio.showTrackInfo(this.item, loadedTrack);
    }

    @Override
    public final void onStatusChanged(String url, int status) {
        // Only these error codes keep the stream's url as lastBadHtml
        switch (status) {
            case RemoteInfoTask.STATUS_NO_ANSWER:
            case RemoteInfoTask.STATUS_UNREADABLE:
                this.radio.lastBadHtml = url;
                return;
            // Any other error code is ignored, and lastBadHtml keeps its previous value.
            default:
        }
    }
}
