/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the last loaded or expanded playlist in the static currentPlaylist so a later EXPAND or
 * SAVE can act on it. Each step records a PlaylistManagerStatus both in a volatile field and in
 * private SharedPreferences, which the static readStatus, isLoading, isExpanding and isBusy
 * helpers read through any ContextWrapper. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved or error) carrying the status, filename or playlist ID. CANCEL is caught in
 * onStartCommand on the main thread, which sets the cancelled flag and cancels the current loader
 * and builder.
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

public class Audio350548_PlaylistManager extends IntentService {
    
    /**
     * Shared across threads through the static accessors; it is set by a successful LOAD or EXPAND
     * or by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent changes it on
     * the worker thread; it mirrors the last value written by saveStatus and supplies the status
     * extra of broadcasts.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private static final String PREFS_FILE_RSC = "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREF_KEY_RSC = "STATUS";
    /**
     * Loader of the latest load or save, replaced by each new one and never cleared; volatile so
     * the main thread can mark it cancelled from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the latest EXPAND; a cancelled builder left here also makes a later LOAD report
     * CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never reset in this class, so for the rest of this service
     * instance every later LOAD or EXPAND it handles reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Request actions handled by onHandleIntent; these and the BROADCAST_ names share the prefix
     * returned by getPrefix.
     */
    private static final String ACTION_LOAD =
         "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
         "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
         "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
         "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED =
    		"com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		"com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
       "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
       "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
       "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used by both requests and broadcasts; unlike the action names they lack the
     * Audio350548 segment, so getPrefix does not match them.
     */
    private static final String PLAYLIST_FILENAME_EXTRA =
       "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_FILES_RES_ID_EXTRA =
       "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RES_ID_EXTRA =
       "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA =
       "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA =
       "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA =
       "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA =
       "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_STATUS_EXTRA =
       "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA =
       "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.PLAYLIST_ID";

    public Audio350548_PlaylistManager() {
        super("Audio350548_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled when the service ends, but while the status is SAVING
        // the loader is left alone so a running save is not cut off.
        if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }
    
    /**
     * Dispatches on the action; a null intent or an unknown action does nothing. Each branch
     * writes its starting status before any work, so readStatus reports it while the request runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String f = null;
            String id = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                saveStatus(PlaylistManagerStatus.LOADING);
                f = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // A missing extra means 86400000 ms (24 hours); createLoadIntent always passes 0,
                // which turns off the age check in loadPlaylist.
                long maxAge = 
                        intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 86400000L);
                // A null or empty filename fails at once; id is still null here, so the error
                // broadcast carries no playlist ID.
                if (f == null || "".equals(f)) {
                    saveStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(f, id);
                    return;
                }
                Playlist p = loadPlaylist(f, maxAge);
                // Cancellation wins over any result: even a playlist that was read is neither
                // stored nor announced when the flag, the loader or a builder left from an earlier
                // EXPAND is cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    saveStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(f, id);
                } else if (p != null) {
                    currentPlaylist = p;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, f);
                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, p.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // p is null without cancellation, so the status set by loadPlaylist (STALE,
                    // NOT_FOUND or ERROR_LOADING) tells receivers why.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, f);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistManagerStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; with none there is nothing to expand.
                Playlist p = currentPlaylist;
                if (p == null) {
                    saveStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                id = p.id;
                // All four array resource IDs default to 0 and are passed straight to
                // getStringArray, which throws Resources.NotFoundException for an ID that does not
                // exist, so callers must set all four.
                int filesResId =
                    intent.getIntExtra(PLAYLIST_FILES_RES_ID_EXTRA, 0);
                int titlesResId =
                    intent.getIntExtra(PLAYLIST_TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId =
                    intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypesResId =
                    intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, 0);
                f = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // Saving afterwards needs the flag and a filename other than the empty string; a
                // null filename passes this test and then makes savePlaylist report ERROR_SAVING.
                boolean mustSaveAfterExpanding = !"".equals(f) && intent.getBooleanExtra(
                            PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, false);
                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before this request is handled skips the resource reads
                // entirely.
                if (cancelled) {
                    saveStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        // The builder takes the current playlist's ID and name, so the expanded
                        // playlist keeps the same identity when it replaces currentPlaylist.
                        expander =
                            new Playlist.PlaylistBuilder(p.id, 
                                                         p.name);
                        if (expander != null) {
                            String files[] = r.getStringArray(filesResId);
                            String titles[] = r.getStringArray(titlesResId);
                            String descriptions[] = r.getStringArray(descriptionsResId);
                            String trackTypes[] = r.getStringArray(trackTypesResId);
                            // Copies folder, shuffle mode, repeat mode and track index so the
                            // expanded playlist keeps these settings after tracks are added from
                            // the resource arrays.
                            expander.folder = p.folder;
                            expander.shuffleMode = p.shuffleMode;
                            expander.repeatMode = p.repeatMode;
                            expander.trackIndex = p.trackIndex;
                            expandedPlaylist = expander.addTracks(files, titles,
                                                                descriptions, 
                                                                trackTypes)
                                                        .build();
                        }
                    }
                }
                // A CANCEL received while addTracks or build ran marks the builder cancelled; the
                // result is then dropped and currentPlaylist stays unchanged.
                if (expander != null && expander.isCancelled()) {
                    saveStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                // EXPANDED is written before currentPlaylist changes and the broadcast is sent, so
                // a receiver of the broadcast already reads the new status.
                if (expandedPlaylist != null) {
                    saveStatus(PlaylistManagerStatus.EXPANDED);
                    // The listener gets the expanded playlist, as currentPlaylist below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        currentPlaylist = expandedPlaylist;
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save overwrites EXPANDED with SAVED or ERROR_SAVING and sends its own
                    // broadcast.
                    if (mustSaveAfterExpanding)
                        savePlaylist(expandedPlaylist, f);
                } else {
                    // Reached when getResources returned null or build produced no playlist.
                    saveStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this request is handled, so a LOAD or
                // EXPAND queued before it decides what gets written.
                saveStatus(PlaylistManagerStatus.SAVING);
                Playlist p = currentPlaylist;
                savePlaylist(p, intent.getStringExtra(PLAYLIST_FILENAME_EXTRA));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the worker queue reaches it, so
        // CANCEL can affect the request in progress; super still queues the CANCEL intent, and
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Shared prefix, with its trailing dot, of the ACTION_ and BROADCAST_ strings, but not of the
     * extra keys.
     */
    public static String getPrefix() {
        return "com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.";
    }
    
    /**
     * No locking guards this static field; the last write from any thread wins, including the
     * worker thread's after LOAD or EXPAND.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * Builds an explicit LOAD request; maxAge 0 makes loadPlaylist accept the saved file however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio350548_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        intent.putExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when no status was ever saved. valueOf throws if the stored string is not a
     * current PlaylistManagerStatus name.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_FILE_RSC, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREF_KEY_RSC))
             status = PlaylistManagerStatus.valueOf(
                 prefs.getString(PLAYLIST_STATUS_PREF_KEY_RSC,
                                 PlaylistManagerStatus.UNKNOWN.name()));
        return status;
    }
    
    /**
     * True only while an EXPAND is running, as last committed by saveStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }
    
    /**
     * LOADING and EXPANDING both count, so this is true during an EXPAND as well as a LOAD.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistManagerStatus status = readStatus(context); 
        return status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING;
    }
    
    /**
     * Busy means SAVING or EXPANDING; a plain LOAD does not count.
     */
    static boolean isBusy(ContextWrapper context) {
        final PlaylistManagerStatus status = readStatus(context);
        return (status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING);
    }
    
    /**
     * Updates the field and the stored preference together; commit writes synchronously, so a
     * readStatus from another component sees the new value once this returns.
     */
    private void saveStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_RSC, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_STATUS_PREF_KEY_RSC, status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Returns null on cancel, read error, missing file or stale data. The saved status tells these
     * cases apart, a failed read as ERROR_LOADING.
     */
    private Playlist loadPlaylist(String f, long maxAge) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so the time spent reading is not counted in the age.
                long now = System.currentTimeMillis();
                loader.load(this, f);
                if (loader.isFailed())
                    saveStatus(PlaylistManagerStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                    return null;
                // Example: with maxAge 86400000 and a file stamped 90000000 ms ago, age exceeds
                // maxAge and the result is STALE; a timestamp in the future gives a negative age
                // and is STALE too; maxAge 0 or less skips the test.
                long age = now - loader.timestamp;
                if (maxAge <= 0L ||
                      !(age < 0L || age > maxAge)) {
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation and decides whether to store it.
                    p = loader.createPlaylist(this);
                    saveStatus(PlaylistManagerStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                } else
                    saveStatus(PlaylistManagerStatus.STALE);
            } catch (FileNotFoundException e) {
                // A missing file is recorded as NOT_FOUND, apart from other read errors.
                saveStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    private void savePlaylist(Playlist p, String f) {
        // A null playlist or a null or empty filename fails before any loader is made, so no save
        // is attempted.
        if (p == null || f == null || "".equals(f)) {
            saveStatus(PlaylistManagerStatus.ERROR_SAVING);
             broadcastError(f, null);
            return;
        }
        saveStatus(PlaylistManagerStatus.SAVING);
        // The new loader replaces the field; with status SAVING onDestroy leaves it alone, though
        // a CANCEL in onStartCommand still marks it cancelled.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null)
            return;
        try {
            loader.save(this, f);
        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistManagerStatus.ERROR_SAVING);
             broadcastError(f, null);
            return;
        }
        // SAVED is written only after save returns without IOException; the broadcast carries the
        // filename but no playlist ID.
        saveStatus(PlaylistManagerStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, f);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Reports failure or cancellation. The status extra is read from the field, so callers write
     * the matching status first; a null filename or ID is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        if (filename != null)
            intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
