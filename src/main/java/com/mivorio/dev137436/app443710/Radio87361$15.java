package com.mivorio.dev137436.app443710;

/**
 * Download callback for one AudioItem. It hands the loaded track back to the radio together with
 * that item.
 */
final class Radio87361$15
        implements DownloadManager.Callback
{

    @Override
    public final void onStatusChanged(String s, int i)
    {
        switch (i)
        {
            // For statuses -3 and -1, the accompanying text is kept as lastBadHtml. All other
            // statuses are ignored.
            case -3:
            case -1:
                radio.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedtrack)
    {
        Radio87361.access$2900(radio, item, loadedtrack);
    }

    final Radio87361 radio;
    final AudioItem item;

    Radio87361$15(Radio87361 radio87361, AudioItem audioitem)
    {
        radio = radio87361;
        item = audioitem;
    }
}
