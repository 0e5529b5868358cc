package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio350577_PlaylistManager extends IntentService
{
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	// Actions that this IntentService can perform
	private static final String ACTION_PLAYLIST_LOAD = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_CANCEL = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.action.CANCEL";

	// Broadcasts sent by this IntentService
	private static final String BROADCAST_PLAYLIST_LOADED = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Broadcasts sent by this IntentService on error or cancellation
	private static final String BROADCAST_ERROR = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.broadcast.ERROR";

	// Extras that are sent to this IntentService and returned in broadcasts
	// when finished
	private static final String EXTRA_FILENAME = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.STATUS";

	// Extras that are sent to this IntentService
	private static final String EXTRA_MAX_AGE = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_RES_ID_FILES = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_RES_ID_TITLES = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_RES_ID_DESCRIPTIONS = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_RES_ID_TRACK_TYPES = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static String getPrefix ()
	{
		return "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager.";
	}

	/**
	 * In-memory copy of the status. broadcastError and the NOT_LOADED broadcast send its name, so
	 * setStatus must be called before they are.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	private volatile boolean cancelled;		// set when a CANCEL action is received, to cancel all tasks
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static, so it outlives a single service instance within the same process. LOAD and EXPAND
	 * replace it; SAVE and EXPAND read it.
	 */
	private static Playlist cachedPlaylist;	// a cached copy of the Playlist in memory

	public Audio350577_PlaylistManager ()
	{
		// The name is used for the worker thread of the IntentService.
		super("Audio350577_PlaylistManager");
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	// Cancels any running tasks when this Service is destroyed
	@Override
	public void onDestroy ()
	{
		// only cancel the loader if it is loading or saving, and this Service's status isn't SAVING
		if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		// The builder is cancelled when it is expanding or finished.
		if (expander != null && (expander.isRunning() || expander.isFinished()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Creates an intent to load a Playlist from a file, without a maximum age for the file.
	 * @param context the context to create the intent in
	 * @param filename the filename of the Playlist to load
	 * @return an Intent to load the Playlist from a file
	 */
	static Intent createLoadIntent (Context context, String filename)
	{
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio350577_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 disables the age limit. Leaving the extra out instead falls back to the
		// 24-hour default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Gets a cached Playlist, or null.
	 * @return the cached Playlist
	 */
	static Playlist getCachedPlaylist ()
		{ return cachedPlaylist; }

	static PlaylistManagerStatus getStatus (ContextWrapper context)
	{
		PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;

		// Must use the same file name and "STATUS" key as setStatus, so other components can read
		// the last status without binding to the service. valueOf throws IllegalArgumentException
		// if the stored name is not a PlaylistManagerStatus constant.
		SharedPreferences preferences = context.getSharedPreferences("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			String name = preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
			result = PlaylistManagerStatus.valueOf(name);
		}

		return result;
	}
	static boolean isExpanding (ContextWrapper context)
	{
		return (getStatus(context) == PlaylistManagerStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistManagerStatus status = getStatus(context);
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistManagerStatus status = getStatus(context);
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Attempts to load a Playlist from a file and returns the Playlist.
	 * @param filename the String containing the file path
	 * @param maxAgeMillis the maximum age of the file in milliseconds; 0 or less means no limit
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);

				// if the load process was cancelled or failed, return; otherwise check the file details
				if (loader.isFailed())
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return playlist;

				// Age of the file when loading began. For example, startTime 100000 and
				// timestamp 40000 give 60000 ms; with the 86400000 ms default that is fresh. A
				// negative value means the file was modified after loading started.
				long age = startTime - loader.timestamp;

				// if the age is negative or greater than the maximum, return; otherwise load the Playlist from the file
				if (maxAgeMillis > 0 &&
						(age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistManagerStatus.STALE);
					return playlist;
				}
				else
				{
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistManagerStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
				{ setStatus(PlaylistManagerStatus.NOT_FOUND); }
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);		// catch all other IOExceptions
			}
		}

		return playlist;
	}
	static void setCachedPlaylist (Playlist playlist)
		{ Audio350577_PlaylistManager.cachedPlaylist = playlist; }

	/**
	 * Saves a cached Playlist to the specified filename.
	 * @param playlist the Playlist to save
	 * @param filename the String containing the file path
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistManagerStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
				{ e.printStackTrace();
				}
		}

		// Reached both for invalid arguments and when save() throws an IOException; a successful
		// save returns before this point.
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the current status of this IntentService and stores it in the SharedPreferences.
	 * @param status the status to set
	 */
	private void setStatus (PlaylistManagerStatus status)
	{
		// set the SharedPreferences variable
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350577.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences == null)
			return;

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
			return;

		editor.putString("STATUS", status.name());
		// commit() writes synchronously, so a getStatus call made right after sees the new value.
		editor.commit();
	}

	private void broadcastError (String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);		// send the error back to the Activity
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_PLAYLIST_LOAD.equals(action))		// load the Playlist from the specified file
		{
			setStatus(PlaylistManagerStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 24 * 60 * 60 * 1000 = 86400000 ms, used only when the intent has no MAX_AGE extra.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000L);		// default to 24 hours
	
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
	
			Playlist playlist = loadPlaylist(filename, maxAge);

			// Checked after loadPlaylist returns, so a playlist that finished loading is still
			// discarded if a cancel arrived in the meantime.
			if (cancelled ||
					(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The cache is set before the broadcast is sent, so a receiver calling
					// getCachedPlaylist gets the new playlist.
					cachedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else	// (playlist == null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(broadcast);		// send the changes back to the Activity
			}
		}

		else if (ACTION_PLAYLIST_EXPAND.equals(action))		// expand the cached Playlist with tracks from resource arrays
		{
			setStatus(PlaylistManagerStatus.EXPANDING);

			Playlist playlist = null;
			Playlist source = cachedPlaylist;
			String playlistId = null;
			int filesId, titlesId, descriptionsId, typesId;
			// Resource ids default to 0 when the extras are missing.
			filesId = titlesId = descriptionsId = typesId = 0;
			String filename = null;
			boolean save = false;

			if (source != null)
			{
				Resources resources = null;

				playlistId = source.id;
				filesId = intent.getIntExtra(EXTRA_RES_ID_FILES, filesId);
				titlesId = intent.getIntExtra(EXTRA_RES_ID_TITLES, titlesId);
				descriptionsId = intent.getIntExtra(EXTRA_RES_ID_DESCRIPTIONS, descriptionsId);
				typesId = intent.getIntExtra(EXTRA_RES_ID_TRACK_TYPES, typesId);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string disables saving. A null filename still lets save be true,
				// and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename))
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel received before building starts skips building entirely.
				if (cancelled)
				{
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if (source != null && (resources = getResources()) != null
						&& (expander = new Playlist.PlaylistBuilder(source.id, source.name)) != null)		// pass in the Playlist's ID and title
				{
					String[] fileNames = resources.getStringArray(filesId);
					String[] trackTitles = resources.getStringArray(titlesId);
					String[] trackDescriptions = resources.getStringArray(descriptionsId);
					String[] trackTypes = resources.getStringArray(typesId);

					expander.folder = source.folder;
					expander.shuffleMode = source.shuffleMode;
					expander.repeatMode = source.repeatMode;
					expander.trackIndex = source.trackIndex;

					// populate the tracks array and build the expanded Playlist
					playlist = expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
				}
			}

			// Cancellation takes priority over a built playlist. The result is dropped and the
			// cache is left unchanged.
			if (source != null && expander != null && expander.isCancelled())
			{
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (playlist != null)
			{
				setStatus(PlaylistManagerStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The cache is replaced with the expanded playlist before broadcasting, and
					// that same playlist is what gets saved below.
					cachedPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcaster.sendBroadcast(broadcast);		// send the changes back to the Activity
				}

				if (save)
				{
					savePlaylist(playlist, filename);
					// Returns here so no status is set after savePlaylist, which has already set
					// SAVED or ERROR_SAVING.
					return;		// the savePlaylist method broadcasts any errors
				}
			}
			else		// (playlist == null)
			{
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}

		else if (ACTION_PLAYLIST_SAVE.equals(action))		// save a Playlist to a file
		{
			setStatus(PlaylistManagerStatus.SAVING);
			// Saves whatever playlist the cache holds. With nothing cached, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = cachedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}

		else if (ACTION_PLAYLIST_CANCEL.equals(action))		// cancellation is handled in onStartCommand
			{ }
	}

	@Override
	public int onStartCommand (Intent intent, int flagsDontCare, int idDontCare)
	{
		// Runs on the main thread while onHandleIntent runs on the worker thread, so a CANCEL is
		// seen here at once instead of waiting behind the task being processed. The intent is
		// still passed to super afterwards and reaches onHandleIntent, which does nothing with it.
		if (intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction()))
		{
			// The flag and the loader/expander fields are volatile because they are written here
			// and read on the worker thread.
			cancelled = true;		// wait until the load process captures the signal, or propagate it directly to the loader or builder

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();

			stopSelf();				// stop this Service
		}

		return super.onStartCommand(intent, flagsDontCare, idDontCare);
	}
}
