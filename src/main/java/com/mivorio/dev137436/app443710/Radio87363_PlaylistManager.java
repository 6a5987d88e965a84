/*
 * Runs playlist work on a background worker queue: LOAD reads a saved playlist file and checks its
 * age, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records its progress in a private SharedPreferences entry,
 * which the static getters let other components read while the worker runs. Each step reports its
 * outcome by broadcast. The last loaded or expanded playlist is held in a static field that
 * outlives the service instance. A CANCEL intent is acted on at once in onStartCommand, setting
 * flags that the worker checks around its long steps.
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

public class Radio87363_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by CANCEL and read on the worker thread, so it is volatile. Nothing
     * here clears it, so once set it holds for every later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * The builder and file the worker is using are kept in fields so onStartCommand and onDestroy
     * can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Mirror of the status last written by setStatus; the broadcasts read the status name from
     * here rather than from preferences.
     */
    private volatile PlaylistResult status = PlaylistResult.UNKNOWN;

    /**
     * Shared across service instances and read through getCurrentPlaylist. The worker replaces it
     * only after a successful load or expansion, and setCurrentPlaylist can set it directly.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can call it even
     * when no service instance is running; a missing entry reads as UNKNOWN.
     */
    static PlaylistResult getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager", MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistResult.UNKNOWN : PlaylistResult.valueOf(sharedPreferences.getString("STATUS", PlaylistResult.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistResult.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistResult status = getStatus(contextWrapper);
        return status == PlaylistResult.LOADING || status == PlaylistResult.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistResult status = getStatus(contextWrapper);
        return status == PlaylistResult.SAVING || status == PlaylistResult.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio87363_PlaylistManager() {
        super("Radio87363_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load or save in progress is marked cancelled when the service is destroyed, except
        // when the last recorded status is SAVING, so a running save is not marked cancelled.
        if (!(this.status == PlaylistResult.SAVING || this.playlistFile == null || (!this.playlistFile.isLoading() && !this.playlistFile.isSaving()))) {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // Only a builder that is still pending or running is cancelled.
        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is handled here on the main thread because onHandleIntent takes intents one
            // at a time, so a queued CANCEL would only be reached after the work it is meant to
            // stop.
            if ("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                stopSelf();
            }
        }
        // The intent, CANCEL included, still goes on to the queue, where onHandleIntent ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled or stale, and status tells
     * which. A cancel reported by the file itself leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The time is taken before load, so age is measured from when loading began.
                // Example with the default maxAge of 86,400,000 ms: a file saved 90,000,000 ms
                // earlier gives STALE, one saved 1,000 ms earlier gives FRESH, and a savedTime
                // later than now gives a negative difference and STALE.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!(this.playlistFile.isCancelled() || this.playlistFile.hasError())) {
                    // A positive maximum age marks older (or future-dated) files as stale
                    if (maxAge > 0 && (currentTimeMillis - this.playlistFile.savedTime < 0 || currentTimeMillis - this.playlistFile.savedTime > maxAge)) {
                        setStatus(PlaylistResult.STALE);
                    } else {
                        // createPlaylist runs only for a file within its age limit; a stale file
                        // is read but not turned into a playlist.
                        playlist = this.playlistFile.createPlaylist(this);
                        setStatus(PlaylistResult.FRESH);
                    }
                } else if (this.playlistFile.hasError()) {
                    setStatus(PlaylistResult.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistResult.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistResult.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates both the field and the preference entry; commit writes synchronously, so getStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistResult playlistResult) {
        this.status = playlistResult;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistResult.name());
                edit.commit();
            }
        }
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before any file work, so isLoadingOrExpanding is true for
                // the whole load.
                setStatus(PlaylistResult.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME");
                // Without the extra the age limit is one day; a value of zero or less turns the
                // age check off.
                long maxAge = intent.getLongExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The result is used only if no cancel came through the flag, the file or the
                    // builder; otherwise the load is reported as CANCELLED_LOADING even when a
                    // playlist was read.
                    if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.builder == null || !this.builder.isCancelled())) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            loaded.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loaded);
                        } else {
                            Intent notLoaded = new Intent();
                            notLoaded.setAction("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoaded.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.STATUS", this.status.name());
                            notLoaded.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoaded);
                        }
                    } else {
                        setStatus(PlaylistResult.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename gives ERROR_LOADING at once, without touching
                    // storage.
                    setStatus(PlaylistResult.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistResult.EXPANDING);
                // Local copy, so the whole expansion works on one playlist even if the static
                // field is replaced meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // Each resource id extra defaults to 0 when absent; the four arrays are read
                    // and passed to addTracks in the order files, titles, descriptions, track
                    // types.
                    int filesResId = intent.getIntExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a filename other than the empty
                    // string; savePlaylist still turns a null name into ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    // A cancel that came before this point skips building and reports
                    // CANCELLED_EXPANDING at once.
                    if (this.cancelled) {
                        setStatus(PlaylistResult.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes id and title from the current playlist, and the
                            // lines below copy description, image URL, author and link, so those
                            // carry over while the tracks come from the resource arrays.
                            this.builder = new Playlist.PlaylistBuilder(current.id, current.title);
                            if (this.builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Reads the volatile field once, so every assignment below acts on
                                // the same builder.
                                Playlist.PlaylistBuilder playlistBuilder = this.builder;
                                playlistBuilder.description = current.description;
                                playlistBuilder.imageUrl = current.imageUrl;
                                playlistBuilder.author = current.author;
                                playlistBuilder.link = current.link;
                                expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during the build wins over any result: the expansion is
                    // reported as CANCELLED_EXPANDING and the built playlist is dropped.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistResult.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistResult.EXPANDED);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting, as in LOAD, so receivers read the expanded
                        // playlist.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(expandedIntent);
                        // The save runs in the same worker call after the expanded broadcast, so
                        // status goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else if (!this.cancelled) {
                        setStatus(PlaylistResult.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistResult.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistResult.SAVING);
                // Saves whatever playlist is current at that moment; when there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns right after the SAVED broadcast on success; a null playlist, a null or empty
     * filename, or an IOException from save all fall through to ERROR_SAVING and the error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistResult.SAVING);
            // Kept in the field so a CANCEL handled in onStartCommand can mark the file cancelled
            // during the write.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistResult.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistResult.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
