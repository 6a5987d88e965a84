/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * download status through a bound AudioCacheService, and playlist loading or expansion through
 * broadcasts from the Radio87363_PlaylistManager service. onCreate either builds the playlist
 * directly from resource arrays or asks the manager to load a saved JSON copy. onStart binds both
 * services and registers four receivers, and onStop saves the playlist and undoes all of this.
 * When the player service connects, the activity and service settle on one shared Playlist
 * instance, and later broadcasts keep the title, time, buttons and rows in step with it.
 * Context-menu actions add download, share, sound-setting (with a permission chain) and a
 * two-dialog track-info flow whose fields survive recreation through the saved instance state.
 */
package com.mivorio.dev137436.app443710;

import android.Manifest;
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

public class Radio87363 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackMenuListener {
	/**
	 * Static, so every instance shares one helper; in this class it is used by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();	

	/**
	 * Kept so savePlaybackState can read the first fully visible row and refreshTrackList can
	 * scroll back to it through the "listIndex" preference.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView trackList;
	/**
	 * The trackInfo* strings hold the text that onPrepareDialog puts into dialog 2. showTrackInfo
	 * fills them, and onSaveInstanceState/onCreate carry them across recreation so a reopened
	 * dialog shows the same values.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoTitle;
	String trackInfoYear;
	/**
	 * Set by context-menu group 6 just before showDialog(3), then read by onPrepareDialog(3) to
	 * choose how to fetch info. It is saved as "GettingTrackInfo", so a recreated activity knows a
	 * fetch was underway; it is cleared when the result is shown or the fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem = null;
	/**
	 * The fetch started by onPrepareDialog(3). The progress dialog's cancel listener and onDestroy
	 * cancel it, and showTrackInfo/resetTrackInfoState drop the reference once it is finished.
	 */
	Cancellable trackInfoTask;
	/**
	 * Compared with a live stream's uri in isNewBadHtml. When they are equal, onPrepareDialog(3)
	 * shows the stored item info instead of starting a remote fetch. Volatile because it is shared
	 * with the fetch's worker threads.
	 */
	volatile String lastBadHtml;		
	
	/**
	 * -1 means not resolved yet; onCreate fills it in, and the share actions use it to get the app
	 * name for their fallback text.
	 */
	int themeId = -1;
	private int toolbarColor;	
	private AudioCacheService cacheService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the running service. Every later call on
			// audioService in this class is guarded against null, because onDestroy clears it and
			// the reference may yield nothing.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// Restarts the blinking time display after a reconnect, since onStop stops the blink
			// while playback may still be paused.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three outcomes. If the service holds a non-empty playlist with the same
				// identity, the activity adopts the service's instance, so both share the current
				// index and state, and the adapter is repointed. If the service holds a null or
				// empty playlist, the activity's playlist is handed over. If it holds a different
				// non-empty playlist, nothing is changed, so another activity's playback is left
				// alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.requestedType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.requestedType = 3;
					audioService.setAutoPlay(false);
				}

				// Plays the first row once and clears the flag, so a later reconnect does not
				// restart playback.
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// Asks the cache service to save its map under this activity's file name as soon as it
			// is bound.
			cacheService.queueSave("Radio87363_cache.dat");

			// Runs the status pass now, because it returns early when cacheService was null during
			// an earlier call.
			startCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Cleared so no observer outlives the connection it belonged to.
			cacheObserver = null;
		}
	};
	/**
	 * pendingRingtoneType and pendingTrackIndex carry a sound request across the asynchronous
	 * permission and settings screens. -1 means none; the types are 1 ringtone, 2 notification and
	 * 3 alarm, as mapped in setSoundWithPermission. Each exit path of that flow resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private static boolean firstRun = true;		
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Ticks the toggle below. startBlinking runs it when the player is paused on this playlist,
	 * and stopBlinking halts it and leaves the time visible.
	 */
	private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
		@Override
		public void run() {
			// Toggles the time display on and off while playback is paused.
			if (timeText != null) {
				if (blinkOn)
					timeText.setVisibility(View.VISIBLE);
				else
					timeText.setVisibility(View.INVISIBLE);

				// Flips after each tick, so the text is shown on one tick and hidden on the next.
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * True when the resource arrays name entries that the playlist manager must expand. It decides
	 * between loading and building in onCreate, between saving or not in onStop, and whether
	 * onRestart resyncs. It is saved so a recreation does not have to recompute it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private SeekBar seekBar;
	private TextView timeText;	
	private TextView titleText;	
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean needsRefreshAction;
	private boolean refreshPending;
	private MenuItem refreshItem;
	private Toast toast = null;
	/**
	 * Refreshes the seek bar and time once, then reposts itself every 1000 ms while the service
	 * reports playing, so the loop ends by itself on pause or stop. A position of -1 means the
	 * service has no position and is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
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

					// Reposts on whichever view is present, because postDelayed needs a view that
					// is attached to the window.
					if (audioService.isPlaying())
						seekBar.postDelayed(Radio87363.this.progressUpdater, 1000L);
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						timeText.postDelayed(Radio87363.this.progressUpdater, 1000L);
				}
			}
		}
	};
	/**
	 * Default tints; applyToolbarTheme replaces them from the theme or the toolbar swatch.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;	
	/**
	 * The last text passed to setTitleText, kept even when the title view is missing. It is saved
	 * as "StatusText", and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
	 * no_track string to decide whether to clear the title.
	 */
	private String statusText;

	private Playlist playlist;

	/**
	 * serviceBound is set on connection. serviceBinding is set when bindService is called, so
	 * onStart and playTrack do not bind twice, and onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * With these three false, onTrackContextMenu adds no ringtone, notification or alarm entries,
	 * and the matching groups in onContextItemSelected do nothing.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;	
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Inflated once in onCreateDialog(2) and searched by onPrepareDialog and onSaveInstanceState
	 * for the text sections and the scroll view.
	 */
	private View trackInfoView;
	private Dialog trackInfoDialog; // The track info dialog, once prepared.
	/**
	 * True while dialog 2 is meant to be visible. The OK and cancel listeners clear it, and after
	 * recreation it makes onCreate pass a max age of 0 to loadPlaylist.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the description; saved from the live view and reapplied after layout by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	private boolean cacheBound;
	private boolean cacheBinding;
	private CacheStatusTask cacheStatusTask;
	private AudioCacheStore cacheObserver;

	private boolean blinkOn = false;
	/**
	 * Created on the thread that constructs the activity (the main thread), so each Runnable
	 * posted here runs on the UI thread, including those from the fetch callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int screenRotation = -1;
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app443710.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app443710.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService ends up true only when the service exists and holds either no
				// playlist or this same one. This keeps the service from being handed a new
				// playlist while it plays another activity's list.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				// Each load resets repeat to OFF but keeps the current play mode, read from the
				// old playlist, the service, or SEQUENTIAL in that order.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayMode playMode = getPlayMode();
				Playlist loadedPlaylist = Radio87363_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					// The playlist field is assigned first, so syncServicePlaylist compares the
					// service's copy with the newly loaded list, carries over the current track,
					// and then the adapter and cache statuses are refreshed from it.
					syncServicePlaylist(playlist);
					refreshTrackList();
					startCacheStatusTask();
					// Writes the loaded playlist back to the JSON file through the manager.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.requestedType = 3;
					}

					// Redraws the title, time and buttons for the new instance, and resumes the
					// blink if playback is paused on it.
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is rebuilt from the resource arrays; the
				// reply arrives as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayMode playMode = getPlayMode();
				Playlist expandedPlaylist = Radio87363_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					startCacheStatusTask();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.requestedType = 3;
					}
				}

				// The spinner started by expandPlaylist is hidden whether or not a playlist came
				// back.
				hideRefreshSpinner();
			}
			else if (!"com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is an enum name; Enum.valueOf throws IllegalArgumentException
				// for a name that PlaylistResult does not declare. Only ERROR_EXPANDING needs
				// action, to stop the spinner.
				String status = intent.getStringExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistResult result = PlaylistResult.valueOf(status);
					switch (result) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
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
		public void onReceive(Context context, Intent intent) {
			// A track downloaded (or already cached) to be played starts as a tap on its row
			// starts it. A cache map loaded from its file is checked against the files.
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app443710.AudioCache.broadcast.LOADED".equals(action))
				startCacheStatusTask();
			else if (("com.mivorio.dev137436.app443710.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev137436.app443710.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
					&& intent.getBooleanExtra("com.mivorio.dev137436.app443710.extra.AUTOPLAY", false) && playlist != null) {
				// indexOfUri finds the downloaded track's row; -1 means the uri is not in this
				// playlist and nothing plays.
				int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev137436.app443710.extra.FROM_URI"));
				if (index >= 0)
					playTrack(index);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another list's playback never changes this screen.
			if (Radio87363.this.isPlayingThisPlaylist()) {
				if ("com.mivorio.dev137436.app443710.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app443710.extra.PLAYER_TYPE", 0);

					// Preparing shows the pause button and a zeroed time with the new title.
					// Stopped resets progress and clears the title unless it is showing no_track.
					// Playing redraws from the service, and Paused swaps the buttons and starts
					// the blink.
					switch (AudioService.PlayerState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							Radio87363.this.setTitleText(audioService.getTitle());						
						}
						updatePlayControls(true);
						Radio87363.this.stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						Radio87363.this.setTimeText("0:00");
						break;

					case Stopped:
						Radio87363.this.resetProgress();
						updatePlayControls(false);
						Radio87363.this.stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							Radio87363.this.setTitleText("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayControls(true);
						Radio87363.this.stopBlinking();
						break;

					case Paused:
						updatePlayControls(false);
						Radio87363.this.startBlinking();
						break;

					default:
						break;
					}

					// Rows draw play state from the playlist, so every state change redraws the
					// list.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev137436.app443710.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev137436.app443710.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						Radio87363.this.setTimeText(TimeFormatter.format(position));
					}
					else {
						int position = intent.getIntExtra("com.mivorio.dev137436.app443710.extra.SEEK_POSITION", 0);
						Radio87363.this.setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev137436.app443710.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String progressText = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. While the player is stopped and the title is
					// not already no_track, the incoming text is replaced by an empty title,
					// matching what the Stopped case shows.
					if (progressText == null || progressText.length() == 0) {
						progressText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						progressText = "";
					}

					Radio87363.this.setTitleText(progressText);
				}
				else if ("com.mivorio.dev137436.app443710.broadcast.TRACK_CHANGED".equals(action)) {
					// NOP
				}
				else if ("com.mivorio.dev137436.app443710.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTitleText(msg);
					}
				}
			}
		}
	}

	/**
	 * Runs on a background thread against the activity's fields through radio, which must be set
	 * before execute. It returns a Boolean telling whether any cache record changed, and
	 * onPostExecute redraws the list only for a true result that was not cancelled.
	 */
	final class CacheStatusTask extends AsyncTask {
		Radio87363 radio;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;

			if (radio.playlist != null && radio.cacheService != null) {
				boolean keepCached = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (radio.audioService != null) {
					// When the service plays another playlist, no row is treated as current: the
					// checks below also require samePlaylist before setting or keeping a playing
					// state.
					boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);

							if (radio.cacheService.contains(uri)) {
								CacheItem cacheItem = radio.cacheService.getItem(uri);

								// The downloaded flag only stays while cached files are kept and the file still exists.
								if (cacheItem.downloaded && !(keepCached && radio.cachedFileExists(uri))) {
									radio.cacheService.setDownloaded(uri, false);
									changed = true;
								}

								CacheItem.CacheState requestedState = cacheItem.state;
								// With auto download on, rows still queued start downloading,
								// except live streams and items that are not downloadable.
								if (autoDownload && requestedState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.cacheService.download(item.uri, false, false);
									}
								}
								else if ((requestedState == CacheItem.CacheState.PLAYING || requestedState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
									radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped player leaves
							// the row as it was.
							if (samePlaylist && isCurrentItem) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);										
									}

									changed = true;
								}
								else if (radio.audioService.isPaused()) {
									radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the player service only the downloaded flags can be checked against
					// the files.
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (radio.cacheService.contains(uri) && radio.cacheService.getItem(uri).downloaded
									&& !(keepCached && radio.cachedFileExists(uri))) {
								radio.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean hasChanged = (Boolean)result;
			// A cancelled pass is ignored, because a newer pass may already be running.
			if (!isCancelled() && hasChanged && radio.trackList != null) {
				RecyclerView.Adapter adapter = radio.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Remembers the request, then asks the user to allow system settings writes. OK opens the
	 * system screen for this package with request code 50, and onActivityResult continues from
	 * there. Cancel, the negative button or dismissal drops the pending request.
	 */
	private void requestWriteSettingsAndSet(int type, int index) {
		pendingRingtoneType = type;
		pendingTrackIndex = index;		

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE: //yes button
                    	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	            		intent.setData(Uri.parse("package:com.mivorio.dev137436.app443710"));
	            		startActivityForResult(intent, 50);            		
            			break;

                    case DialogInterface.BUTTON_NEGATIVE: //no button
                    default:
                    	pendingRingtoneType = -1;
                    	pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	pendingRingtoneType = -1;
            	pendingTrackIndex = -1;
            }
        });
	}

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)", followed by " " and the uri when it is shareable, all wrapped in
	 * listening_to. An empty title uses the uri or "", and a null item uses "".
	 */
	private String describeTrack(AudioItem item) {
		String title = "";

		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				}
				else {
					title = "";
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Second step of the sound flow: external storage write permission. The request code passed to
	 * requestPermissions is the type itself (1, 2 or 3), so onRequestPermissionsResult can map it
	 * back. With permission already granted, the type maps straight to a RingtoneManager type; any
	 * other type does nothing. The pending values are then cleared.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                switch (which) {
		                    case DialogInterface.BUTTON_POSITIVE:
		                        // Uses the stored pendingRingtoneType because the listener runs
		                        // later, after the method has returned.
		                        ActivityCompat.requestPermissions(Radio87363.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
		                		break;

		                    case DialogInterface.BUTTON_NEGATIVE: //no button
		                    default:
		                    	pendingRingtoneType = -1;
		                    	pendingTrackIndex = -1;
		                        break;
		                }
		            }
		        }, new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
		            	pendingRingtoneType = -1;
		            	pendingTrackIndex = -1;
		            }
		        });			
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			switch (type) {
            case 1:
            	setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
            	break;
            case 2:
            	setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
            	break;
            case 3:
            	setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
                break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the manager to read the saved JSON playlist, passing the allowed age. The answer comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent startIntent = new Intent("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.action.LOAD", null, this, Radio87363_PlaylistManager.class);

		startIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME", "Radio87363_playlist.json");
		startIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(startIntent);		
	}

	/**
	 * Clears the fetch state at once, then on the UI thread removes progress dialog 3, fills the
	 * trackInfo fields and shows dialog 2. With a result, a song title is added under the item
	 * title (e.g. "Station", blank line, "Song"), and a five-line block holds status, listeners,
	 * peak, maximum and bitrate. Artist, album and year are emptied, so onPrepareDialog hides
	 * those sections.
	 */
	void showTrackInfo(AudioItem item, LoadedTrack result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (result == null || result == LoadedTrack.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String sep = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + sep + sep + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = ((result.onlineStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
								getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
								getString(R.string.metadata_bitrate, result.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Refills the track info dialog's views from the trackInfo fields while the dialog is open.
	 */
	void updateTrackInfoFields() {
		// Only an open dialog is refilled; a closed one is filled by the system's next
		// onPrepareDialog call.
		if (trackInfoDialog != null && trackInfoDialog.isShowing()) {
			onPrepareDialog(2, trackInfoDialog);
		}
	}

	/**
	 * Forgets the finished fetch and starts the next info dialog at the top.
	 */
	void resetTrackInfoState() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's (often the same instance)
	 * and stores it under PLAYLIST_MODE. commit writes synchronously. Menu paths pass a null
	 * message, so no toast appears for them.
	 */
	private void setPlayMode(Playlist.PlayMode mode, String message) {
		if (playlist != null)
			playlist.playMode = mode;

		Playlist servicePlaylist = null;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
			servicePlaylist.playMode = mode;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app443710.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", mode.name());
    			editor.commit();
    		}
    	}    	
    	
    	if (message != null && message.length() > 0)
			showToast(message);
	}	

	/**
	 * Same pattern as setPlayMode, but the service applies the mode through setRepeatMode and the
	 * value is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app443710.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog runs the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, okListener).
            setNegativeButton(android.R.string.cancel, okListener).
            setOnCancelListener(cancelListener).
            create().show();
    }

	/**
	 * The pause button shows only when playing is true and the service is on this playlist;
	 * otherwise the play button shows. The buttons are looked up lazily and then cached.
	 */
	private void updatePlayControls(boolean playing) {
		boolean isPlaying = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}	

	/**
	 * True for a non-null uri that differs from lastBadHtml, so when lastBadHtml is null every
	 * non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}	

	/**
	 * Needs a bound cache service and a non-empty uri before asking it for the file path.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands a new playlist to the service without losing its place. If the service holds a
	 * playlist that neither matches the current one nor shares the new one's identity, it is left
	 * alone. Otherwise the current index is kept when the service's item at that index is still
	 * its current item, or else found again by item and then by uri. Example: the service is at
	 * index 4 but its track is now at index 2 in the new list, so indexOf returns 2.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Carry the service's current track over to the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// -1 or a mismatch means the service's index no longer names its current
					// track, so the index is searched for again.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index not found (-1) is not applied, so the new playlist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the live player state so rows and later checks agree with the service.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.requestedType = 3;
		}
	}

	/**
	 * One Toast is reused, so quick repeated messages replace each other's text instead of
	 * queueing up.
	 */
	private void showToast(String message) {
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
	 * -1 means no explicit color: the text color comes from the toolbar_theme attribute, and
	 * primaryColor keeps its default if that attribute does not resolve. The contrast color is
	 * derived from primaryColor; the play, pause and stop icons and the title and time texts are
	 * tinted with primaryColor.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int id = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				int resId = ThemeAttrs.getThemeResource(this, id);
				primaryColor = ThemeAttrs.getTextColor(resId);
			}			
		}
		else {
			primaryColor = color;
		}
		
		secondaryColor = primaryColor;
		int id = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			int resId = ThemeAttrs.getThemeResource(this, id);
			secondaryColor = ThemeAttrs.resolveContrastColor(resId, primaryColor);			
		}

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(primaryColor);

		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(primaryColor);

		image = (ImageView)findViewById(R.id.stop);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * A live stream can't become a sound, and a ringtone
	 * is refused on a device without telephony. Both cases show a toast instead of starting
	 * SetRingtoneService.
	 */
	private void setSoundFromTrack(int index, int ringtoneType) {
		// The storage check comes first, because SetRingtoneService needs mounted external
		// storage; without it a toast names the sound type.
		boolean isExtStorageWritable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (isExtStorageWritable) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null) {
					String message = "";
					// Live streams are refused before the telephony check, so a stream never
					// reaches the service whatever the sound type is.
					if (item.type.isLiveStream()) {
						message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						message = getString(R.string.unable_to_set_ringtone_on_wifi);
					}

					if (message.length() != 0) {
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {
						// The service gets the item, the playlist folder and the RingtoneManager
						// type; its results come back as RINGTONE_SET or ERROR broadcasts.
						Intent startIntent = new Intent(this, SetRingtoneService.class);
						startIntent.putExtra("com.mivorio.dev137436.app443710.SetRingtoneService.AUDIO_ITEM", item);
						startIntent.putExtra("com.mivorio.dev137436.app443710.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						startIntent.putExtra("com.mivorio.dev137436.app443710.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(startIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily; onStop does not clear timeText, so the cached view is reused.
	 */
	private void setTimeText(String text) {
		if (timeText == null) {
			timeText = (TextView)findViewById(R.id.time_current);
		}

		if (timeText != null) {
			timeText.setText(text);
		}
	}

	/**
	 * Marks the row as current, then starts the service's play action with the index. The item is
	 * read from the adapter, so without an adapter or a service nothing plays. titleText is
	 * cleared so that the next updatePlaybackUi takes the new title from the service. If not bound
	 * yet, it binds, and the connection callback redraws.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem)adapter.getItem(trackIndex);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.requestedType = 3;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio87363.this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev137436.app443710.extra.TRACK_INDEX", trackIndex);		

			startService(startIntent);

			titleText = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();		
			}
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState still has the
	 * latest title.
	 */
	private void setTitleText(String text) {
		statusText = text;

		if (titleText == null) {
			titleText = (TextView)findViewById(R.id.track_title);
		}

		if (titleText != null) {
			titleText.setText(text);
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String name = "";

		switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
            	name = getString(R.string.ringtone);
            	break;
            case RingtoneManager.TYPE_NOTIFICATION:
            	name = getString(R.string.notification_sound);
            	break;
            case RingtoneManager.TYPE_ALARM:
            	name = getString(R.string.alarm_sound);
                break;
            default:
            	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}	

	/**
	 * Gives "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";		
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio87363_activity_title);
	}

	/**
	 * Brings the rows' cache status in line with the files and the player: when the cache
	 * service connects, when it has loaded its saved map and when a playlist arrives.
	 */
	private void startCacheStatusTask() {
		// Only one pass runs at a time; cancel(true) may interrupt the old one, and its result is
		// then dropped in onPostExecute.
		if (cacheStatusTask != null)
			cacheStatusTask.cancel(true);
		cacheStatusTask = new CacheStatusTask();
		cacheStatusTask.radio = Radio87363.this;
		cacheStatusTask.execute();
	}

	/**
	 * Creates the adapter once, with the activity as both the selection listener and the menu
	 * listener, and later only swaps its playlist. It then scrolls back to the saved "listIndex"
	 * row. The first row auto-plays only when the service is stopped, or paused on a different
	 * playlist.
	 */
	private void refreshTrackList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new AudioListAdapter(Radio87363.this, Radio87363.this, Radio87363.this, playlist, R.layout.audio_list_row_radio87363));
			}
			else {
				AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int savedIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(savedIndex);
			}

			if (autoPlayFirst && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {						
					playTrack(0);
				}

				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying the id and modes, then has it fill the
	 * playlist from the four resource arrays and save the JSON. The reply is PLAYLIST_EXPANDED or
	 * ERROR, and the spinner stays up until one arrives.
	 */
	private void expandPlaylist() {
		final Intent startIntent = new Intent("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87363_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio87363.this);			
		builder.playlistId = "Radio87363/radio_playlist_443710_137436_87363";
		builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		builder.playMode = getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = getClass().getName();

		Radio87363_PlaylistManager.setCurrentPlaylist(builder.build());

		startIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87363_track_files);
		startIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87363_track_titles);
		startIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87363_track_descriptions);
		startIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87363_track_types);
		startIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME", "Radio87363_playlist.json");
		startIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(startIntent);			

		showRefreshSpinner();
	}

	/**
	 * Precedence: this playlist's mode, then the service's mode, then SEQUENTIAL.
	 */
	private Playlist.PlayMode getPlayMode() {
		Playlist.PlayMode mode = null;

		if (mode == null) {
			if (playlist != null)
				mode = playlist.playMode;
			else if (audioService != null)
				mode = audioService.getPlayMode();
			else
				mode = Playlist.PlayMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that case
	 * is stored as 0. The player state and current index are saved only when a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int savedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();			
			if (savedPosition == -1) {
				savedPosition = 0;			
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", savedPosition);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and holds a playlist with this playlist's identity.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isCurrentPlaylist = false;

		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			isCurrentPlaylist = true;

		return isCurrentPlaylist;
	}

	/**
	 * Before Android M no runtime grant exists, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSystemSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSystemSettings = Settings.System.canWrite(this);

		return canWriteSystemSettings;
	}

	/**
	 * Leaves the time visible, so stopping the blink never leaves the time hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeText != null) {
			blinkTimer.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A device without a TelephonyManager is assumed able to ring; otherwise PHONE_TYPE_NONE means
	 * no telephony.
	 */
	private boolean hasTelephony() {
		boolean canRingOnThisDevice = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			canRingOnThisDevice = TelephonyManager.PHONE_TYPE_NONE != manager.getPhoneType();			
		}

		return canRingOnThisDevice;
	}

	/**
	 * Before the menu exists, the request is remembered in refreshPending, and onCreateOptionsMenu
	 * calls this again once refreshItem is set.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	void hideRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshPending = false;
	}

	/**
	 * Looks up the seek bar lazily, because onStop clears the cached reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * Acts only when the service plays this playlist. The title is taken from the service only
	 * while titleText is unset, which playTrack and onStop arrange. When playing, the progress
	 * loop is restarted after 1000 ms.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && Radio87363.this.isPlayingThisPlaylist()) {
			boolean hasTrack = audioService.hasTrack();
			if (hasTrack) {
				if (titleText == null) {
					setTitleText(audioService.getTitle());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					Radio87363.this.setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (Radio87363.this.timeText != null)
						Radio87363.this.timeText.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				Radio87363.this.setTimeText("0:00");
			}

			updatePlayControls(audioService.isPlaying());
		}		
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent is
	 * started, because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent startIntent = new Intent("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.action.SAVE", null, this, Radio87363_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev137436.app443710.PlaylistManager.extra.FILENAME", "Radio87363_playlist.json");

		Radio87363_PlaylistManager.setCurrentPlaylist(playlist);

		startService(startIntent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}	

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}	

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);			
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {			
			// Return from the system write-settings screen started by requestWriteSettingsAndSet.
			// If allowed, the pending request continues to the storage permission step; otherwise
			// it is dropped.
			case 50: {
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
					}
				}
				else {
					pendingRingtoneType = -1;
                	pendingTrackIndex = -1;
				}

			} break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.requestedType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts the playlist's current index, or 0 without a playlist.
					playIntent.putExtra("com.mivorio.dev137436.app443710.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.mivorio.dev137436.app443710.extra.PLAYER_TYPE", 3);

					startService(playIntent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise only the local cursor moves and the rows redraw, with no playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(Radio87363.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(Radio87363.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (viewId == R.id.indicator_shuffle) {
				if (getPlayMode() == Playlist.PlayMode.SEQUENTIAL) {
					setPlayMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlayMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF; with no
				// playlist the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;

		// The item id carries the track index and the group id carries the action: 1 to 4 and 6
		// come from onTrackContextMenu, the rest are AudioListAdapter constants. An id of -1 goes
		// to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, trackIndex);
					}
					else {
						requestWriteSettingsAndSet(1, trackIndex);
					}
				}

				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, trackIndex);
					}
					else {
						requestWriteSettingsAndSet(2, trackIndex);
					}
				}

				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, trackIndex);
					}
					else {
						requestWriteSettingsAndSet(3, trackIndex);
					}
				}

				break;

			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String message = describeTrack(audioItem);
							if (message.length() == 0)
								message = getString(R.string.listening_to, ColorUtils.getAppName(this, themeId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;

			// The fetch starts from onPrepareDialog(3), which reads pendingTrackInfoItem, so the
			// field must be set before showDialog.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}

				break;

			case AudioListAdapter.MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// With the cache service bound, the download is asked for directly. Otherwise
					// an intent starts the service with AUTOPLAY true, and its DOWNLOADED or
					// ALREADY_IN_CACHE broadcast plays the row through AudioCacheServiceReceiver.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						}
						else {
							Intent startIntent = new Intent("com.mivorio.dev137436.app443710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.mivorio.dev137436.app443710.extra.FROM_URI", audioItem.uri);
							startIntent.putExtra("com.mivorio.dev137436.app443710.extra.AUTOPLAY", true);
							startService(startIntent);
						}					
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}

				break;

			case AudioListAdapter.MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						}
						else {
							Intent startIntent = new Intent("com.mivorio.dev137436.app443710.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.mivorio.dev137436.app443710.extra.FROM_URI", audioItem.uri);
							startIntent.putExtra("com.mivorio.dev137436.app443710.extra.AUTOPLAY", false);
							startService(startIntent);
						}
					}
				}

				break;

			case AudioListAdapter.MENU_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;

			case AudioListAdapter.MENU_PLAY:
				playTrack(trackIndex);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case AudioListAdapter.MENU_RESUME:
				playTrack(trackIndex);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case AudioListAdapter.MENU_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause, stop and reset act on the service only when this row is the current
					// track of the service's playlist.
					boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
					if (isPlaying) {
						audioService.requestedType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));		
					}
				}					
				break;

			case AudioListAdapter.MENU_STOP:
				if (audioService != null && playlist != null) {
					boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
					if (isPlaying) {
						audioService.requestedType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));		
					}
				}					
				break;

			case AudioListAdapter.MENU_RESET_PROGRESS:
				if (audioService != null && playlist != null) {
					boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

					// Reset also works on a row that is not playing, as long as the cache service
					// is bound; the list redraws only when something was reset.
					boolean dataChanged = false;
					if (isPlaying) {						
						audioService.requestedType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();

						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(trackIndex), 0);

						dataChanged = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						dataChanged = true;
					}

					if (dataChanged) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;

			case AudioListAdapter.MENU_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent startIntent = new Intent("com.mivorio.dev137436.app443710.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);					
							startIntent.putExtra("com.mivorio.dev137436.app443710.extra.FROM_URI", audioItem.uri);
							startService(startIntent);
						}
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
			}

			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio87363_activity_title);

		// Fills the controls stub with the radio layout; an inflation that returns null hides the
		// stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
	        stub.setInflatedId(View.NO_ID);
	        View inflated = stub.inflate();
	        if (inflated == null)
	        	stub.setVisibility(View.GONE);
        }

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

	    // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        trackList.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));

        if (themeId == -1) {
        	themeId = ColorUtils.getThemeId(this);        	
        }

        boolean appRestarting = false;
		// Restores the track-info state. A pending fetch or an open dialog counts as
		// appRestarting, which makes the playlist load below use a max age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			
			appRestarting = pendingTrackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayFirst = false;
		// If the manager is already loading or expanding (for example after a rotation), no second
		// request is started. The flags are recomputed only on a fresh start, and the spinner is
		// shown again during an expansion.
		if (Radio87363_PlaylistManager.isLoadingOrExpanding(this)) {		
			if (savedInstanceState == null)
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio87363_track_types, R.array.Radio87363_track_files);		

			if (Radio87363_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio87363_track_types, R.array.Radio87363_track_files);
			if (playlistExpandable) {
				needsRefreshAction = true;

				// Load the playlist.
				long maxAge = !showingTrackInfo && !appRestarting ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			}
			else {
				// Non-expandable lists are built directly from the four resource arrays with no
				// service round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio87363.this);
				builder.playlistId = "Radio87363/radio_playlist_443710_137436_87363";
				builder = builder.fromResources(this, R.array.Radio87363_track_files, R.array.Radio87363_track_titles, R.array.Radio87363_track_descriptions, R.array.Radio87363_track_types);
				builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				builder.playMode = getPlayMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = getClass().getName();

				playlist = builder.build();
				refreshTrackList();
			}
		}
		
		// Hardware volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		ActivityTracker.attachAdLayout(this, adContainer);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
		
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 is the track-info dialog, inflated once and kept in trackInfoView for
	 * onPrepareDialog. Dialog 3 is an indeterminate progress dialog; cancelling it stops the fetch
	 * and removes the dialog, so the next showDialog(3) builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;

		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
	        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	        dialog = new android.support.v7.app.AlertDialog.Builder(this).
	                setTitle(R.string.track_info_dialog_title).
	                setView(trackInfoView).
	                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        showingTrackInfo = false;
	                    }
	                }).
	                setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                        showingTrackInfo = false;
	                    }
	                }).				
	                create();
			break;

		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);

			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						Radio87363.this.removeDialog(3);
					}
				}
			});			

			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon, or removed when sharing is
		// off.
		if(shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		
					item.setIcon(R.drawable.ic_share_black_24dp);
				}				
			}
		}
		else {
			menu.removeItem(R.id.share);		
		}

		// refreshItem is kept so the spinner can expand later; a spinner asked for before the menu
		// existed is applied now.
		if (needsRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);	
			if (refreshPending) {
				showRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels a running fetch so its callback cannot post into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.refresh: {
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();

			result = true;
		} break;

		case R.id.share: {
			String message = "";

			// A track loaded in the service takes precedence over the playlist's current item. An
			// empty message falls back to the app name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, title);

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (message.length() > 0)
						message += " ";

					message += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeTrack(playlist.getCurrentItem());
			}

			if (message.length() == 0)
				message = getString(R.string.listening_to, ColorUtils.getAppName(this, themeId));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);			

			result = true;
		} break;

		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			result = true;
		} break;  

		// The shuffle cases leave result false, so the superclass also receives these items.
		case R.id.shuffle_mode_on: {
			setPlayMode(Playlist.PlayMode.SHUFFLE, null);
		} break;

		case R.id.shuffle_mode_off: {
			setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
		} break;

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		} break;

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} break;

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} break;

		// This menu entry only shows the no_current_track toast.
		case R.id.goto_current_track: {
			Toast.makeText(Radio87363.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		} break;
		}

		return result || super.onOptionsItemSelected(item);
	}	

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll row and player state each time the activity leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each of the five sections (title aside) is shown with its heading and line only when its
		// text is non-empty, and hidden otherwise. The description scroll is restored in a post,
		// after layout has given the view its height.
		if (id == 2) {
			trackInfoDialog = dialog;
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					}
					else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() { 
								@Override
								public void run() { 
									scrollview.scrollTo(0, trackInfoScrollY); 
								} 
							});
						}
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Picks the fetch by item kind. A live stream uses remote stream info unless its uri
			// equals lastBadHtml; an asset file is read through a file descriptor; any other file
			// uses remote metadata. A null item, for example after a recreation with no pending
			// fetch, posts the error display instead.
			final AudioItem item = pendingTrackInfoItem;

			if (item != null) {
				boolean isLive = item.type.isLiveStream();
				if (isLive) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;

						RemoteInfoTask task = new RemoteInfoTask(new Radio87363_StreamInfoCallback(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						handler.post(new Radio87363_ShowItemInfo(this, item));
					}
				}
				else {
					pendingTrackInfoItem = item;

					TrackInfoCallback listener = new Radio87363_FileInfoCallback(this, item);
					if (item.isAsset()) {
						AssetFileInfoTask task = new AssetFileInfoTask(listener);
						trackInfoTask = task;

						try {
							String filename = item.uri;
							// The playlist may still be loading after a recreation.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3";
								// without a folder the uri is used as it is.
								filename = folder + "/" + filename;
							}

							AssetFileDescriptor fd = getAssets().openFd(filename);							
							task.execute(fd);
						} catch (IOException ex) {
							// A missing asset drops the fetch state and shows the item's own info
							// instead of leaving the progress dialog up.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										new Radio87363_ShowItemInfo(Radio87363.this, item).run();
									}
								});
							}
						}
					}
					else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						trackInfoTask = task;

						task.execute(item.uri);
					}
				}
			}
			else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						new Radio87363_ShowTrackInfoError(Radio87363.this).run();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // The request code is the sound type chosen in setSoundWithPermission, and the track index
	    // comes from pendingTrackIndex, which is still set at this point. Both pending values are
	    // cleared afterwards, whatever the outcome.
	    switch (requestCode) {
	        case 1:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	        	break; 
	        case 2:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	        	break;
	        case 3:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	        	break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }

		pendingRingtoneType = -1;		
		pendingTrackIndex = -1;
	}	

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists, resyncs with the manager's last status: EXPANDED rebuilds from
		// resources, SAVED reloads with a one-day max age.
		if (playlistExpandable) {
			ActivityTracker.markResumed();

			PlaylistResult status = Radio87363_PlaylistManager.getStatus(this);
			if (status == PlaylistResult.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistResult.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}	

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();				
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view at save time, so a rotation restores the
		// description where it was.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBinding blocks a second bind while one is in flight. It is cleared only in
		// onStop, which unbinds whether or not the bind was established.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// Binds with the start action and player type. The service is created by
			// BIND_AUTO_CREATE, and playerConnection finishes the setup.
			final Intent startIntent = new Intent("com.mivorio.dev137436.app443710.audio.action.START", null, this, AudioService.class);			
			startIntent.putExtra("com.mivorio.dev137436.app443710.extra.PLAYER_TYPE", 3);

			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service keeps the download status of the tracks. CacheStatusTask starts once
		// it is connected.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so repeated starts never register twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app443710.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app443710.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app443710.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app443710.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app443710.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app443710.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app443710.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app443710.Radio87363.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app443710.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev137436.app443710.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		// Redraws at once from a service that is already bound; a fresh bind redraws in
		// onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves unless the manager is already saving or expanding, to avoid a save that overlaps
		// its work.
		if (playlistExpandable && !Radio87363_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinds even when the bind has not completed yet, and clears both flags so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the next start look them up again, and a null titleText
		// lets updatePlaybackUi reset the title.
		titleText = null;
		seekBar = null;

		hideRefreshSpinner();
		// The blink starts again when the service reconnects in a paused state.
		stopBlinking();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTheme) {
		// -1 means no swatch, so the controls keep their background; the theme value goes to
		// applyToolbarTheme, where -1 means derive from the theme.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout radioControls = (LinearLayout)findViewById(R.id.music_controls);
			if (radioControls != null) {
				radioControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(toolbarTheme);
	}

	@Override
	public final void onTrackContextMenu(ContextMenu menu, int trackIndex) {
		// Group ids become the action and the item id the track index, which is how
		// onContextItemSelected decodes them. The ringtone entry also requires telephony.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneMenuEnabled && hasTelephony()) menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if(notificationMenuEnabled) menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if(alarmMenuEnabled) menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if(shareMenuEnabled) menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}	

	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes are ignored; any other tap plays that row.
		if (index >= 0) {
			playTrack(index);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}	
}
