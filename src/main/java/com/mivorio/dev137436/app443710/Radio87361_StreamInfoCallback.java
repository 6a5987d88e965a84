/*
 * When a RemoteInfoTask drives it, a failure status reaches onStatusChanged before the track
 * reaches onTrackLoaded, so lastBadHtml is already set when showTrackInfo runs.
 */
package com.mivorio.dev137436.app443710;

/**
 * Download callback for one AudioItem. It hands the loaded track back to the radio together with
 * that item.
 */
final class Radio87361_StreamInfoCallback
        implements DownloadManager.Callback
{

    @Override
    public final void onStatusChanged(String url, int status)
    {
        switch (status)
        {
            // For statuses -3 and -1, the stream's url is kept as lastBadHtml. All other
            // statuses are ignored.
            case RemoteInfoTask.STATUS_NO_ANSWER:
            case RemoteInfoTask.STATUS_UNREADABLE:
                radio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack)
    {
        // Also called after a failure; RemoteInfoTask then sends LoadedTrack.empty() rather than
        // null.
        radio.showTrackInfo(item, loadedTrack);
    }

    /**
     * The AudioItem the lookup was started for, passed back unchanged.
     */
    final Radio87361 radio;
    final AudioItem item;

    Radio87361_StreamInfoCallback(Radio87361 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
