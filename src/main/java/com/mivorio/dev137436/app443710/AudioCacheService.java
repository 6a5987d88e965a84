/*
 * Runs a bound and started Android service that keeps a per-URI audio cache map and drives three
 * helper services by intent: FileDownloader fetches files, AudioCacheSaver writes the map to a
 * file, and AudioCacheLoader reads it back. Requests arrive as onStartCommand actions or as direct
 * calls on the bound instance, and most store methods simply delegate to the current map. Results
 * come back as broadcasts to three receivers registered in onCreate, which update item state and
 * rebroadcast AudioCache events. Saving and loading are sequenced through savingFile, loadingFile,
 * loadedFile and pendingFile, so switching files saves the current map before the new one is
 * loaded.
 */
package com.mivorio.dev137436.app443710;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app443710.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore itself by forwarding to the map held in cache, so bound clients and
 * the service's own code see the same items.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Client listener set through setStatusListener; the listener installed on each map reads this
     * field on every change, so it keeps working after a load swaps the map.
     */
    private StatusListener listener;
    /**
     * Name of the file a save was last started for, or empty; saveCache skips a repeat save of
     * this name and the saver receiver ignores replies for any other name.
     */
    private String savingFile;
    private boolean saving;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Plays the same role for the loader: loadCache skips a duplicate request and the loader
     * receiver accepts only replies for this name.
     */
    private String loadingFile;
    private boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
    /**
     * File the current map came from; it stays empty until a LOADED reply arrives, and while it is
     * empty queueSave loads directly instead of saving first.
     */
    private String loadedFile = "";
    /**
     * File waiting to be loaded once the save of loadedFile ends, whether that save succeeds, is
     * cancelled or fails.
     */
    private String pendingFile = "";
	/**
	 * Current item map; it is replaced wholesale by the map parceled back from the loader and set
	 * to null in onDestroy, which is why every delegate checks for null.
	 */
	private AudioCacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /** {@inheritDoc} */
    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind wraps this same service instance, so all clients share one cache.
        return new ServiceBinder<>(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
        // Puts a fresh map in place when the field is null or still holds AudioCacheMap.DEFAULT,
        // so the listener below is never set on that constant itself.
        if (cache == null || cache == AudioCacheMap.DEFAULT)
        {
            cache = new AudioCacheMap();
        }
        // Each status change on the map becomes a STATUS_CHANGE broadcast and is then handed to
        // the client listener, if one is set.
        cache.setStatusListener(new StatusListener() {

			@Override
			public void onStatusChanged(String uri, CacheState status) {
				broadcastStatus(uri, status);
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
			}
        });

		// create receiver to receive downloader service status broadcasts
		if (downloaderReceiver == null) {
			// Covers all four downloader results; FileDownloaderReceiver maps each one onto the
			// item's cache state.
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev137436.app443710.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev137436.app443710.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev137436.app443710.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev137436.app443710.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				// register the new receiver
				registerPrivateReceiver(downloaderReceiver, downloaderFilter);
			}
		}

        // create receiver to receive cache saver service status broadcasts
        if (saverReceiver == null) {
            // Registered before any save can be requested, so the reply for savingFile has a
            // receiver.
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev137436.app443710.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev137436.app443710.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev137436.app443710.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // register the new receiver
                registerPrivateReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFile = "";
            }
        }

        // create receiver to receive cache loader service status broadcasts
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev137436.app443710.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev137436.app443710.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev137436.app443710.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // register the new receiver
                registerPrivateReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFile = "";
            }
        }
	}

    private void registerPrivateReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // On API 33 and higher the RECEIVER_NOT_EXPORTED flag limits these receivers to broadcasts
        // from this app; older releases lack that flag and use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// unregister receiver
		if (downloaderReceiver != null) {
			// Unregistering first means no helper-service reply can reach these handlers after the
			// map has been cleared below.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Starts a final save of the loaded map. It must run before cache is nulled, because
        // saveCache does nothing without a map, and savingFile was just emptied, so an earlier
        // save of the same name cannot suppress it. Its reply is not received, because the saver
        // receiver is already gone. If nothing was ever loaded, loadedFile is empty and no save
        // starts.
        saveCache(loadedFile);
        if (cache != null)
        {
            // Clears the listener the map holds, since that listener refers back to this service.
            cache.setStatusListener(null);
        }
        cache = null;
	}

	/** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Each action reads only its own extras; the START and SET_ITEM branches do nothing.
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev137436.app443710.AudioCache.action.START")) {
		}
        else if (action.equals("com.mivorio.dev137436.app443710.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name, the same
            // default that LOAD_CACHE uses.
            if (file == null || file.length() == 0) {
                file = "com.mivorio.dev137436.app443710_cache.dat";
            }
            saveCache(file);
        }
        else if (action.equals("com.mivorio.dev137436.app443710.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FILENAME");
            if (file == null || file.length() == 0) {
                file = "com.mivorio.dev137436.app443710_cache.dat";
            }
            loadCache(file);
        }
        else if (action.equals("com.mivorio.dev137436.app443710.AudioCache.action.SET_ITEM")) {
        }
		else if (action.equals("com.mivorio.dev137436.app443710.AudioCache.action.DOWNLOAD")) {
			// extract the request parameters
			final String uri = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FROM_URI");
			// Both flags default to false when their extras are absent.
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app443710.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app443710.extra.AUTOPLAY", false);
			download(uri, overwrite, autoPlay);
		}
		else if (action.equals("com.mivorio.dev137436.app443710.AudioCache.action.DELETE")) {
			// extract the request parameters
			final String uri = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FROM_URI");
			deleteCachedFile(uri);
		}

		// The system will not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	/** {@inheritDoc} */
	@Override
	public final CacheItem getItem(String uri) {
		// Once onDestroy has nulled cache, each read falls back to an empty value:
		// CacheItem.getInstance() here, and empty strings, false or CacheState.NONE in the methods
		// below.
		return cache != null ? cache.getItem(uri) : CacheItem.getInstance();
	}

	@Override
	public final String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}

	@Override
	public final boolean contains(String uri) {
		return cache != null ? cache.contains(uri) : false;
	}

	@Override
	public final boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}

    @Override
    public final void setStatusListener(StatusListener listener) {
        // Only stored here; the map's listener reads this field on each change, so a new client
        // listener needs no re-registration, even after a load swaps the map.
        this.listener = listener;
    }

	@Override
	public final CacheState getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : CacheState.NONE;
	}

	@Override
	public final String getFilePath(String uri) {
		return cache != null ? cache.getFilePath(uri) : "";
	}

	@Override
	public final String getTempPath(String uri) {
		return cache != null ? cache.getTempPath(uri) : "";
	}

    @Override
    public final String allocatePath(String uri) {
        return cache != null ? cache.allocatePath(uri) : "";
    }

    @Override
    public final void setProgress(String uri, int progress) {
		// Writes are dropped silently while no map exists.
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

    @Override
    public final void setItemProgress(String uri, int progress, CacheState status) {
        if (cache != null) {
            cache.setItemProgress(uri, progress, status);
        }
    }

    @Override
	public final void setPath(String uri, String path) {
		if (cache != null) {
			cache.setPath(uri, path);
		}
	}

	@Override
	public final void setStatus(String uri, CacheState status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(uri, downloaded);
		}
	}

	/**
	 * Returns false when there is no map, the URI is null or empty, or CacheSettings reports the
	 * cache unavailable. Returns true once the cached copy is confirmed or a download has been
	 * started, not when the download finishes.
	 */
	public final boolean download(final String uri, final boolean overwrite, final boolean autoPlay)
	{
		if (cache == null || uri == null || uri.length() == 0)
			return false;
		// first check if file is already cached
		if (!overwrite && cache.isCached(uri)) {
			final String path = cache.getFilePath(uri);
			final File file = new File(path);
			if (file.exists()) {
				// update status in cache
				cache.setStatus(uri, CacheState.READY);
				// broadcast status to anyone who wants to know
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev137436.app443710.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev137436.app443710.extra.TO_PATH", path);
				intent.putExtra("com.mivorio.dev137436.app443710.extra.AUTOPLAY", autoPlay);
				// ALREADY_IN_CACHE carries the stored path and the caller's autoplay flag.
				sendBroadcast(intent);
				return true;
			}
		}
		// start download of file if the cache is available
		if (CacheSettings.isCacheAvailable()) {
			// set status in cache and send status event
			cache.setStatus(uri, CacheState.QUEUED);
			// make sure cache directory exists
			new File(cache.getCachePath()).mkdirs();
            // allocate a filename
            String path = cache.allocatePath(uri);
            // update the cache
            cache.setPath(uri, path);
			// start the download intent and pass the downloader parameters
			final Intent i = new Intent(this, FileDownloader.class);
			// TO_PATH is read back from the cache after the newly allocated name has been stored
			// with setPath, so the downloader writes where the cache expects the file.
			i.putExtra("com.mivorio.dev137436.app443710.extra.FROM_URI", uri);
			i.putExtra("com.mivorio.dev137436.app443710.extra.TO_PATH", cache.getFilePath(uri));
			i.putExtra("com.mivorio.dev137436.app443710.extra.ACCEPT_HEADER", "audio/*");
			i.putExtra("com.mivorio.dev137436.app443710.extra.AUTOPLAY", autoPlay);
			// The downloader always receives OVERWRITE false; the caller's overwrite flag only
			// decides whether the already-cached shortcut above is skipped.
			i.putExtra("com.mivorio.dev137436.app443710.extra.OVERWRITE", false);
			final ArrayList<String> badMimeTypes = new ArrayList<String>();
			badMimeTypes.add("text/html");
			i.putStringArrayListExtra("com.mivorio.dev137436.app443710.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
			startService(i);
			return true;
		}
		// Reached only when a download is needed but the cache is unavailable; the item's status
		// is left as it was.
		return false;
	}

	/**
	 * Switches the service to another cache file. For example, with loadedFile "a.dat",
	 * queueSave("b.dat") sets pendingFile and saves "a.dat", and the saver receiver then loads
	 * "b.dat" on SAVED, CANCELLED or ERROR. With nothing loaded yet the file is loaded at once,
	 * and asking for the file already loaded just drops any pending switch. An empty name does
	 * nothing.
	 */
	public final void queueSave(String file)
	{
        if (file.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(file);
            }
            else if (!file.equals(loadedFile)) {
                pendingFile = file;
                saveCache(loadedFile);
            }
            else {
                pendingFile = "";
            }
        }
	}

	/**
	 * Sends an ERROR event with an empty FILE extra; the saver, loader and downloader receivers
	 * use it when they have no message to pass on.
	 */
	final void broadcastError() {
		// broadcast an error event
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev137436.app443710.extra.FILE", "");
		sendBroadcast(i);
	}

    final void broadcastCancelled(final String file) {
        // broadcast a cancelled event
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app443710.extra.FILENAME", file);
        sendBroadcast(i);
    }

	/**
	 * The status travels as its enum name, so receivers compare strings rather than CacheState
	 * values.
	 */
	final void broadcastStatus(final String uri, final CacheState status) {
		// broadcast a status event
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev137436.app443710.extra.STATUS", status.name());
		i.putExtra("com.mivorio.dev137436.app443710.extra.FILE", uri);
		sendBroadcast(i);
	}

	/**
	 * Only an item in DOWNLOADING state gets a cancel request; QUEUED and every other state are
	 * left untouched.
	 */
	public final void cancelDownload(final String uri)
	{
		if (cache == null || uri == null || uri.length() == 0)
		{
			return;
		}
		CacheState status = cache.getStatus(uri);
		if (status == CacheState.QUEUED) {
			// nothing to do for queued files
		}
		else if (status == CacheState.DOWNLOADING) {
			// If the file to be cancelled is downloading, send a cancel intent
			// to file downloading service.
			Intent serviceIntent =
				new Intent("com.mivorio.dev137436.app443710.FileDownloader.action.CANCEL", null,
				getApplicationContext(), FileDownloader.class);
			// The downloader is told which URI to stop, and the item becomes CANCELLED only when
			// the downloader's CANCELLED broadcast comes back.
			serviceIntent.putExtra("com.mivorio.dev137436.app443710.extra.FROM_URI", uri);
			startService(serviceIntent);
		}
	}

    /**
     * Starts AudioCacheSaver unless a save to the same name is already marked in savingFile; an
     * empty name or a missing map does nothing.
     */
    private void saveCache(final String file) {
        if (file != null && file.length() > 0 && cache != null) {
            if (!file.equals(savingFile)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // The whole map travels to the saver as an intent extra. The cast holds because
                // every map this class assigns to cache is an AudioCacheMap.
                intent.putExtra("com.mivorio.dev137436.app443710.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.mivorio.dev137436.app443710.extra.FILENAME", file);
                saving = true;
                savingFile = file;
                startService(intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the file unless a load of that name is already marked in
     * loadingFile; the current map stays in use until the LOADED reply replaces it.
     */
    final void loadCache(final String file) {
        if (file != null && file.length() > 0 && cache != null) {
            if (!file.equals(loadingFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev137436.app443710.extra.FILENAME", file);
                loading = true;
                loadingFile = file;
                startService(intent);
                // Starting the pending file here settles the pending switch, so the saver receiver
                // will not start the same load again.
                if (file.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }

    }

	/**
	 * Deletes the cached copy of a URI on a background task and keeps the entry in the map with
	 * downloaded cleared.
	 */
	public final boolean deleteCachedFile(final String uri)
	{
		// Becomes true whenever the URI is cached, even if its path is empty, and before the
		// asynchronous delete reports; a failure arrives only as an ERROR broadcast.
		boolean retVal = false;
		if (cache != null && uri != null && uri.length() > 0 && CacheSettings.isCacheAvailable()) {
			if (this.cache.isCached(uri)) {
				retVal = true;
				final String path = this.cache.getFilePath(uri);
				if (path != null && path.length() > 0) {
					final File file = new File(path);
					if (file.exists()) {
						// delete it asynchronously
						new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
							@Override
							public void onDeleteResult(boolean result) {
								if (result) {
									// successful, remove from cache
									// (gone if the service was destroyed while deleting)
									if (cache != null) {
										// The entry stays in the map with downloaded false and
										// status READY.
										cache.setDownloaded(uri, false);
										cache.setStatus(uri, CacheState.READY);
									}
									// send broadcast to inform the world
									final Intent intent = new Intent();
									intent.setAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.DELETED");
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra("com.mivorio.dev137436.app443710.extra.FROM_URI", uri);
									intent.putExtra("com.mivorio.dev137436.app443710.extra.TO_PATH", path);
									sendBroadcast(intent);
								}
								else {
									// send broadcast error
									final String msg = getString(R.string.unable_to_delete_file, path);
									final Intent intent = new Intent();
									intent.setAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.ERROR");
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra("com.mivorio.dev137436.app443710.extra.ERROR_MESSAGE", msg);
									intent.putExtra("com.mivorio.dev137436.app443710.extra.FILE", uri);
									sendBroadcast(intent);
								}
							}
						}).execute(path);
					}
					else {
						// already deleted, remove from cache
						this.cache.setDownloaded(uri, false);
						// A file already missing from disk gets the same cache update as a
						// successful delete, done synchronously, but no DELETED broadcast is sent.
						this.cache.setStatus(uri, CacheItem.CacheState.READY);
					}
				}
			}
		}
		return retVal;
	}

    /**
     * Translates FileDownloader broadcasts into cache state changes and AudioCache broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// This first test is a separate if rather than part of the chain below, but the
			// actions are distinct, so at most one branch handles a given intent.
			if ("com.mivorio.dev137436.app443710.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// get the downloaded file URI
				final String uri = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FROM_URI");
				// Only URIs already in the map are updated; results for unknown URIs are dropped
				// without any broadcast.
				if (uri != null && uri.length() > 0) {
					// look the file up in the cache
					if (cache.contains(uri)) {
						final String path = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.TO_PATH");
						// set cache status to downloading
						cache.setStatus(uri, CacheState.DOWNLOADING);
						// inform the world that the file is now downloading
						final Intent i = new Intent();
						i.setAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev137436.app443710.extra.FROM_URI", uri);
						i.putExtra("com.mivorio.dev137436.app443710.extra.TO_PATH", path);
						sendBroadcast(i);
					}
				}
			}

			if ("com.mivorio.dev137436.app443710.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// get the downloaded file URI
				final String uri = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// look the file up in the cache
					if (cache.contains(uri)) {
						final String path = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.TO_PATH");
						// set cache status to downloaded
						cache.setDownloaded(uri, true);
						cache.setStatus(uri, CacheState.DOWNLOADED);
						// inform the world that the file has been downloaded
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app443710.extra.AUTOPLAY", false);
                        final Intent i = new Intent();
						i.setAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.DOWNLOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev137436.app443710.extra.FROM_URI", uri);
						i.putExtra("com.mivorio.dev137436.app443710.extra.TO_PATH", path);
						// The autoplay flag is taken from the downloader's broadcast, defaulting
						// to false, not from any stored request.
						i.putExtra("com.mivorio.dev137436.app443710.extra.AUTOPLAY", autoPlay);
						sendBroadcast(i);
					}
				}
			}
			else if ("com.mivorio.dev137436.app443710.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// file download was cancelled
				// get the downloaded file URI
				final String uri = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FROM_URI");
				// A cancelled download only changes the item's status; no dedicated AudioCache
				// broadcast is sent for it.
				if (uri != null && uri.length() > 0) {
					// look the file up in the cache
					if (cache.contains(uri)) {
						// set cache status to cancelled
						cache.setStatus(uri, CacheState.CANCELLED);
					}
				}
			}
			else if ("com.mivorio.dev137436.app443710.FileDownloader.broadcast.ERROR".equals(action)) {
				// get the downloaded file URI
				final String uri = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// look the file up in the cache
					if (cache.contains(uri)) {
						// set cache status to error
						cache.setStatus(uri, CacheState.ERROR);
						// inform the world about the error
						// get any error message from the intent
						final String msg = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0) {
							// broadcast the error message
							final Intent i = new Intent();
							i.setAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The downloader's message is forwarded under the FILE extra; without
							// one, broadcastError sends an ERROR with FILE empty.
							i.putExtra("com.mivorio.dev137436.app443710.extra.FILE", msg);
							sendBroadcast(i);
						}
						else {
							broadcastError();
						}
					}
				}
			}
		}
	}

    /**
     * Ends a save started by saveCache, reports the outcome, and then lets any queued file switch
     * proceed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app443710.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FILENAME");
                // Replies for any name other than savingFile are ignored, so a late reply from an
                // older save cannot clear the marker of the current one.
                if (file != null && file.equals(savingFile)) {
                    final Intent i = new Intent();
                    i.setAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev137436.app443710.extra.FILENAME", file);
                    sendBroadcast(i);
                    saving = false;
                    savingFile = "";
                    // The pending file is loaded next. For example, after queueSave("b.dat") with
                    // "a.dat" loaded, SAVED for "a.dat" starts loadCache("b.dat").
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app443710.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    saving = false;
                    savingFile = "";
                    // A cancelled save still lets the pending load go ahead, the same hand-off as
                    // after SAVED.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app443710.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    // A failed save does not block the switch either; the pending file is still
                    // loaded.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Ends a load started by loadCache; only a LOADED reply changes the map in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app443710.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    loadedFile = file;
                    // The parceled map replaces the current one wholesale, so item changes made
                    // here since the load started are not merged in.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev137436.app443710.extra.AUDIO_CACHE");
                    if (file.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // The new map needs its own listener; without it, status changes on the loaded
                    // map would reach neither the STATUS_CHANGE broadcast nor the client listener.
                    cache.setStatusListener(new StatusListener() {

                        @Override
                        public void onStatusChanged(String uri, CacheState status) {
                            broadcastStatus(uri, status);
                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    final Intent i = new Intent();
                    i.setAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev137436.app443710.extra.FILENAME", file);
                    sendBroadcast(i);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev137436.app443710.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FILENAME");
                // A cancelled or failed load keeps the current map and loadedFile unchanged and
                // only clears the loading marker.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev137436.app443710.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }

    }
}
