/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the shared playlist in a static field that other components read through
 * getCurrentPlaylist. Each request moves a status through stages such as LOADING, FRESH, EXPANDED
 * or ERROR_SAVING. setStatus writes that status to private shared preferences, so the static
 * isExpanding-style checks can answer from any context. Results go out as local broadcasts:
 * loaded, not loaded, expanded, saved, or one error action that carries the status name. A CANCEL
 * intent is handled in onStartCommand on the main thread, which raises a flag for the worker and
 * cancels the active loader or builder through the volatile fields.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.PlaylistBuilder;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.PlaylistLoader;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio338508_PlaylistManager extends IntentService {

	private static final String MY_PREFS_NAME = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio338508.PlaylistManager";
	private static final String ACTION_PREFIX = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio338508.PlaylistManager.";
	private static final String ACTION_LOAD = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio338508.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio338508.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio338508.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio338508.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_INTENT_PREFIX = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio338508.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio338508.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio338508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio338508.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio338508.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String STATUS = "STATUS";
    /**
     * Shared by every instance of the service and by callers of the static accessors. It is
     * replaced only after a successful load or expansion, or through setCurrentPlaylist, and it
     * stays set after the service stops.
     */
    private static Playlist currentPlaylist;
    /**
     * Loader for the load or save in progress, with a new one made for each operation. It is
     * volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread uses it.
     */
    private volatile PlaylistLoader store;
    /**
     * Builder of the latest expansion, kept after it finishes, and volatile for the same
     * cross-thread reason as store. The load path also checks it for cancellation.
     */
    private volatile PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
	/**
	 * Raised only in onStartCommand on the main thread, and only ever to true; the worker checks
	 * it between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Instance copy of the status, read by the broadcasts and by onDestroy; the static checks read
	 * the persisted copy instead.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Builds the explicit service intent that a caller starts to load filename; without the
     * max-age extra, onHandleIntent would fall back to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {
		// Intent to load a saved playlist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio338508_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 means the saved playlist never expires.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
	}

	/**
	 * Returns the common start of every ACTION_ constant, so callers can recognise this service's
	 * actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * and after the service has stopped; before any status has been stored it answers UNKNOWN.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		PlaylistManagerStatus ret = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			ret = PlaylistManagerStatus.valueOf(prefs.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }

		return ret;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.LOADING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here too, because an expand request that carries the save extra finishes in
	 * savePlaylist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.SAVING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio338508_PlaylistManager.currentPlaylist = playlist;
    }

	public Audio338508_PlaylistManager() {
		super("Audio338508_PlaylistManager");
	}

	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so the
	 * stored value is current before the caller's next step runs.
	 */
	@SuppressLint("CommitPrefEdits")
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;

		// Save status in shared preferences so other components can read it.
		SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
	        Editor prefsEditor = prefs.edit();
	        if (prefsEditor != null) {
	        	prefsEditor.putString(STATUS, status.name());
				prefsEditor.commit();
	        }
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result path broadcasts through this manager, and the service lifecycle runs
		// onCreate before any intent reaches onStartCommand or onHandleIntent.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left alone while the status is SAVING, so a save underway is not interrupted
	 * here; otherwise an active load or save is marked CANCELLED, and a pending or running
	 * expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel any unfinished load or expansion.
		if (this.status != PlaylistManagerStatus.SAVING
				&& this.store != null && (this.store.isLoading() || this.store.isSaving())) {
			this.store.state = LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. If either is missing, or the loader's
	 * save throws IOException, the result is ERROR_SAVING plus an error broadcast with the
	 * filename. On success the status becomes SAVED and the filename is broadcast, and the early
	 * return keeps the error path from running afterwards.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			this.store = new PlaylistLoader(playlist);
			if (this.store != null) {
				try {
					this.store.save(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(broadcast);
					return;
				}
				catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}

		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * All failures and cancellations share one action, the prefix plus ERROR. Receivers tell them
	 * apart by the status name in EXTRA_STATUS, for example CANCELLED_EXPANDING versus
	 * ERROR_EXPANDING. The filename and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_INTENT_PREFIX + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * IntentService delivers intents here one at a time on its worker thread, so a load, an
	 * expansion and a save never overlap within one instance. A CANCEL that arrives meanwhile is
	 * seen only through what onStartCommand has already set.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
	        Resources resources;
            Intent broadcast;
	        String filename;
            long maxAgeMillis;
	        boolean savePlaylist;

			// -------------------------------------------------------------------------
	        // Load a saved playlist (executed in the IntentService's worker thread)
			// -------------------------------------------------------------------------
	        if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
	            filename = intent.getStringExtra(EXTRA_FILENAME);
	            // An intent without this extra gets a one-day limit (86400000 ms);
	            // createLoadIntent always passes 0 instead.
	            maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Check if the playlist loaded successfully or shut down was requested.
				if (this.cancelled
						|| (this.store != null && this.store.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())
					) {
					// A cancelled load returns null without changing the status, so this branch
					// reports it rather than the not-loaded branch. The expander is checked too,
					// because it can remain from an earlier expansion in this instance.
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						// Broadcast intent that the playlist has loaded successfully.
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set only after the cancellation check, so a cancelled or failed load
						// leaves the previous playlist in place.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(broadcast);
					}
		        }
				else {
					// Broadcast intent that the playlist didn't load.
			        broadcast = new Intent();
			        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        // Carries the reason that loadPlaylist recorded, such as STALE, NOT_FOUND or
			        // ERROR_LOADING.
			        broadcast.putExtra(EXTRA_STATUS, this.status.name());
		    		broadcast.putExtra(EXTRA_FILENAME, filename);
			        this.broadcaster.sendBroadcast(broadcast);
				}
	        }
			// -------------------------------------------------------------------------
	        // Expand the current playlist (executed in the IntentService's worker thread)
	        // -------------------------------------------------------------------------
	        else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Build a playlist of all the tracks.
				final Playlist source = currentPlaylist;
				// The static field is read once into source, so a concurrent setCurrentPlaylist
				// cannot change the input partway through; with no current playlist there is
				// nothing to expand.
				if (source == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = source.id;

				Playlist playlist = null;
				// Each resource ID defaults to 0 when its extra is absent; the four IDs name the
				// string arrays read below.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Only an empty string is excluded here; a null filename still passes and is then
		        // rejected by savePlaylist, which reports ERROR_SAVING.
		        savePlaylist = !"".equals(filename)
		        		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Check if shut down was requested.
				if (this.cancelled) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (source != null
						&& (resources = getResources()) != null
					) {
					// Expand the current playlist and create a new expanded playlist.
					this.expander = new PlaylistBuilder(source.id, source.name);

			        if (this.expander != null) {
				        final String[] files = resources.getStringArray(filesResId);
				        final String[] titles = resources.getStringArray(titlesResId);
				        final String[] descriptions = resources.getStringArray(descriptionsResId);
				        final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Copy the playlist's settings to the expander.
	        			this.expander.trackIndex = source.trackIndex;
				        this.expander.folder = source.folder;
				        this.expander.shuffleMode = source.shuffleMode;
				        this.expander.repeatMode = source.repeatMode;

						// The build runs on this worker thread. A cancel from onStartCommand
						// reaches the builder through the expander field, and the check after this
						// block turns it into CANCELLED_EXPANDING.
						playlist = this.expander
				        		.addTracks(files, titles, descriptions, trackTypes)
				        		.build();
			        }
				}

				// Check if shut down was requested.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					// Broadcast intent that the playlist has expanded.
					setStatus(PlaylistManagerStatus.EXPANDED);
					// The service is notified with the expanded playlist before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced after AudioService.onPlaylistExpanded and before the optional
						// save, which writes this same playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(broadcast);
					}
					if (savePlaylist) {
						// Moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, and sends its own broadcast.
						this.savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
	        }
	        // -------------------------------------------------------------------------
	        // Save the playlist (executed in the IntentService's worker thread)
	        // -------------------------------------------------------------------------
	        else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; if it holds none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
	        }
	        // -------------------------------------------------------------------------
	        // Cancel loading or expanding (handled in onStartCommand on the app's main thread)
	        // -------------------------------------------------------------------------
	        else if (ACTION_CANCEL.equals(action)) {
	            // Nothing to do here; cancelling is handled in onStartCommand.
	        }
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before super queues it, so CANCEL takes
	 * effect while the worker is still inside a load or build. The flag and both cancellations are
	 * set before stopSelf. The intent still goes to super and later reaches onHandleIntent, where
	 * it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
					this.cancelled = true;
					if (this.store != null) {
						this.store.state = LoadState.CANCELLED;
					}
					if (this.expander != null) {
						this.expander.cancel();
					}
		        this.stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A non-null playlist is returned only when the file loads and is fresh. Otherwise the status
	 * records STALE, NOT_FOUND or ERROR_LOADING (also for a failed load), and a cancelled load
	 * returns null with no status change.
	 */
	private Playlist loadPlaylist(String filename, long expiresAfterMillis) {
		Playlist playlist = null;

		this.store = new PlaylistLoader();
		if (this.store != null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// playlist's age.
				long loadStart = System.currentTimeMillis();
				this.store.load(this, filename);
				if (this.store.isFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
				if (this.store.isCancelled() || this.store.isFailed()) {
					return playlist;
				}

				// A non-positive maximum age means the saved playlist never expires.
				long age = loadStart - this.store.timestamp;
				// Example: with a limit of 86400000, a file stamped 3600000 ms before loadStart
				// has age 3600000 and is FRESH. A file stamped 90000000 ms before is STALE, as is
				// any timestamp later than loadStart, whose age is negative.
				if (expiresAfterMillis <= 0 || (age >= 0 && age <= expiresAfterMillis)) {
					playlist = this.store.createPlaylist(this);
					setStatus(PlaylistManagerStatus.FRESH);
					// AudioService is told here, before onHandleIntent checks for cancellation and
					// sets currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistManagerStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This catch
				// must stay before the IOException catch, because FileNotFoundException extends
				// IOException.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
}
