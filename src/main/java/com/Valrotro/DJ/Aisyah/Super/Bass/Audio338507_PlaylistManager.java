/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistManagerStatus both in a
 * volatile field and in private shared preferences, so other components can read progress through
 * the static getStatus helpers. onHandleIntent dispatches on the action: load reads a file through
 * PlaylistLoader and hands the result to AudioService, expand rebuilds the static current playlist
 * from four string-array resources with PlaylistBuilder and may then save it, and save writes the
 * current playlist. Cancel is acted on in onStartCommand, which flags the running loader and
 * builder; the worker checks those flags afterwards.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio338507_PlaylistManager extends IntentService {
    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Audio338507_PlaylistManager() {
        super("Audio338507_PlaylistManager");
    }
    
    /**
     * Set in onCreate and used by every broadcast, so no broadcast can be sent before onCreate has
     * run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; a load intent without this
     * extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio338507_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }
    
    private static final long DAY_MILLISECONDS = 1000L * 60 * 60 * 24;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them and change their state from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once set, it stays set for this service instance, so later load and expand requests handled
	 * by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the stored preference; broadcasts read this field, so it must be set before each
	 * broadcast.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an I/O error, leaving
	 * the matching status for onHandleIntent to report; a cancelled load leaves the status at
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMS) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				
				loader.load(this, filePath);
				
				// A cancelled or failed loader yields null; onHandleIntent then reports
				// cancellation or "not loaded", a failed load as ERROR_LOADING.
				if (loader.isFailed()) setStatus(PlaylistManagerStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) return null;
				
				// Age is measured against the load start; e.g. a start of 10,000 and a timestamp
				// of 4,000 give 6,000 ms, fresh under a one-day limit. A negative age, meaning a
				// timestamp after the start, counts as stale.
				long fileAge = startTime - loader.timestamp;
				
				if (maxAgeMS > 0 && (fileAge < 0 || fileAge > maxAgeMS)) {
					setStatus(PlaylistManagerStatus.STALE);
					return null;
				}
				
				// AudioService is told about the playlist on the worker thread before
				// onHandleIntent stores it and broadcasts it.
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistManagerStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status stored by setStatus, giving UNKNOWN when none is stored; valueOf would
	 * throw on text that names no constant, but setStatus only ever stores name() values.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		// This preferences name must stay identical to the one in setStatus, or reads and writes
		// go to different files.
		SharedPreferences prefs = context.getSharedPreferences("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager", 
				Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS)) 
			status = PlaylistManagerStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		
		return status;
	}

	public static String getActionPrefix() {
		return "com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager.";
	}

	/**
	 * Action names use this prefix; the extra keys below use a separate prefix string.
	 */
	public static final String ACTION_PREFIX = Audio338507_PlaylistManager.getActionPrefix();
	
	static final String PREF_STATUS = "STATUS";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String EXTRA_MAX_AGE_MS = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME";
	static final String EXTRA_TITLES_RES_ID = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_FILES_RES_ID = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so it outlives each service instance; only a successful load or expand replaces it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}
	
	/**
	 * Invalid input is reported as ERROR_SAVING with an error broadcast that carries the filename,
	 * which may be null. The save goes through a new loader that replaces the loader field, so a
	 * cancel arriving during the save flags this one.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistManagerStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously on the calling thread, so a getStatus call that follows this one
	 * reads the new value.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager", 
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the failure status first, as every call in
	 * this class does.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filePath != null)
			intent.putExtra(EXTRA_FILENAME, filePath);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * onStartCommand runs on the main thread, so a cancel takes effect at once instead of waiting
	 * behind the job the worker is running; the intent is still passed on to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				this.stopSelf();
			}
		}	
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loader that is loading or saving is
		// marked cancelled.
		if (status != PlaylistManagerStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isFinished())
				expander.cancel();
		}
		
		super.onDestroy();
	}

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day are treated as stale;
				// createLoadIntent passes 0 to disable the check.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, DAY_MILLISECONDS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as the cancel arrived is discarded and reported as
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						Intent intent2 = new Intent();
						intent2.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here gives the reason, such as STALE, NOT_FOUND or
						// ERROR_LOADING, as set by loadPlaylist.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					
					// Missing ids default to 0; getStringArray throws Resources.NotFoundException
					// for an id of 0, so the intent has to carry all four.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still passes this check
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							// The builder keeps the old id and name, and the old shuffle, repeat,
							// folder and track index are copied over, so the playback position
							// survives expansion.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.shuffleMode = oldPlaylist.shuffleMode;
								expander.repeatMode = oldPlaylist.repeatMode;
								expander.folder = oldPlaylist.folder;
								expander.trackIndex = oldPlaylist.trackIndex;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A builder cancelled during the build is reported as cancelled even when it
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						// The service is told about the expanded playlist before the broadcast
						// below sends its id.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						
						// Saving runs only after the expanded broadcast, so listeners receive
						// PLAYLIST_EXPANDED before any save result.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// no filename or id.
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again in savePlaylist; a null current playlist ends as
				// ERROR_SAVING.
				setStatus(PlaylistManagerStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist oldPlaylist = currentPlaylist;
				savePlaylist(oldPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
        }
    }
}
