/*
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread
 * and reports each outcome by broadcast. The last loaded or expanded playlist lives in a static
 * field that callers share through getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE both
 * work on it. Each status change is written as a PlaylistResult name to private shared
 * preferences, so other components can poll it with getStatus and the is... helpers. A CANCEL
 * intent is handled in onStartCommand on the main thread, where it marks the file and builder in
 * use so a running load or expand can stop.
 */
package com.mivorio.dev137436.app443710;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio87361_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value written by setStatus. Broadcasts use it for their STATUS extra, and
     * onDestroy checks it.
     */
    private volatile PlaylistResult status = PlaylistResult.UNKNOWN;
    /**
     * Only a CANCEL intent sets this flag and nothing clears it, so every later LOAD or EXPAND
     * handled by this service instance counts as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Being static, this outlives the service instance and is shared across the process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are written on the worker thread and read and changed by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder expander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on failure, with the status set to STALE, NOT_FOUND or ERROR_LOADING (also when
     * the file is not a saved playlist). The status is left as it was when the file was cancelled.
     */
    private Playlist loadPlaylist(String filename,  long maxAgePlaylist) {
        Playlist loadedPlaylist = null;
        // The file is published to the field before loading so that a CANCEL arriving during the
        // load can mark it cancelled.
        Playlist.PlaylistFile pf = playlistFile = new Playlist.PlaylistFile();
        if (pf != null) {
            try {
                // now is taken before loading, so the time spent reading the file does not add to
                // the age.
                long now = System.currentTimeMillis();
                pf.load(this, filename);
                if (!pf.isCancelled() && !pf.hasError()) {
                    long age = now - pf.savedTime;

                    // A non-positive max age turns the check off, and a saved time in the future
                    // also counts as stale. For example, with a one-day max (86400000) an age of
                    // 90000000 gives STALE and 3600000 gives FRESH.
                    if (maxAgePlaylist > 0 && (age < 0 || age > maxAgePlaylist))
                        setStatus(PlaylistResult.STALE);
                    else {
                        loadedPlaylist = pf.createPlaylist(this);
                        setStatus(PlaylistResult.FRESH);
                    }
                }
                else if (pf.hasError()) {
                    setStatus(PlaylistResult.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistResult.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistResult.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private  void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast carrying that filename. On success the method returns after the PLAYLIST_SAVED
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistResult.SAVING);
            Playlist.PlaylistFile pf = playlistFile = new Playlist.PlaylistFile(playlist);

            if (pf != null) {
                try {
                    pf.save(this, filename);
                    setStatus(PlaylistResult.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // if we're still here there's been an error
        setStatus(PlaylistResult.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistResult status)  {
        // The field and the preference are both updated. commit writes synchronously, so a
        // getStatus call made after this returns sees the new value.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager",
                Radio87361_PlaylistManager.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString("STATUS", status.name());
                prefEdit.commit();  // or apply() on target 9 and above
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            broadcastIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the value persisted by setStatus and returns UNKNOWN if it was never written. Each
     * is... helper below calls this again, so each check reads the preferences afresh.
     */
    static PlaylistResult getStatus(ContextWrapper appContext) {
        PlaylistResult status = PlaylistResult.UNKNOWN;

        SharedPreferences prefs = appContext.getSharedPreferences("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager",
                Radio87361_PlaylistManager.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String prefString = prefs.getString("STATUS", PlaylistResult.UNKNOWN.name());
            status = PlaylistResult.valueOf(prefString);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper appContext) {
        PlaylistResult status = getStatus(appContext);
        return status == PlaylistResult.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper appContext) {
        PlaylistResult status = getStatus(appContext);
        return status == PlaylistResult.LOADING || status == PlaylistResult.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper appContext) {
        PlaylistResult status = getStatus(appContext);
        return status == PlaylistResult.SAVING || status == PlaylistResult.EXPANDING;
    }

    public Radio87361_PlaylistManager() {
        super("Radio87361_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect at
        // once even while onHandleIntent is busy. The CANCEL intent is still passed to super and
        // queued, where onHandleIntent does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a loading or saving file in any other status
        // is marked cancelled.
        if (status != PlaylistResult.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistResult.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME");
                // The max age defaults to one day when the extra is absent.
                final long maxAgePlaylist = intent.getLongExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgePlaylist);
                    // The flag, the file state and the builder are all checked. If any reports
                    // cancellation, even a successful load is dropped as CANCELLED_LOADING.
                    if (!cancelled && ((playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist already get the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Playlist wasn't successfully loaded so no point in continuing
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS carries the reason loadPlaylist recorded, such as STALE or
                            // NOT_FOUND.
                            broadcastIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistResult.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistResult.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistResult.EXPANDING);
                Playlist playlistExpanded = null;
                // Expand works on a snapshot of the static playlist. If it is null, the result is
                // ERROR_EXPANDING with no playlist ID.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {

                    final String topLevelId = inputPlaylist.id;
                    // All four array resource IDs default to 0 when absent, and the caller must
                    // supply valid ones for getStringArray to succeed.
                    final int filesId = intent.getIntExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME");
                    // Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistResult.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    } else {
                        if (inputPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is kept in the field so that CANCEL can stop it. It
                                // copies the id, title, description, author, image URL and
                                // category, then adds tracks from the four parallel arrays.
                                expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);

                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    expander.description = inputPlaylist.description;
                                    expander.author = inputPlaylist.author;
                                    expander.imageUrl = inputPlaylist.imageUrl;
                                    expander.category = inputPlaylist.category;
                                    playlistExpanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled builder wins over any built result. When the flag was already
                    // set above, the final branch is skipped, so no second error is sent.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistResult.CANCELLED_EXPANDING);
                        broadcastError(null, topLevelId);
                    } else if(playlistExpanded != null) {
                        setStatus(PlaylistResult.EXPANDED);

                        if (playlistExpanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a later SAVE intent writes the expanded version.
                            currentPlaylist = playlistExpanded;
                            broadcastIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else if (!cancelled) {    // there's been an error
                        setStatus(PlaylistResult.ERROR_EXPANDING);
                        broadcastError(null, topLevelId);
                    }
                } else {
                    setStatus(PlaylistResult.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistResult.SAVING);
                // This saves whatever the static current playlist holds at this moment.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev137436.app443710.Radio87361.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }
}
