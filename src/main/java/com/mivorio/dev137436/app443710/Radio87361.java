/*
 * Android activity that shows a playlist of live streams and audio files, drives a bound playback
 * service and a bound download cache service, and mirrors their state in a control bar, a time
 * display and a list. onStart binds both services and registers four broadcast receivers, and
 * onStop saves the playlist, cancels the cache sync task, unbinds and unregisters them, so each
 * pair must stay matched. The playlist is either built from resource arrays in onCreate or loaded
 * and expanded by a playlist manager service, whose broadcasts replace the playlist field and hand
 * it to the playback service. Track info is fetched by background tasks started when the loading
 * dialog is prepared and shown in a second dialog. Setting a track as a ringtone, notification or
 * alarm sound passes through write-settings and storage permission steps that carry
 * pendingActionType and pendingTrackIndex between callbacks.
 */
package com.mivorio.dev137436.app443710;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import com.mivorio.dev137436.app443710.AudioService.PlayerState;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Most state lives in fields shared by the lifecycle callbacks, the receivers and the two service
 * connections, which all run on the main thread. CacheSyncTask.doInBackground is the exception: it
 * reads playlist, audioService and audioCacheService from a worker thread.
 */
public class Radio87361 extends MivorioActivity
    implements View.OnClickListener,
            AudioListAdapter.OnTrackSelectedListener,
            AudioListAdapter.OnTrackMenuListener
    {
    /**
     * Request code for the system write-settings screen opened by applyWriteSettingsAction.
     * onActivityResult matches on it and then re-checks the real permission state instead of
     * trusting the result code.
     */
    private static final int REQUEST_PERMISSIONS_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The loading dialog is
     * shown first. Preparing it starts the retrieval, and showTrackInfo later removes it and shows
     * the info dialog in its place.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Group ids for the track context menu, whose items carry the track index as their item id.
     * The same values serve as pendingActionType and as the request codes passed to
     * requestPermissions, so onRequestPermissionsResult switches on them directly.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * Shared-preferences file name and keys. The play mode and repeat mode are written to the
     * named file PROGRESS_PREFS. The list position, player state and current track index go to
     * getPreferences, the activity's own file, so the two groups of keys live in different files.
     */
    private static final String PROGRESS_PREFS = "com.mivorio.dev137436.app443710.AudioActivity";
    private static final String PROGRESS_LIST_INDEX = "listIndex";
    private static final String PROGRESS_PLAYER_STATE = "playerState";
    private static final String PROGRESS_CURRENT_TRACK = "currentTrack";
    private static final String PROGRESS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PROGRESS_REPEAT_MODE = "REPEAT_MODE";

    private static boolean sFirstRun = true;
    /**
     * One static helper, shared by every instance of this activity, answers isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // UI elements.  These are valid only when this activity is the foreground activity.
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState can read the first fully visible row and refreshPlaylistView can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * The running cache sync, or null. startCacheSync cancels any previous task before it starts a
     * new one, and onStop cancels it, so at most one task is held here.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog and read again by onPrepareDialog and onSaveInstanceState to find
     * the text fields and the scroll view.
     */
    private View trackInfoView;
    private Dialog trackInfoDialog;  // The track info dialog, once prepared.
    /**
     * Looked up lazily by resetProgress and cleared in onStop. While it is null, position updates
     * fall back to writing only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;  // The view for m:ss
    private TextView trackTitleView;  // The view for the currently playing track's title.
    /**
     * Cached in onCreate, and looked up again by updatePlayPauseButtons if still null. Exactly one
     * of play and pause is made visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // State variables
    private boolean playlistExpandable;

    // True if playback should start automatically when the playlist is ready.
    private boolean pendingAutoStart;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean retainingInstance;

    // True if refresh action was not ready when progress start was requested.
    private boolean progressStartPending;

    // True if the refresh action is shown in the options menu.
    private boolean refreshNeeded;

    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    boolean showingTrackInfo;  // True if track info dialog is shown.
    String trackTitle;  // Track title shown in track info dialog.
    String trackAlbum;  // Track album shown in track info dialog.
    String trackArtist;  // Track artist shown in track info dialog.
    String trackYear;  // Track year shown in track info dialog.
    String trackShoutcast;  // Shoutcast info shown in track info dialog.
    String trackDescription;  // Static description shown in track info dialog.
    int trackInfoScrollY;  // Scroll amount of track info dialog.

    // The item whose track info is being retrieved while a progress dialog is shown.
    AudioItem pendingTrackInfoItem;
    /**
     * The running track info retrieval. The loading dialog's cancel listener and onDestroy cancel
     * it. showTrackInfo and resetTrackInfoState drop it once a result has arrived.
     */
    Cancellable trackInfoTask;

    // The url of the last stream whose status page was missing or unreadable.
    volatile String lastBadHtml;

    /**
     * Saved and restored across recreation. The stop handling also compares it with the no_track
     * string to decide whether the title needs clearing.
     */
    private String statusText;  // The last status text we set.

    /**
     * The activity's playlist, null until one is built or loaded. onServiceConnected may swap in
     * the service's equal copy, and the playlist manager receiver replaces it with each loaded or
     * expanded list.
     */
    private Playlist playlist;

    // This is set in onCreate and used for the share text.
    int themeId = -1;

    /**
     * A value of -1 means no pending sound action. Both fields are set together before any
     * permission prompt, and every refusal, cancel or completed request resets them to -1.
     */
    private int pendingActionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Vibrant swatch color applied as the control bar background in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Starts at a fixed value until applyThemeColor replaces it. The value stays if color is -1
     * and no toolbar theme resolves.
     */
    private int themeColor = -536870913;
    private int themeColorResolved = -536870913;

    // The broadcast receivers registered while the activity is visible.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * bindRequested is set as soon as bindService is called, and audioServiceBound only once the
     * connection reports in. onStart checks both to avoid binding twice, and onStop unbinds when
     * either is set.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries and their handlers. Ringtone, notification and
     * alarm start false and share starts true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareActionVisible = true;
    private boolean blinkVisible = false;  // toggles on and off to make the time display blink.

    /**
     * Created on the main thread together with the activity, so the runnables posted to it run on
     * the UI thread and can touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    // This is the service that plays the audio, if bound.
    private AudioService audioService;

    // This is the service that downloads the audio, if bound.
    private AudioCacheService audioCacheService;
    /**
     * These mirror the audio service's bind flags for the cache service. trackListCache is cleared
     * when the cache service disconnects.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheStore trackListCache;

    private Toast toast = null;  // The toast for showing brief messages at the bottom of the screen.

    // The service connection to track the service that plays audio.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder is cast to ServiceBinder and the service is taken from its serviceReference.
        // Every use below checks audioService for null, so an empty reference is tolerated.
        @Override
        public final void onServiceConnected (ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // Refreshes title, time and buttons from whatever the service is already playing,
            // before the playlist reconciliation below.
            updatePlaybackUi();

            // Start blinking if the audio was previously paused.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == PlayerState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service holds a non-empty list that
            // isSamePlaylist reports as ours, the activity adopts the service's object so both
            // share one position, and the adapter is pointed at it. A different non-empty list is
            // left alone. An empty or missing service list is replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist copy = audioService.getPlaylist();
                if (copy != null && copy.size() != 0) {
                    // The service had a playlist.  If it is the same one, use the service's copy.
                    if (playlist.isSamePlaylist(copy)) {
                        // After adoption the same steps as every hand-over follow: requestedType
                        // is set to 3 and auto play is switched off.
                        playlist = copy;
                        audioService.requestedType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(copy);
                        }
                    }
                }
                else {
                    // The service copy had no items.
                    audioService.setPlaylist(playlist);
                    audioService.requestedType = 3;
                    audioService.setAutoPlay(false);
                }

                // Runs only when both playlist and service exist here. The flag is cleared right
                // after starting the first track, so the automatic start happens once.
                if (pendingAutoStart) {
                    // Start playing from 0.
                    playTrackAtIndex(0);
                    pendingAutoStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected (ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so code
            // guarded only by a null check can still call into the service.
            audioServiceBound = false;
        }
    };

    // The service connection to track the service that downloads audio.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder binder) {
            // The cache service is given a save file name, and then the playlist rows are synced
            // against its state.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.queueSave("Radio87361_cache.dat");

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected (ComponentName className) {
            // The audioCacheService reference is kept. Only the bound flag and the track list
            // cache are reset.
            cacheServiceBound = false;
            trackListCache = null;
        }
    };

    // The timer used to blink the timing display while paused.
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible, and blinkVisible holds the
        // state for the next tick. For example, if the flag is false the view becomes invisible
        // and the flag turns true, so the following tick shows it again.
        @Override
        public final void run () {
            if (timeCurrentView != null) {
                boolean visible = blinkVisible;
                if (visible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !visible;
            }
        }
    });

    // The task that updates the playback position.
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, where -1 means no position and shows 0:00, and the seek bar
        // clamps it to its minimum. The runnable re-posts itself after 1000 ms only while the
        // service is playing, so it stops on its own after a pause or stop. It posts on the seek
        // bar when one exists and otherwise on the time view.
        @Override
        public final void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Set timer to come back here in 1 second.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Set timer to come back here in 1 second.
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text for the given audio item.
     * The item part has the form:
     *   title [(album[, artist][, year])] [url]
     * If no title is given, the url is used instead.
     *
     * @param item the track (may be null)
     * @return the text
     */
    private String buildNowPlayingText (AudioItem item) {
        // Example: title "Jazz", album "Live", no artist, year "2001" and no shareable uri give
        // "Jazz (Live, 2001)". Adding artist "Ann" gives "Jazz (Live, Ann, 2001)". A null item
        // leaves the text empty before it is formatted into listening_to.
        String s = "";
        if (item != null) {

            s = item.title;
            // Without a title, the uri alone is used, even when hasShareableUri would be false.
            // Album, artist and year are then not added.
            if (s == null || s.length() <= 0) {
                // No title.  Use the url.
                s = item.uri;
                if (s != null && s.length() > 0)
                    s = item.uri;
                else
                    s = "";
            }
            else {
                // Add the album, artist and year, if any.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }

                // The uri is appended after a space only for items that report a shareable uri.
                if (item.hasShareableUri()) {
                    if (s.length() > 0)
                        s += " ";
                    s += item.uri;
                }
            }
        }

        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * Carries out the pending action, first requesting permission to write external storage if needed.
     * @param actionType one of:
     *  1: ringtone
     *  2: notification sound
     *  3: alarm
     * @param trackIndex the index of the track in the playlist (0-based)
     */
    private void applySetAction (int actionType, int trackIndex) {
        // The pending action is stored before the permission check, because the rationale dialog
        // and onRequestPermissionsResult read the track index from these fields. The action type
        // also serves as the permission request code.
        this.pendingActionType = actionType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first. OK requests the permission,
            // while Cancel or dismissing the dialog clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick (DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio87361.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingActionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingActionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel (DialogInterface dialog) {
                            pendingActionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, actionType);
            }
        }
        else {
            // With storage permission already granted, the action runs at once. Types 1 to 3 map
            // to the RingtoneManager sound types, and any other type, share included, does
            // nothing. The pending fields are cleared in every case.
            switch (actionType) {
            case CONTEXT_MENU_RINGTONE:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            this.pendingActionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist (long maxAgeMillis) {
        Intent pmi = new Intent("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.action.LOAD", null, this,
                Radio87361_PlaylistManager.class);
        pmi.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME", "Radio87361_playlist.json");
        pmi.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pmi);
    }

    /**
     * Drops the task fields at once, then posts the dialog work to the UI thread. There it fills
     * the fields, resets the scroll to the top and swaps the loading dialog for the info dialog.
     */
    void showTrackInfo (final AudioItem item, final LoadedTrack track) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run () {
                    // removeDialog discards the managed loading dialog, so the next showDialog
                    // builds it again through onCreateDialog.
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    setTrackInfo(item, track);
                    Radio87361.this.trackInfoScrollY = 0;
                    Radio87361.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Refills the track info dialog's views from the track fields while the dialog is open.
     */
    void updateTrackInfoFields () {
        // Re-runs onPrepareDialog on the open info dialog so it shows the current track fields.
        // When the dialog is closed or was never prepared, nothing happens.
        if (trackInfoDialog != null && trackInfoDialog.isShowing())
            onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
    }

    /**
     * Forgets the finished retrieval and starts the next info dialog at the top.
     */
    void resetTrackInfoState () {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog fields from the item and its stream status.
     */
    private void setTrackInfo (AudioItem item, LoadedTrack track) {
        // LoadedTrack.empty() is compared by reference, so only that exact object counts as no
        // status. With status, the title gains the stream's song title after two line separators,
        // and the status text lists online state, current and unique listeners, peak, maximum and
        // bitrate, one per line.
        if (track != null && track != LoadedTrack.empty()) {
            String nl = System.getProperty("line.separator");
            if (track.getSongTitle().length() > 0)
                this.trackTitle = item.title + nl + nl + track.getSongTitle();
            else
                this.trackTitle = item.title;
            // Any non-zero onlineStatus shows as online and 0 shows as offline.
            this.trackShoutcast = (track.onlineStatus != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) +
                    nl +
                getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + nl +
                getString(R.string.metadata_peak_listeners, track.peakListeners) + nl +
                getString(R.string.metadata_max_listeners, track.maxListeners) + nl +
                getString(R.string.metadata_bitrate, track.bitrate);
        }
        else {
            this.trackTitle = item.title;
            this.trackShoutcast = "";
        }
        // These three are blanked on every path here, so onPrepareDialog hides the artist, album
        // and year sections for info shown through this method.
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    /**
     * False when the cache service is missing or the uri is null or empty. Otherwise it checks
     * that the file at the service's path for the uri exists on disk. CacheSyncTask calls it from
     * its worker thread.
     */
    private boolean isCachedFileAvailable (String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Points the audio service at the given playlist, keeping the current track in sync.
     */
    private void syncServicePlaylist (Playlist newPlaylist) {
        // The receivers assign playlist before calling this, so inside it playlist and newPlaylist
        // are the same object. When the service holds a list that does not match it and is not the
        // same playlist, the method returns without touching the service, which keeps playing its
        // own list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.verify();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newServiceTrack = serviceList.getCurrentIndex();
                    // The service list's index is kept when it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first as an
                    // item and then by uri. Example: the index is 4 but the item now sits at 2 in
                    // the new list, so 2 is used.
                    if (newServiceTrack == -1 || !AudioItem.areSame(serviceList.getItem(newServiceTrack), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            newServiceTrack = newPlaylist.indexOf(serviceTrack);
                            if (newServiceTrack == -1)
                                newServiceTrack = newPlaylist.indexOfUri(serviceTrack.uri);
                        }
                        else {
                            newServiceTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(newServiceTrack)) {
                        newPlaylist.setCurrentIndex(newServiceTrack);
                    }
                }
                // The player state is copied from the service whenever it had a list, including
                // when the lists matched.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached whenever the early return was not taken, and also when the service had no
            // list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.requestedType = 3;
        }
    }

    private void startBlinking () {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Forces the time view back to visible, so stopping during an invisible phase does not leave
     * the time hidden.
     */
    private void stopBlinking () {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if needed, then puts both the bar and the time text back to zero.
     */
    private void resetProgress () {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * This OnClickListener fires when any button on the control bar
     * is pressed.  It causes the appropriate action to be executed.
     */
    @Override
    public void onClick (View v) {
        // Play hands the playlist to the service and starts it at the playlist's current index, or
        // 0 when there is no playlist. Prev and next go to the service only when it is playing
        // this playlist. Otherwise they move the local cursor and redraw the list without telling
        // the service.
        if (v == null)
            return;
        final int vid = v.getId();
        if (vid == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.requestedType = 3;

                // Start audio service playlist playback
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app443710.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev137436.app443710.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (vid == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (vid == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (vid == R.id.prev) {
            // isPlayingCurrentPlaylist being true guarantees audioService is non-null in this
            // branch.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // We have no playlist.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (vid == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // We have no playlist.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (vid == R.id.indicator_shuffle) {
            // Toggle playMode
            if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL)
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (vid == R.id.indicator_repeat) {
            // Cycle the repeat mode
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist, the
            // current mode counts as OFF, so the first tap turns on ONE_TRACK.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * The callback when an item in the list is selected for play.
     * @param which the index of the item that was selected (0-based)
     */
    @Override
    public final void onTrackSelected (int which) {
        // Negative indexes are ignored, so only real rows start playback.
        if (which >= 0) {
            playTrackAtIndex(which);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Fills the context menu for the track at the given index.
     */
    @Override
    public final void onTrackContextMenu (ContextMenu menu, int which) {
        // Each entry uses the track index as its item id and its action as its group id, which
        // onContextItemSelected decodes. Group 6 is track info and is offered only when the item
        // exists. The ringtone entry also requires a phone radio.
        if (playlist != null && playlist.isValidIndex(which)) {
            AudioItem item = playlist.getItem(which);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, which, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Setting ringtones is only offered on devices that are phones.
            if (this.ringtoneEnabled && isCellularDevice()) {
                menu.add(CONTEXT_MENU_RINGTONE, which, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, which, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, which, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, which, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Radio87361_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        // Delegates to the static helper, passing this activity and the string "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If writing is now allowed and an action is pending,
        // applySetAction resumes with the storage permission step. Otherwise the pending action is
        // dropped.
        if (requestCode == REQUEST_PERMISSIONS_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingActionType != -1 && pendingTrackIndex != -1) {
                    applySetAction(pendingActionType, pendingTrackIndex);
                }
            }
            else {
                pendingActionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Processes the user-selected context menu item.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // An item id of -1 means there is no track index, so the item goes to super. Sound actions
        // first need write-settings access, obtained through the settings screen and
        // onActivityResult, and then storage permission through applySetAction. Groups whose flag
        // is off are still reported as handled.
        boolean handled = false;
        final int iid = item.getItemId();
        if (iid != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            case CONTEXT_MENU_RINGTONE:
                if (this.ringtoneEnabled) {
                    // Check that we have permission to write settings (required to set ringtone).
                    if (canWriteSettings()) {
                        applySetAction(CONTEXT_MENU_RINGTONE, iid);
                    }
                    else
                        applyWriteSettingsAction(CONTEXT_MENU_RINGTONE, iid);
                }
                handled = true;
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        applySetAction(CONTEXT_MENU_NOTIFICATION, iid);
                    }
                    else
                        applyWriteSettingsAction(CONTEXT_MENU_NOTIFICATION, iid);
                }
                handled = true;
                break;
            case CONTEXT_MENU_ALARM:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        applySetAction(CONTEXT_MENU_ALARM, iid);
                    }
                    else
                        applyWriteSettingsAction(CONTEXT_MENU_ALARM, iid);
                }
                handled = true;
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = playlist.getItem(iid);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            // If the share text is empty, it falls back to listening_to with the
                            // app name for this theme.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    }
                    else {
                        // We have no playlist.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;

            // Only records the item and shows the loading dialog. onPrepareDialog picks up
            // pendingTrackInfoItem and starts the matching retrieval.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(iid);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackInfoItem = track;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
                handled = true;
                break;

            // Live streams and items that are not downloadable are skipped. The download goes
            // straight to the bound cache service, or by intent when it is not bound, with
            // autoplay set. AudioCacheServiceReceiver then plays the track when DOWNLOADED or
            // ALREADY_IN_CACHE arrives.
            case AudioListAdapter.MENU_DOWNLOAD_AND_PLAY:
                // Download and play.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(iid);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(track.uri, false, true);
                        }
                        else {
                            Intent dlIntent = new Intent("com.mivorio.dev137436.app443710.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev137436.app443710.extra.FROM_URI", track.uri);
                            dlIntent.putExtra("com.mivorio.dev137436.app443710.extra.AUTOPLAY", true);
                            startService(dlIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                handled = true;
                break;

            // Same route as download-and-play, but with autoplay off, so the finished download
            // only updates the row state.
            case AudioListAdapter.MENU_DOWNLOAD:
                // Download without playing.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(iid);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(track.uri, false, false);
                        }
                        else {
                            Intent dlIntent = new Intent("com.mivorio.dev137436.app443710.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev137436.app443710.extra.FROM_URI", track.uri);
                            dlIntent.putExtra("com.mivorio.dev137436.app443710.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }

                handled = true;
                break;

            // Cancelling needs the bound cache service, since there is no intent fallback here.
            case AudioListAdapter.MENU_CANCEL_DOWNLOAD:
                // Cancel the download
                if (playlist != null && this.audioCacheService != null) {
                    AudioItem track = playlist.getItem(iid);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                handled = true;
                break;

            // Play and resume both call playTrackAtIndex. Where a resumed track restarts is up to
            // the service.
            case AudioListAdapter.MENU_PLAY:
                playTrackAtIndex(iid);
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case AudioListAdapter.MENU_RESUME:
                playTrackAtIndex(iid);
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Pause and stop act only when the row is the service's current track in this same
            // playlist. Other rows do nothing but are still reported as handled.
            case AudioListAdapter.MENU_PAUSE:
                // Pause playback.
                if (audioService != null && this.playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(iid)) {
                    this.audioService.requestedType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;

            case AudioListAdapter.MENU_STOP:
                // Stop playback.
                if (audioService != null && this.playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(iid)) {
                    this.audioService.requestedType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;

            // For the service's current track, the player is reset as well. In both branches the
            // cached progress for the uri is set to 0 when the cache service is bound. The list is
            // redrawn only when something changed, so a row that is not current does nothing
            // without the cache service.
            case AudioListAdapter.MENU_RESET_PROGRESS:
                // Reset the download progress.
                if (audioService != null && this.playlist != null) {
                    boolean dataChanged;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(iid)) {
                        this.audioService.requestedType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.reset();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(iid), 0);
                        }
                        dataChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(iid), 0);
                        dataChanged = true;
                    }
                    else {
                        dataChanged = false;
                    }

                    if (dataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                handled = true;
                break;

            case AudioListAdapter.MENU_DELETE:
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(iid);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(track.uri);
                        }
                        else {
                            Intent dlIntent = new Intent("com.mivorio.dev137436.app443710.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev137436.app443710.extra.FROM_URI", track.uri);
                            startService(dlIntent);
                        }
                    }
                }

                handled = true;
                break;

            // Unknown groups return super's result directly instead of going through handled.
            default:
                return super.onContextItemSelected(item);
            }
        }
        else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // The views looked up below come from the content layout that is in place once
        // super.onCreate returns.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio87361_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root's own id in place.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is wired only if the layout has it, and all three share this activity's
        // onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The recycler view is used without a null check, so the layout must contain it. Rows keep
        // a fixed size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // Set a layout manager on the recycler view
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));

        // The theme id is resolved once and later used in the share fallback text.
        if (this.themeId == -1)
            this.themeId = ColorUtils.getThemeId(this);

        // Restore the track info dialog state.
        boolean gettingInfo = false;
        // Restores the info dialog fields, status text and refresh flags. gettingInfo is true when
        // a retrieval or the dialog was in progress, and it later forces a fresh playlist load.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These key strings must match the ones written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = this.pendingTrackInfoItem != null || this.showingTrackInfo;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingAutoStart = false;
        // There are three routes to a playlist. If the manager is still busy, the activity waits
        // for its broadcast and shows the refresh animation while expanding. If the list is
        // expandable, a saved copy is loaded. Otherwise the playlist is built from the resource
        // arrays right here.
        if (Radio87361_PlaylistManager.isLoadingOrExpanding(this)) {
            // Wait for the broadcast from the playlist manager.
            if (savedInstanceState == null)
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio87361_track_types, R.array.Radio87361_track_files);
            if (Radio87361_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio87361_track_types, R.array.Radio87361_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;

                // Accept a saved playlist up to a day old, unless the track info is being shown.
                long maxAge = !showingTrackInfo && !gettingInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // Example: on a plain start the age limit is DateUtils.DAY_IN_MILLIS, 86,400,000
                // ms. When recreated with the info dialog open or loading, 0 is passed instead.
                loadPlaylist(maxAge);
            }
            else {
                // Set up the default playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same playlist id string as expandPlaylist.
                builder.playlistId = "Radio87361/radio_playlist_443710_137436_87361";

                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this,
                            R.array.Radio87361_track_files,
                            R.array.Radio87361_track_titles,
                            R.array.Radio87361_track_descriptions,
                            R.array.Radio87361_track_types);
                // getPlaylistMode returns SEQUENTIAL here, because a freshly created activity has
                // neither a playlist nor a bound service yet. Repeat starts OFF.
                resourceBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                resourceBuilder.playMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = getClass().getName();

                // Set the current playlist.
                this.playlist = resourceBuilder.build();

                // Creates the adapter for the new list and scrolls to the saved position.
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.attachAdLayout(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color for the control icons and texts.
        this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        // The info dialog's OK button and its cancel both clear showingTrackInfo, which
        // onSaveInstanceState and updateTrackInfoFields rely on.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater vi = LayoutInflater.from(this);
            trackInfoView = vi.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick (DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel (DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_TRACK_INFO_LOADING:
            // Cancelling the progress dialog stops a running retrieval with interruption, clears
            // the task fields and removes the dialog. With no task running, only the default
            // dismissal happens.
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel (DialogInterface dialog) {
                    // Cancel the pending retrieval.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, the share item is pinned to the toolbar with its icon. Otherwise it is
        // removed from the menu.
        if (this.shareActionVisible) {
            // Set the Share action to always show as an action button
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when a refresh action is needed. A refresh animation
        // requested before the menu existed, recorded in progressStartPending, is started now.
        if (this.refreshNeeded) {
            // Keep the refresh menu item so it can be animated.
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // If we tried to start the progress animation before the menu item was ready, do it now.
            if (this.progressStartPending)
                this.startRefreshAnimation();
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy () {
        // The service bindings were already released in onStop. Here the info task is cancelled
        // and the service reference is finally dropped.
        super.onDestroy();

        // Cancel the track info task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.share:
            String text = "";
            // The service's track is shared when it has one, even if it belongs to another
            // playlist. Its title is skipped when it equals the no_track text, and a shareable uri
            // is appended. Otherwise the playlist's current item is shared through
            // buildNowPlayingText.
            if (this.audioService != null && this.audioService.hasTrack()) {
                // Share the currently playing track.
                String title = this.audioService.getTitle();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasShareableUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Share the playlist's current track.
                AudioItem track = playlist.getCurrentItem();
                text = this.buildNowPlayingText(track);
            }
            {
                // This block runs for every share. An empty text falls back to the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
            }
            handled = true;
            break;
        case R.id.stop:
            // Stop the player
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            handled = true;
            break;
        case R.id.refresh:
            // Save the current list position before expanding the playlist again.
            this.saveListState();

            // The list position saved just before is restored when the expanded list arrives and
            // refreshPlaylistView runs.
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
        // The shuffle items leave handled false, so super also receives them.
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // Only shows a toast saying there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause () {
        // The list position is stored each time the activity leaves the foreground.
        super.onPause();
        saveListState();

        this.retainingInstance = false;
    }

    /**
     * Prepares the dialog for display.  For the loading dialog, this starts
     * retrieving the track info.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        // For the info dialog, each section is filled from its field, or its heading, line and
        // text are hidden when the field is empty. For the loading dialog, the retrieval is chosen
        // by item kind: stream status for live streams, asset tags or remote tags for files. A
        // missing item shows the error runnable instead.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is remembered so updateTrackInfoFields can refill it later.
            trackInfoDialog = dialog;
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (this.trackTitle != null && this.trackTitle.length() > 0)
                        tv.setText(this.trackTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(this.trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(this.trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(this.trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }

                // Do the shoutcast info.  If no shoutcast info, don't show the shoutcast header.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                // Set up the track description.  If no track description, don't show the description heading.
                View descrHeading = trackInfoView.findViewById(R.id.description_heading);
                View descrLine = trackInfoView.findViewById(R.id.description_line);
                TextView descrText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descrHeading != null) descrHeading.setVisibility(View.VISIBLE);
                    if (descrLine != null) {
                        descrLine.setVisibility(View.VISIBLE);
                    }
                    if (descrText != null) {
                        descrText.setText(trackDescription);
                        descrText.setVisibility(View.VISIBLE);
                        // Restore the remembered scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Posted so the scroll runs after the dialog's layout. Before
                                    // layout the content has no height and the offset would be
                                    // clamped to zero.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descrHeading != null) descrHeading.setVisibility(View.GONE);
                    if (descrLine != null) descrLine.setVisibility(View.GONE);
                    if (descrText != null) descrText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_LOADING) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // isNewBadHtml is false for a null uri and for the url stored in lastBadHtml.
                    // In those cases the item's own info is shown without asking the server.
                    if (isNewBadHtml(item.uri)) {
                        // Get the stream's status from the server.
                        pendingTrackInfoItem = item;
                        // The callback is given this activity and the item, and the task runs on
                        // the item's uri.
                        RemoteInfoTask task = new RemoteInfoTask(new Radio87361_StreamInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        uiHandler.post(new Radio87361_ShowItemInfo(this, item));
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    // The callback arrives on the UI thread once the task has read the tags. It
                    // clears the task fields and swaps the dialogs.
                    TrackInfoCallback callbacks = new Radio87361_FileInfoCallback(this, item);
                    // The callback holds this activity and the item, so it can fill the fields
                    // once the task finishes.
                    if (item.isAsset()) {
                        // The track info is read from the bundled asset.
                        AssetFileInfoTask task = new AssetFileInfoTask(callbacks);
                        trackInfoTask = task;
                        try {
                            String from = item.uri;
                            // The playlist may still be loading after a recreation.
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3". With a
                            // null or empty folder, the uri is used as the asset path.
                            String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + from : from;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor, which leads to the error path below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // The task never ran, so its fields are cleared and a later cancel has
                            // nothing to act on.
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run () {
                                        new Radio87361_ShowTrackInfoError(Radio87361.this).run();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // The track info is read from the remote file.
                        RemoteMetadataTask task = new RemoteMetadataTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run () {
                        new Radio87361_ShowTrackInfoError(Radio87361.this).run();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the action types passed by applySetAction. An empty result
        // array means the request was interrupted. The pending fields are reset after every
        // result, including those handed to super.
        switch (requestCode) {
        case CONTEXT_MENU_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case CONTEXT_MENU_NOTIFICATION:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case CONTEXT_MENU_ALARM:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Reset the pending action and index.
        pendingActionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart () {
        // For expandable playlists, the manager's status decides: EXPANDED triggers a fresh
        // expansion and SAVED reloads a saved copy up to a day old. Any other status leaves the
        // current list in place.
        super.onRestart();

        if (this.playlistExpandable) {
            ActivityTracker.markResumed();

            PlaylistResult status = Radio87361_PlaylistManager.getStatus(this);
            if (status == PlaylistResult.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistResult.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Records that the instance is being retained across a configuration change. onPause
        // clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        // Writes the same keys onCreate reads. The scroll position is taken from the view only
        // while the info dialog is showing. Otherwise no scroll value is stored and onCreate
        // restores 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers while the activity is visible.
     */
    @Override
    protected void onStart () {
        // Binds the playback service with the START action and player type 3, binds the cache
        // service, and registers the four receivers. The flags keep a second onStart from binding
        // twice before onStop.
        super.onStart();

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev137436.app443710.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev137436.app443710.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service keeps the download state of the tracks. CacheSyncTask starts once it
        // is connected.
        if (!this.cacheServiceBound && !cacheBindRequested) {
            // The cache service connection starts the first CacheSyncTask once it arrives.
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from the player
        if (this.audioServiceReceiver == null) {
            // Player broadcasts are handled by AudioServiceReceiver, which ignores them unless the
            // service is playing this playlist.
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev137436.app443710.broadcast.STATE_CHANGED");
            theFilter.addAction("com.mivorio.dev137436.app443710.broadcast.NOW_PLAYING_TEXT_CHANGED");
            theFilter.addAction("com.mivorio.dev137436.app443710.broadcast.POSITION_CHANGED");
            theFilter.addAction("com.mivorio.dev137436.app443710.broadcast.TRACK_CHANGED");
            theFilter.addAction("com.mivorio.dev137436.app443710.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.registerReceiver(this.audioServiceReceiver, theFilter);
        }

        // Ringtone service results, for the sound actions started by setItemAsSound.
        if (this.ringtoneReceiver == null) {
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev137436.app443710.SetRingtoneService.RINGTONE_SET");
            theFilter.addAction("com.mivorio.dev137436.app443710.SetRingtoneService.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.registerReceiver(this.ringtoneReceiver, theFilter);
        }

        // Playlist manager results for the load, expand and save requests.
        if (this.playlistReceiver == null) {
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.broadcast.PLAYLIST_LOADED");
            theFilter.addAction("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            theFilter.addAction("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            theFilter.addAction("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            theFilter.addAction("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.registerReceiver(this.playlistReceiver, theFilter);
        }

        // Cache service changes. LOADED starts a sync, and DOWNLOADED or ALREADY_IN_CACHE can
        // start autoplay.
        if (this.cacheReceiver == null) {
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev137436.app443710.AudioCache.broadcast.STATUS_CHANGE");
            theFilter.addAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.DOWNLOADING");
            theFilter.addAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.DOWNLOADED");
            theFilter.addAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.ALREADY_IN_CACHE");
            theFilter.addAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.DELETED");
            theFilter.addAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.ERROR");
            theFilter.addAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.LOADED");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheReceiver, theFilter);
        }

        // audioService may still hold the reference from before the last onStop, since only
        // onDestroy clears it.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop () {
        super.onStop();

        // Save the playlist.
        if (playlistExpandable) {
            // The playlist is saved only when expandable and when the manager is not already
            // saving or expanding.
            if (!Radio87361_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel async update of cache status, if it is running.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // The binding and receivers are paired with onStart. The service reference itself is
        // cleared in onDestroy.
        // A bind still pending, or one whose service disconnected, is released too.
        if (this.audioServiceBound || this.bindRequested) {
            // Unbinding while only a request is pending releases a connection that never reported
            // in. Both flags are reset so the next onStart binds again.
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound || cacheBindRequested) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            cacheBindRequested = false;
        }
        // Each receiver registered in onStart is unregistered and nulled, so onStart creates a
        // fresh one next time.
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing these makes the next update look the views up again. A null trackTitleView also
        // lets updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation, if it is running.
        stopRefreshAnimation();
        // The blink starts again when the service reconnects in a paused state.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady (int vibrantColor, int textColor) {
        // -1 means no vibrant color, so the control background is left as is. The text color is
        // applied in either case, and -1 falls back to the theme's color.
        if (vibrantColor != -1) {
            // Set the audio controls background to the vibrant color.
            this.toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    private boolean isNewBadHtml (String originalUrl) {
        // True for any non-null url other than the one stored in lastBadHtml.
        return originalUrl != null && !originalUrl.equals(lastBadHtml);
    }

    /**
     * Stores the pending action, then asks for confirmation. OK opens the system screen for
     * managing this package's write-settings access, and the answer arrives in onActivityResult.
     * Cancel or dismissing the dialog drops the pending action.
     */
    private void applyWriteSettingsAction (int actionType, int trackIndex) {
        this.pendingActionType = actionType;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick (DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app443710"));
                        startActivityForResult(permissionsIntent, REQUEST_PERMISSIONS_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio87361.this.pendingActionType = -1;
                        Radio87361.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel (DialogInterface dialog) {
                    Radio87361.this.pendingActionType = -1;
                    Radio87361.this.pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Shows a brief message with the given string at the bottom of the screen.
     * @param message the message to show
     */
    private void showToast (String message) {
        // Empty or null messages are ignored. One Toast is kept and its text replaced, instead of
        // creating a new Toast per message.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The icons are tinted with SRC_IN so only their shapes take the color. themeColorResolved
     * holds a contrast-adjusted version worked out from the toolbar theme, while the views here
     * use themeColor.
     */
    private void applyThemeColor (int color) {
        if (color == -1) {
            // Use the toolbar theme's text color.
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeResource(this, toolbarTheme));
            }
        }
        else {
            this.themeColor = color;
        }

        this.themeColorResolved = this.themeColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.themeColorResolved = ThemeAttrs.resolveContrastColor(ThemeAttrs.getThemeResource(this, toolbarTheme), this.themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.themeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.themeColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * If the menu item does not exist yet, the request is kept in progressStartPending, and
     * onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation () {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStartPending = false;
        }
        else {
            // Start progress when onCreateOptionsMenu is called.
            this.progressStartPending = true;
        }
    }

    /**
     * Clearing progressStartPending also cancels a start that was still waiting for the menu.
     */
    void stopRefreshAnimation () {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.progressStartPending = false;
    }

    /**
     * Brings the rows' cache state in line with the files and the player: when the cache service
     * connects, when it has loaded its saved map and when a playlist arrives.
     */
    private void startCacheSync () {
        // Only one sync runs at a time. The new task gets this activity as its host and reads its
        // fields from a worker thread.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.host = Radio87361.this;
        cacheTask.execute();
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is written only when
     * trackTitleView is null. The progress updater is re-posted after 1000 ms while playing, using
     * the time view that setTimeText has just looked up.
     */
    private void updatePlaybackUi () {
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    String title = this.audioService.getTitle();
                    setTrackTitle(title);
                }
                int current = this.audioService.getPosition();
                if (current != -1) {
                    setTimeText(TimeFormatter.format(current));
                }
                else {
                    setTimeText("0:00");
                }

                // Restart the progress updater.
                if (this.audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setTimeText("0:00");

            boolean isPlaying = this.audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * NO_POSITION, which occurs when no row is fully visible, is stored as 0. Along with the row,
     * the player state name and current index are written when a playlist exists. commit writes
     * synchronously.
     */
    private void saveListState () {
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION)
                first = 0;

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PROGRESS_LIST_INDEX, first);
                    if (this.playlist != null) {
                        editor.putString(PROGRESS_PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(PROGRESS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName () {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Null-safe. True only when both the service and the playlist exist and the service's list is
     * the same playlist as ours.
     */
    private boolean isPlayingCurrentPlaylist () {
        return this.audioService != null
                && this.playlist != null
                && playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Pause is shown only while playing this playlist, and play in every other case, so exactly
     * one is visible when both buttons exist.
     */
    private void updatePlayPauseButtons (boolean isPlaying) {
        boolean pauseVisible = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Returns true unless the device has no phone radio.
    private boolean isCellularDevice () {
        // A missing telephony manager counts as a phone. Only an explicit PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telman == null || telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings () {
        // Before Android M there is no runtime check for writing system settings, so the answer is
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     */
    private String getSoundTypeName (int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Asks SetRingtoneService to set the track at the given index as the
     * ringtone, notification sound or alarm sound.
     */
    private void setItemAsSound (int itemIndex, int soundType) {
        // Needs mounted external storage. Live streams are refused, and so is a ringtone on a
        // device without a phone radio. Otherwise SetRingtoneService receives the item, the
        // playlist folder and the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem track = null;
            if (playlist != null) {
                // An invalid index, such as -1 from a cleared pending field, leaves track null and
                // shows the could-not-get-item toast.
                if (playlist.isValidIndex(itemIndex)) {
                    track = playlist.getItem(itemIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRT = new Intent(this, SetRingtoneService.class);
                        setRT.putExtra("com.mivorio.dev137436.app443710.SetRingtoneService.AUDIO_ITEM", track);
                        setRT.putExtra("com.mivorio.dev137436.app443710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRT.putExtra("com.mivorio.dev137436.app443710.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRT);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                // We have no playlist.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String s = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still keeps the
     * title.
     */
    private void setTrackTitle (String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up only once and then reused until onStop runs.
     */
    private void setTimeText (String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The playlist's current index is set first, then the item is read from the adapter at the
     * same index. Without the item or the service, only the index changes. Otherwise the service
     * gets the playlist and a play intent for that index. An unbound service is bound with the
     * same intent, and onServiceConnected updates the UI.
     */
    private void playTrackAtIndex (int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.requestedType = 3;
            this.audioService.setAutoPlay(false);

            // Start audio service playlist playback
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app443710.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi write the new track's title.
            this.trackTitleView = null;

            if (!audioServiceBound) {
                // Bind to the service and wait for callback.
                bindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores it under PROGRESS_REPEAT_MODE. A
     * null or empty message, as from the options menu, shows no toast.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the repeat mode in preferences.
        SharedPreferences prefs = this.getSharedPreferences(PROGRESS_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PROGRESS_REPEAT_MODE, mode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, which may be the same
     * object, and stores it under PROGRESS_PLAYLIST_MODE.
     */
    private void setPlaylistMode (Playlist.PlayMode mode, String message) {
        if (playlist != null) {
            playlist.playMode = mode;
        }

        Playlist serviceList = this.audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.playMode = mode;

        // Record the setting to preferences.
        SharedPreferences prefs = this.getSharedPreferences(PROGRESS_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PROGRESS_PLAYLIST_MODE, mode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Precedence is the playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.PlayMode getPlaylistMode () {
        Playlist.PlayMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = playlist.playMode;
            }
            else if (this.audioService != null) {
                mode = audioService.getPlayMode();
            }
            else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, and it tells them apart by the button value it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * An empty playlist carrying the id and modes is handed to the manager through its static
     * setter before the EXPAND intent is sent. The intent names the four resource arrays and the
     * save file, and asks for a save afterwards. The result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist () {
        Intent intent = new Intent("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio87361_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Radio87361/radio_playlist_443710_137436_87361";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.playMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();
        Radio87361_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio87361_track_files);
        intent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio87361_track_titles);
        intent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio87361_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio87361_track_types);
        intent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME", "Radio87361_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The current playlist, which may be null, is handed to the manager through its static setter
     * before the SAVE request starts.
     */
    private void savePlaylist () {
        Intent intent = new Intent("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.action.SAVE", null, this,
                Radio87361_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME", "Radio87361_playlist.json");
        Radio87361_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created once and reused with setPlaylist afterwards. The saved first row is
     * restored from getPreferences, defaulting to 0.
     */
    private void refreshPlaylistView () {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio87361));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(PROGRESS_LIST_INDEX, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            // Auto start plays track 0 when the service is stopped, or when it is paused on
            // another list, since && binds tighter than ||. Example: paused on this same list
            // means no restart. The flag is cleared either way.
            if (pendingAutoStart && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAtIndex(0);
                }
                pendingAutoStart = false;
            }
        }
    }

    /**
     * Processes the broadcasts the player sends out, while the current playlist is the player's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this playlist.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev137436.app443710.broadcast.STATE_CHANGED".equals(action)) {
                    String newState = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app443710.extra.PLAYER_TYPE", 0);
                    switch (PlayerState.valueOf(newState)) {
                    // Preparing shows the new title, the pause button and a zero position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and shows the play button. The title is cleared
                    // unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing refreshes the title and time and restarts the progress updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the time display blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                    }

                    // Notify the list so it will update the track icons.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The list is redrawn after any state change, so the row icons follow the
                    // player state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev137436.app443710.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing position extra counts as 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app443710.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app443710.extra.SEEK_POSITION", 0);

                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev137436.app443710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text is replaced by the no_track string. Example: if the player is
                    // stopped and the title shows something else, a non-empty text becomes ""
                    // instead.
                    String text = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.NOW_PLAYING_TEXT");
                    // If the player has stopped, clear the text instead of showing it.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if (!"com.mivorio.dev137436.app443710.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev137436.app443710.broadcast.ERROR".equals(action)) {
                    // Only ERROR changes the title, to the error message. TRACK_CHANGED leaves it
                    // as is.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives RINGTONE_SET and ERROR from the ringtone service while the activity is between
         * onStart and onStop.
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app443710.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app443710.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSharedWithAudioService is worked out against the old playlist before it is
                // replaced. It is false without a service or when the service holds a different
                // list, and true when the service has none.
                boolean isSharedWithAudioService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isSharedWithAudioService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the new list keeps the old play mode.
                // The repeat mode is always reset to OFF.
                Playlist.PlayMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio87361_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    // Then the service is synced, the list and cache rows refreshed, the list
                    // saved again and handed to the service when it was shared.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();

                    // Save the playlist we now have.
                    savePlaylist();

                    if (isSharedWithAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.requestedType = 3;
                    }

                    // The time display resumes blinking when the service was left paused on this
                    // playlist.
                    updatePlaybackUi();
                    // Start blinking if the audio was previously paused.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOT_LOADED means we need to expand from scratch.
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the extra save, since the expand request asked
                // the manager to save. The refresh animation stops even when no list arrived.
                boolean isSharedWithAudioService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isSharedWithAudioService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio87361_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    if (isSharedWithAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.requestedType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED needs no action. For ERROR, only ERROR_EXPANDING changes anything: it
                // stops the refresh animation.
                String errorName = intent.getStringExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    switch (PlaylistResult.valueOf(errorName)) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            // A track that was downloaded (or found in the cache) to be played starts as a tap on
            // its row starts it. A cache map loaded from its file is checked against the files.
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app443710.AudioCache.broadcast.LOADED".equals(action))
                startCacheSync();
            else if (("com.mivorio.dev137436.app443710.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev137436.app443710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.mivorio.dev137436.app443710.extra.AUTOPLAY", false) && playlist != null) {
                // A uri that is no longer in the playlist gives a negative index and is ignored.
                int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FROM_URI"));
                if (index >= 0)
                    playTrackAtIndex(index);
            }
        }
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. The task reads the host's fields from a worker
         * thread.
         */
        Radio87361 host;

        @Override
        protected final Object doInBackground (Object[] params) {
            // Returns whether any cache entry changed. Without a playlist or cache service, the
            // answer is false. Each loop checks isCancelled so a superseded sync stops early.
            boolean changed;
            if (host.playlist != null && host.audioCacheService != null) {
                // When caching is disabled, verifyFiles is false, so the check below clears every
                // downloaded flag. Example: downloaded true, verifyFiles false gives !(false) =
                // true, so the flag is reset.
                boolean verifyFiles = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    boolean isCurrentList = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service is playing another list, tracks are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = isCurrentList ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = host.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            // Only tracks the cache service knows are checked, and state is read
                            // from the CacheItem fetched before setDownloaded.
                            if (host.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(verifyFiles && host.isCachedFileAvailable(uri))) {
                                    host.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when auto download is on.
                                // Otherwise entries marked PLAYING or STREAMING that are not the
                                // service's current track are set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        host.audioCacheService.download(track.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentTrack)) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Each such write counts
                            // as a change, so the list redraws after every run while it plays.
                            if (isCurrentList && isCurrentTrack) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the playback service, only the downloaded flags are checked against
                    // the files.
                    int count = host.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = host.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (host.audioCacheService.contains(uri) && host.audioCacheService.getItem(uri).downloaded
                                    && !(verifyFiles && host.isCachedFileAvailable(uri))) {
                                host.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }

        /**
         * Nothing happens on cancel, so a cancelled run never redraws the list.
         */
        @Override
        protected final void onCancelled () {
        }

        /**
         * The list is redrawn only when the run was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute (Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
