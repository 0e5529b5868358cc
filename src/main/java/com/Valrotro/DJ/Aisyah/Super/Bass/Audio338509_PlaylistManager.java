package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves media playlists in a separate thread.<br>
 * Construct with {@link #createLoadIntent(Context, String)} or
 * provide an {@link Intent} whose action is {@link #getActionPrefix()} followed by
 * "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL".<br>
 * 
 * Results are sent as local broadcasts.<br>
 *   
 * When complete a status will be set, which can be reviewed with {@link #getStatus(ContextWrapper)}
 * and after a load be one of <ul>
 * <li>{@link PlaylistManagerStatus#FRESH} loaded playlist isn't stale</li>
 * <li>{@link PlaylistManagerStatus#STALE} loaded playlist is stale</li>
 * <li>{@link PlaylistManagerStatus#NOT_FOUND} playlist couldn't be found</li>
 * <li>{@link PlaylistManagerStatus#ERROR_LOADING} an error occurred while loading playlist</li>
 * </ul>
 */
public class Audio338509_PlaylistManager extends IntentService {
	/**
	 * Key under which the current status is stored by enum name; getStatus() parses it back with
	 * valueOf, so renaming an enum constant breaks reading an older stored value.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Set from onStartCommand() on the main thread and read from onHandleIntent() on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private static final String ACTION_PREFIX =
			"com.Valrotro.DJ.Aisyah.Super.Bass.Audio338509.PlaylistManager.";
	/**
	 * Status lives in shared preferences so other components can read it through the static
	 * getters without a service instance.
	 */
	private static final String PREF_NAME =
			"com.Valrotro.DJ.Aisyah.Super.Bass.Audio338509.PlaylistManager";
	// Extras use a prefix of their own
	private static final String EXTRA_PREFIX =
			"com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.";
	private static final String TYPE_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String TYPE_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String TYPE_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String TYPE_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String TYPE_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String TYPE_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String TYPE_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String TYPE_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String TYPE_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status set; broadcasts read this field rather than the
	 * preferences.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Static and unsynchronized: written on the worker thread and read through getLastPlaylist()
	 * from any thread.
	 */
	private static Playlist lastPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Creates an intent that loads a playlist.
	 * @param context context
	 * @param filename file name to load
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent(TYPE_LOAD,
				null, context,
				Audio338509_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Read playlist file.
	 * @param filename file name to load
	 * @param maxAgeMillisecs That a loaded playlist is allowed to state its status
	 *            is {@link PlaylistManagerStatus#FRESH} rather than
	 *            {@link PlaylistManagerStatus#STALE}.
	 *            May be 0 to not check age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Assigned to the field before loading so a cancel in onStartCommand() or onDestroy() can
		// mark this loader cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so a file stamped during the load yields a
				// negative age and counts as stale.
				long millis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with a timestamp of 1000 and millis of 61000, the age is 60000 and
					// passes a maxAgeMillisecs of 86400000.
					long age = millis - loader.timestamp;
					if ((maxAgeMillisecs <= 0L) ||
						((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Data is too old
						setStatus(PlaylistManagerStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// File not found
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Error loading data
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Find out whether an expand operation is currently in progress.
	 * @param context context
	 * @return true for expand operation in progress
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Find out whether a load or expand operation is currently in progress.
	 * @param context context
	 * @return true for load or expand operation in progress
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistManagerStatus managerStatus = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving(), since an expand may
		// end in a save.
		return (managerStatus == PlaylistManagerStatus.LOADING) ||
				(managerStatus == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Find out whether a save operation is currently in progress.
	 * @param context context
	 * @return true for save operation in progress
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistManagerStatus managerStatus = getStatus(context);
		return (managerStatus == PlaylistManagerStatus.SAVING) ||
				(managerStatus == PlaylistManagerStatus.EXPANDING);
	}
	
	/**
	 * Retrieve playlist manager status.
	 * @param context context
	 * @return enum of {@link PlaylistManagerStatus}
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// A stored value that matches no enum constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistManagerStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Set playlist manager status.
	 * @param status status of type {@link PlaylistManagerStatus}
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so getStatus() in another component sees the
				// value as soon as this returns.
				edit.commit();
			}
		}
	}

	/**
	 * Create an intent broadcasting an error.
	 * @param filename file name to return to caller, if not null
	 * @param playlistId playlist name to return to caller, if not null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(TYPE_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Broadcasts are local to the app process only.
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Get the last playlist loaded or expanded.
	 * @return playlist
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Set the last playlist loaded or expanded.
	 * @param playlist playlist
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Save a playlist.
	 * @param playlist playlist to save
	 * @param filename file name to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) ||
			(filename == null) || ("".equals(filename))) {
			// No playlist or invalid filename, nothing to save
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistManagerStatus.SAVING);
			// The field is replaced, so a later cancel targets the save loader; onDestroy() skips
			// cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					// Send broadcast
					Intent broadcast = new Intent();
					broadcast.setAction(TYPE_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Creates an Audio338509_PlaylistManager thread, named "Audio338509_PlaylistManager".
	 */
	public Audio338509_PlaylistManager() {
		super("Audio338509_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A save in progress is left to finish, so a file is not cut off part-way.
        if (status != PlaylistManagerStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				// The load state is set directly rather than via a method, the same way as in
				// onStartCommand().
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (TYPE_LOAD.equals(action)) {
				// Load playlist
				setStatus(PlaylistManagerStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if ((filename == null) || "".equals(filename)) {
					// Invalid filename, nothing to load
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loadPlaylist() because a cancel arriving mid-load overrides
					// whatever status it set.
					boolean canceled = cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled());
					if (canceled) {
						// The cancel occurred which would have resulted in a status
						// different from what was determined in loadPlaylist().
						// Set status to canceled.
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Send broadcast
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(TYPE_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Recorded as the expand source for later EXPAND and SAVE
								// requests.
								lastPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						} else {
							// Playlist not loaded
							Intent broadcast = new Intent();
							broadcast.setAction(TYPE_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
							broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else {
				if (TYPE_EXPAND.equals(action)) {
					// Expand playlist
					setStatus(PlaylistManagerStatus.EXPANDING);

					Playlist source = lastPlaylist;
					if (source == null) {
						// Nothing to expand
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						// EXPAND works only on the playlist from a previous LOAD or EXPAND; it
						// does not read a file itself.
						return;
					}

					Playlist playlist = null;
					String playlistId;
					int filesResId = 0, titlesResId = 0, descriptionsResId = 0,
							trackTypesResId = 0;
					String filename;
					boolean saveAfterExpanding = false;

					playlistId = source.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// A null filename passes this check, so saveAfterExpanding may be true with no
					// name; savePlaylist() then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}
					if (cancelled) {
						// Stop processing because user canceled
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						playlist = null;
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(source.id, source.name);
							if (expander != null) {
								// A missing extra leaves the id at 0, and getStringArray(0) throws
								// Resources.NotFoundException.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.folder = source.folder;
								builder.shuffleMode = source.shuffleMode;
								builder.repeatMode = source.repeatMode;
								builder.trackIndex = source.trackIndex;
								// Metadata is copied from the source, and only the tracks come
								// from the resource arrays.
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						// The cancel occurred which would have resulted in a status
						// different from what was determined above.
						// Set status to canceled.
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistManagerStatus.EXPANDED);
							// The service is handed the newly built playlist.
							AudioService.onPlaylistExpanded(playlist);
							// Send broadcast
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(TYPE_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								lastPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								// The save runs only after the EXPANDED broadcast, so listeners
								// see the expand even if the save fails.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else if (TYPE_SAVE.equals(action)) {
					// Save playlist
					setStatus(PlaylistManagerStatus.SAVING);
					savePlaylist(lastPlaylist,
							intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
				} else if (TYPE_CANCEL.equals(action)) {
					// Nothing to do here for cancel, it's done in onStartCommand()
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect right away
		// instead of waiting behind the current job.
		if (intent != null) {
			String action = intent.getAction();
			if (TYPE_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy(), which also cancels any pending
				// expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent(), which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
