/*
 * Keeps one active cache map, meaning the entries for the selected cache file, and serves it
 * through the AudioCacheApi methods, onStartCommand actions and a binder. Loading, saving,
 * downloading and recording finished downloads are each handed to another service by intent. Their
 * results come back as local broadcasts to four inner receivers, which update the map and the
 * bookkeeping fields and then announce outcomes as this service's own broadcasts. The fields
 * currentFileName, currentSaveName, currentLoadName, pendingLoadName, queuedUris, activeDownloads
 * and the change and save times are shared by all of these paths. onCreate must run first, because
 * it creates the broadcast manager that every broadcast and receiver uses.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps are shared with the saver and loader through the static registry below, keyed by cache file
 * name, because their intents carry only that name.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    
    /**
     * Actions accepted by onStartCommand; any other action falls through and does nothing.
     */
    public static final String ACTION_START	 		 					= "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE		 				= "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE		 				= "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM		 					= "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD		 					= "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE		 					= "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.DELETE";

    /**
     * Actions this service sends through the local broadcast manager, each with CATEGORY_DEFAULT
     * added.
     */
    public static final String ACTION_STATUS_CHANGED					= "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_SAVED	 	 	 					= "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED	 	 					= "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.broadcast.LOADED";
    public static final String ACTION_DOWNLOADING	 					= "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED						= "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_ALREADY_IN_CACHE					= "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DELETED			               	= "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.broadcast.DELETED";
    public static final String ACTION_CANCELLED         				= "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR				 				= "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.broadcast.ERROR";

    /**
     * Extras carried on incoming requests, outgoing broadcasts and the intents sent to the helper
     * services.
     */
    public static final String EXTRA_FROM_URI 							= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.FROM_URI";
    public static final String EXTRA_ACCEPT_HEADER						= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES			= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES 					= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES 						= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.TOTAL_BYTES";
    public static final String EXTRA_TO_PATH 							= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.TO_PATH";
    public static final String EXTRA_STATUS 	    					= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.STATUS";
    public static final String EXTRA_FILE 		     					= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE 						= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.ERROR_MESSAGE";
    public static final String EXTRA_MERGE_AND_DELETE 					= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.MERGE_AND_DELETE";
    public static final String EXTRA_FILENAME	 	 					= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.FILENAME";
    public static final String EXTRA_TIMESTAMP	 	 					= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.TIMESTAMP";
    public static final String EXTRA_ONLY_IF_CHANGED 					= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE  						= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY  	   	 					= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT					= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.AUTOPLAY_INTENT";
    /**
     * EXTRA_KEY and EXTRA_PATH carry the URI and file path to and from the updater;
     * EXTRA_AUDIO_CACHE_FILENAME names the cache file that asked for a download, so downloader
     * broadcasts can be matched to it.
     */
    static final String EXTRA_KEY 								= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.KEY";
    static final String EXTRA_PATH 								= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.PATH";
    static final String EXTRA_AUDIO_CACHE_FILENAME				= "com.Valrotro.DJ.Aisyah.Super.Bass.extra.AUDIO_CACHE_FILENAME";
    /**
     * One id serves both startForeground and the progress updates, so each progress notify
     * replaces the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID				 			= R.id.audio_download_notification;
    
    /**
     * URIs whose download this service is tracking; the field is null instead of empty, since
     * every remover drops the set once its last entry goes, and isQueued treats null as empty.
     */
    private Set<String> queuedUris;
    /**
     * Number of downloads in flight; it is clamped at zero on each decrement, and reaching zero
     * triggers a save of changes and leaves the foreground state.
     */
    private int activeDownloads;
    /**
     * Empty until a file is selected; selectCacheFile handles that case by merging the present map
     * into the first chosen file.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty; startSaver skips a second save of the same name until
     * the saver reports back.
     */
    private String currentSaveName;
    /**
     * Name of the load in flight, or empty; loader outcomes for other names are ignored.
     */
    private String currentLoadName;
    /**
     * When non-empty, the saver receiver starts this load once the current save finishes, is
     * cancelled or fails.
     */
    private String pendingLoadName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Extra listener told of each status change after the broadcast, when it is non-null.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Stamped on every status change and after a load or merge; compared with lastSavedTime to
     * decide whether a save is needed.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Taken when a save starts and copied into lastSavedTime only when that save succeeds.
     */
    private long saveStartTime;
    /**
     * Receivers stay null until onCreate registers them and are nulled again in onDestroy, so a
     * second onCreate on the same instance does not register them twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate; every broadcast method and receiver registration goes through it, so none
     * of them may run earlier.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Map of cache maps, with filename as key.
     */
    private static Map <String, AudioCacheMap> cacheMaps;

    /**
     * Created lazily as a ConcurrentHashMap; because it is static, entries live as long as the
     * process, not the service. A null map removes the entry for that name, and a null or empty
     * name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null)
            return;
        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Get a cache map for a given file name
     *
     * @param filename the cache filename, as provided to startLoader()
     *
     * @return the associated cache map, or null if not in the list
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null before the first registration, as well as for unknown or empty names.
        if (filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /// Saves the current cache map if it changed since the last save.
    private void saveIfChanged() {
        // Uses the current file name; when none is selected, startSaver returns without doing
        // anything.
        if (!hasChangedSinceSave())
            return;
        startSaver(currentFileName, cacheMap);
    }

    /**
     * Stores a "notfound_" flag for the name in this service's private preferences, which
     * mergeCacheFile checks so it does not request the same missing file again; apply writes in
     * the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null)
            return;
        ed.putBoolean("notfound_" + filename, true);
        ed.apply();
    }
    
    /**
     * The saver intent carries only the file name, so the map is registered under that name first.
     * A second request for the name already being saved is dropped until the saver broadcasts an
     * outcome.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0
                || map == null || fileName.equals(currentSaveName))
            return;
        Intent save = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(fileName, map);

        save.putExtra(EXTRA_FILENAME, fileName);
        currentSaveName = fileName;
        // Taking the time before the save starts means a change made during the save stays newer
        // than lastSavedTime after success, so the next saveIfChanged writes again.
        saveStartTime = System.currentTimeMillis();

        // On API 26 and later this uses startForegroundService, and the started service must then
        // call startForeground promptly; on older releases ContextCompat falls back to
        // startService.
        android.support.v4.content.ContextCompat.startForegroundService(this, save);
    }

    /**
     * All three outcomes apply only to the save named in currentSaveName. Each clears that name
     * and then starts any load that was waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A broadcast for another file, for example one from a save started before
                // onDestroy, has no effect here.
                if (filename == null || !filename.equals(currentSaveName))
                    return;
                // Changes made while the save ran may be missing from the file, so they still
                // count as unsaved.
                lastSavedTime = saveStartTime;
                broadcastSaved(filename);
                // Clearing the name lets the next startSaver for the same file go ahead.
                currentSaveName = "";
                // Once the list has been saved, load pending list, if any.
                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    startLoader(pendingLoadName);
                    pendingLoadName = "";
                }
                return;
            }
            // A cancelled save leaves lastSavedTime as it was, so the map still counts as changed
            // and the next saveIfChanged tries again.
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(currentSaveName))
                    return;
                broadcastCancelled(filename);
                currentSaveName = "";
                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    startLoader(pendingLoadName);
                    pendingLoadName = "";
                }
                return;
            }
            // A failed save also leaves lastSavedTime unchanged; broadcastError sends no message
            // and an empty file.
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(currentSaveName))
                    return;
                broadcastError();
                currentSaveName = "";
                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    startLoader(pendingLoadName);
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Always writes the active map, whichever name is passed, so callers must pass the name the
     * map belongs to.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Turns each deletion result reported by a map into a DELETED or ERROR broadcast; it is
     * attached to every map that becomes active.
     */
    private AudioCacheMap.DeletionListener cacheListener =
            new AudioCacheMap.DeletionListener() {
                @Override
                public final void onDeletion(String uri, String path,
                                             boolean success) {
                    if (success)
                        broadcastDeleted(uri, path);
                    else
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                }
            };

    /**
     * Field initializers run in source order, so cacheListener is already set here, while
     * statusListener, declared further down, is still null; onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    /**
     * The map counts as unsaved when the last status change is newer than the start of the last
     * successful save. Both times start at zero, so nothing is saved until a change has been made.
     */
    private boolean hasChangedSinceSave() {
        // Example: a change at 5000 during a save started at 4000 gives lastSavedTime 4000 on
        // success, so 5000 > 4000 and the map is still unsaved.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Set the active cache file, starting a load if no cache map is
     * registered for it yet.
     *
     * @param requestedName file name of the desired cache file
     * @param merge whether to merge the current cache map into a registered one
     */
    private void setCurrentFile(String requestedName, boolean merge) {
        // A name with no registered map gets a placeholder at once (the present map when merging,
        // else a new empty one), so reads and writes go somewhere while the file loads; the LOADED
        // broadcast then merges this placeholder into the loaded map.
        AudioCacheMap found = getCacheMap(requestedName);
        if (found == null) {
            if (!merge || cacheMap == null)
                cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(requestedName, cacheMap);
            startLoader(requestedName);
        } else {
            // The registered map takes over this service's listeners, so its status changes and
            // deletions reach the broadcasts.
            found.deletionListener = cacheListener;
            found.statusListener = statusListener;
            // The identity check stops a map being merged into itself. That happens when the
            // loader left the placeholder registered, so found and cacheMap are one object.
            if (merge && cacheMap != null && found != cacheMap)
                found.merge(cacheMap);
            cacheMap = found;
        }
        // Set only after the loader has started, but before the LOADED broadcast can arrive, which
        // the loader receiver needs when it compares names.
        currentFileName = requestedName;
    }

    /**
     * Request that the given cache file be merged into the current one and
     * then deleted, unless it was already found missing.
     */
    public final void mergeCacheFile(String filename) {
        // The loader is started with MERGE_AND_DELETE, and its result is handled in the merge
        // branch of AudioCacheLoaderReceiver, not through currentLoadName.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
            // Names flagged as not found are skipped, and so is the current file, since merging it
            // into itself would then delete it.
            if (!notFound && !filename.equals(currentFileName)) {
                Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra(EXTRA_FILENAME, filename);
                load.putExtra(EXTRA_MERGE_AND_DELETE, true);
                // A plain startService, unlike the saver, which is started as a foreground
                // service.
                startService(load);
            }
        }
    }

    /**
     * Switch to another cache file, saving the current one first.
     */
    public final void selectCacheFile(String filename) {
        // Three cases, for example with current file A: selecting A does nothing. With no current
        // name, the present map is merged into B's. Otherwise A is saved under its own name and B
        // replaces it without merging.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // Also reached when cacheMap is null, which then gets a new placeholder inside
            // setCurrentFile.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Handles loader outcomes in two modes: a merge-and-delete load of another file, or an
     * ordinary load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0)
                    return;
                // In merge mode the loaded map absorbs the active map and becomes the active map
                // under the current name. The other file is then deleted, flagged as not found and
                // dropped from the registry.
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    AudioCacheMap map = null;
                    // A merge broadcast for the current file is not acted on, since deleting it
                    // would remove the file being kept.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
                        map = getCacheMap(filename);
                    if (map != null) {
                        if (map != null) {
                            map.deletionListener = cacheListener;
                            map.statusListener = statusListener;
                            if (map != cacheMap && cacheMap != null)
                                map.merge(cacheMap);
                            cacheMap = map;
                            // Registering under the current name lets the next save find the
                            // merged map.
                            registerCacheMap(currentFileName, cacheMap);
                        }
                        File prev = getFileStreamPath(filename);
                        String prevPath = prev.getAbsolutePath();
                        if (prev.exists()) {
                            // The callback is empty, so a failed delete is not reported; the
                            // not-found flag below is set either way.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {}
                            }).execute(prevPath);
                        }
                        // With the flag set, later mergeCacheFile calls for this name stop before
                        // starting a load.
                        markNotFound(AudioCacheService.this, filename);
                        // Removing the entry means a later selection of that name starts a fresh
                        // load instead of reusing the map it was merged into.
                        if (filename != null && filename.length() > 0 && cacheMaps != null)
                            cacheMaps.remove(filename);
                        // Marking a change makes the next saveIfChanged write the merged contents.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A load that finishes after the user has switched to another file is ignored.
                    if (filename.equals(currentFileName)) {
                        // Picks up the map the loader registered and merges the placeholder into
                        // it, so entries added while loading are kept.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadName))
                            pendingLoadName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        currentLoadName = "";
                    }
                }
                return;
            }
            // Merge loads never set currentLoadName, so their cancellations do not match and are
            // ignored.
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(currentLoadName))
                    return;
                broadcastCancelled(filename);
                currentLoadName = "";
                return;
            }
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge the missing file is only flagged, with no error broadcast;
                // markNotFound ignores a null name.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || !filename.equals(currentLoadName))
                        return;
                    broadcastError();
                    currentLoadName = "";
                }
                return;
            }
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A failed merge load is dropped without flagging, so a later mergeCacheFile will
                // try the same file again.
                if (merge)
                    return;
                if (filename == null || !filename.equals(currentLoadName))
                    return;
                broadcastError();
                currentLoadName = "";
            }
        }
    }

    /**
     * Start an asynchronous cache load. When the load has completed, the result
     * will be set via a broadcast intent.
     * @param requestedName the path of the filename to load.
     */
    final void startLoader(String requestedName) {
        // A repeated request for the load in flight is dropped; the name is cleared on each
        // outcome, so the same file can be loaded again afterwards.
        if (requestedName == null || requestedName.length() <= 0)
            return;
        if (requestedName.equals(currentLoadName))
            return;
        Intent load = new Intent(this, AudioCacheLoader.class);

        load.putExtra(EXTRA_FILENAME, requestedName);
        currentLoadName = requestedName;
        // The pending name is cleared after the start, since this call now handles that request
        // itself.
        startService(load);
        /*
         If there's a load pending while the save is in progress, cancel the
         pending request, since we've now actually started to handle it.
         */
        if (requestedName.equals(pendingLoadName))
            pendingLoadName = "";
    }

    /**
     * Receives results from the updater, which records downloads made for a cache file other than
     * the current one. It updates the same queue and counter as the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri == null || uri.length() <= 0)
                    return;
                String path = intent.getStringExtra(EXTRA_PATH);
                boolean playNow = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // The play request goes out only if it was asked for; a PendingIntent that has
                // already been cancelled is skipped quietly.
                if (playNow) {
                    PendingIntent playIntent = intent.getParcelableExtra(
                            EXTRA_AUTOPLAY_INTENT);
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            ;
                        }
                    }
                }
                // Only a URI this service is tracking lowers the counter; any other still gets a
                // DOWNLOADED broadcast.
                if (isQueued(uri)) {
                    queuedUris.remove(uri);
                    if (queuedUris.isEmpty())
                        queuedUris = null;
                    broadcastDownloaded(uri, path);
                    activeDownloads--;
                    // When the last tracked download ends, changes are saved and
                    // stopForeground(true) removes the download notification.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uri, path);
                }
                return;
            }
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri == null || uri.length() <= 0)
                    return;
                // Cancellations and errors for URIs this service is not tracking have no effect,
                // and neither outcome sends a broadcast of its own.
                if (!isQueued(uri))
                    return;
                queuedUris.remove(uri);
                if (queuedUris.isEmpty())
                    queuedUris = null;
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri == null || uri.length() <= 0)
                    return;
                if (!isQueued(uri))
                    return;
                queuedUris.remove(uri);
                if (queuedUris.isEmpty())
                    queuedUris = null;
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Reports a failure with an empty EXTRA_FILE and no message, for save and load outcomes that
     * have no URI.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(error);
    }

    /**
     * The message goes in EXTRA_ERROR_MESSAGE and the URI or file in EXTRA_FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        error.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Every broadcast adds CATEGORY_DEFAULT. An IntentFilter matches only if it lists each
     * category of the intent, so receivers of these broadcasts must add that category, as this
     * service's own filters do.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloaded = new Intent();
        downloaded.setAction(ACTION_DOWNLOADED);
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(EXTRA_FROM_URI, fromUri);
        downloaded.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloaded);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deleted = new Intent();
        deleted.setAction(ACTION_DELETED);
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra(EXTRA_FROM_URI, fromUri);
        deleted.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(deleted);
    }

    final void broadcastSaved(String fileName) {
        Intent saved = new Intent();
        saved.setAction(ACTION_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(saved);
    }

    final void broadcastLoaded(String fileName) {
        Intent loaded = new Intent();
        loaded.setAction(ACTION_LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(loaded);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelled = new Intent();
        cancelled.setAction(ACTION_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(cancelled);
    }

    /**
     * Sent when the downloader reports that a transfer has begun, with the destination path it
     * reported.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent downloading = new Intent();
        downloading.setAction(ACTION_DOWNLOADING);
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra(EXTRA_FROM_URI, fromUri);
        downloading.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloading);
    }

    /**
     * Sent instead of a download when the URI is cached and its file still exists.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent alreadyInCache = new Intent();
        alreadyInCache.setAction(ACTION_ALREADY_IN_CACHE);
        alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCache.putExtra(EXTRA_FROM_URI, fromUri);
        alreadyInCache.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(alreadyInCache);
    }

    /**
     * Built once and reused, so text and progress set for one notification stay on the builder
     * until set again. The channel id must match the one created in onCreate; below API 26
     * NotificationCompat ignores it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder
                    = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache");
            notificationBuilder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Return true if the indicated file path is being or will be downloaded.
     * @param uri file path to check.
     * @return true if the file is queued for download, is being downloaded, or
     * has been downloaded, but not yet saved to the cache file.
     */
    final boolean isQueued(String uri){
        // Also true between a DOWNLOADING broadcast and the matching outcome for downloads this
        // service did not start itself.
        return queuedUris != null && uri != null && queuedUris.contains(uri);
    }

    /**
     * Add a pending download to the queued Uris set.
     *
     * @param uri the URI that has been requested for download.
     */
    private void addQueued(String uri) {
        // A set, so queueing the same URI twice keeps one entry.
        if (queuedUris == null)
            queuedUris = new android.support.v4.util.ArraySet<>();
        queuedUris.add(uri);
    }

    @Override
    public IBinder onBind(Intent intent){
        // Each bind returns a new ServiceBinder built around this instance.
        return (new ServiceBinder<>(this));
    }  

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created first, because the receiver registrations below use it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager
                = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Points CachePolicy at the "audio" folder inside the app's cache directory before any
        // download can start.
        CachePolicy.setDirectory(new File(getCacheDir(), "audio"));

        // Notification channels exist only from API 26. Low importance with lights, vibration and
        // badge off keeps the download notification quiet, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map, or the shared defaultMap, is replaced, so this service writes into its own
        // map.
        if (cacheMap == null || cacheMap == AudioCacheMap.defaultMap) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        // Attached here because statusListener was still null when the field initializer built the
        // map.
        cacheMap.statusListener = statusListener;

        // Listens for all five downloader outcomes; the filter needs CATEGORY_DEFAULT because the
        // downloader's broadcasts carry it.
        if (downloaderReceiver == null) {
            IntentFilter in = new IntentFilter("com.Valrotro.DJ.Aisyah.Super.Bass.FileDownloader.broadcast.DOWNLOADED");
            in.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.FileDownloader.broadcast.DOWNLOADING");
            in.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.FileDownloader.broadcast.PROGRESS");
            in.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.FileDownloader.broadcast.CANCELLED");
            in.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.FileDownloader.broadcast.ERROR");
            in.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, in);
        }

        if (saverReceiver == null) {
            IntentFilter save = new IntentFilter(
                    "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheSaver.broadcast.SAVED");
            save.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheSaver.broadcast.CANCELLED");
            save.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheSaver.broadcast.ERROR");
            save.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, save);
                // Starting from an empty name means no save is in flight, so the first startSaver
                // goes ahead.
                currentSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter in = new IntentFilter(
                    "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheLoader.broadcast.LOADED");
            in.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            in.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheLoader.broadcast.CANCELLED");
            in.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheLoader.broadcast.ERROR");
            in.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, in);
                // Likewise, an empty name means no load is in flight.
                currentLoadName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter up = new IntentFilter(
                    "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheUpdater.broadcast.SAVED");
            up.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheUpdater.broadcast.CANCELLED");
            up.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheUpdater.broadcast.ERROR");
            up.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, up);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Each known action returns START_NOT_STICKY, so the system does not recreate the service
        // with a null intent after it is killed.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Starting the service is all this action does.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename
                    = intent.getStringExtra(EXTRA_FILENAME);
            // With no name given, the current file is saved; if none is selected either,
            // startSaver returns early.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged
                    = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save happens only when a status change is newer than
            // the last successful save start.
            if (!onlyIfChanged || hasChangedSinceSave())
                saveCache(filename);
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename
                    = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // A file other than the current one is selected, which loads it.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
                selectCacheFile(filename);
            else
                startLoader(filename);
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_SET_ITEM)) {
            // SET_ITEM is accepted, but this service does nothing with it.
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Start the download.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // OVERWRITE only decides whether startDownload skips its already-cached check.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean playNow = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    EXTRA_AUTOPLAY_INTENT);
            startDownload(uri, overwrite, playNow, autoplayIntent);
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(uri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Stamping lastChangeTime here is what makes hasChangedSinceSave true. The state goes out as
     * its enum name string.
     */
    final void broadcastStatusChanged(String fileName, CacheItem.CacheState state) {
        lastChangeTime = System.currentTimeMillis();
        Intent statusChanged = new Intent();
        statusChanged.setAction(ACTION_STATUS_CHANGED);
        statusChanged.addCategory(Intent.CATEGORY_DEFAULT);
        statusChanged.putExtra(EXTRA_STATUS, state.name());
        statusChanged.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(statusChanged);
        AudioCacheApi.StatusListener l = listener;
        if (l != null)
            l.onStatusChanged(fileName, state);
    }

    /**
     * Attached to each map that becomes active, so every status change in that map ends up in
     * broadcastStatusChanged.
     */
    private AudioCacheApi.StatusListener statusListener
            = new AudioCacheApi.StatusListener() {

        @Override
        public final void onStatusChanged(String uriPath, CacheItem.CacheState state) {
            broadcastStatusChanged(uriPath, state);
        }
    };

    /**
     * When cacheMap is null, as it is after onDestroy, these API methods return false, "", an
     * empty CacheItem or nothing.
     */
    @Override
    public final boolean isInCache(String uriPath) {
        return cacheMap != null && cacheMap.isCached(uriPath);
    }

    @Override
    public final String getFilePath(String fileName) {
        if (cacheMap != null)
            return cacheMap.toFilePath(fileName);
        return "";
    }

    @Override
    public final boolean contains(String uriPath) {
        if (cacheMap != null)
            return cacheMap.contains(uriPath);
        else
            return false;
    }

    @Override
    public final CacheItem getItem(String uriPath) {
        if (cacheMap != null)
            return cacheMap.getCacheItem(uriPath);
        else
            return CacheItem.empty();
    }

    @Override
    public final void setItemLocked(String uriPath, boolean isLocked) {
        if (cacheMap != null)
            cacheMap.setLocked(uriPath, isLocked);
    }

    @Override
    public final void setItemState(String uriPath,
                                    CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(uriPath, state);
    }

    @Override
    public final void setProgress(String uriPath, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uriPath, progress);
    }

    @Override
    public final void cancelDownload(String uriPath){
        // Only QUEUED or DOWNLOADING items can be cancelled. The downloader is asked to stop, and
        // the state change comes back through its CANCELLED broadcast.
        if (cacheMap == null || uriPath == null || uriPath.length() <= 0)
            return;
        CacheItem.CacheState state = cacheMap.getState(uriPath);
        if (state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING)
            return;
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null,
                getApplicationContext(), FileDownloader.class);
        cancel.putExtra(EXTRA_FROM_URI, uriPath);
        cancel.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        // Sending the current file name lets the receiver treat the resulting broadcast as one for
        // the current file.
        cancel.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        startService(cancel);
    }

    /**
     * Plain download, with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String uriPath) {
        return startDownload(uriPath, false, false, null);
    }

    /**
     * False means nothing was attempted: no map, empty URI, cache unavailable or URI not cached.
     * True means the request was handled; when a file is deleted, the result arrives later as a
     * DELETED or ERROR broadcast.
     */
    public final boolean deleteCached(String uriPath) {
        if (cacheMap == null || uriPath == null || uriPath.length() <= 0)
            return false;
        if (!CachePolicy.isCacheAvailable())
            return false;
        if (!cacheMap.isCached(uriPath))
            return false;
        String path = cacheMap.getFilePath(uriPath);
        // Returns true for an entry with no file path, without touching the entry.
        if (path == null || path.length() <= 0)
            return true;
        File check = new File(path);
        // When the file is already gone, the entry is unlocked and set READY at once, with no
        // DELETED broadcast.
        if (!check.exists()) {
            cacheMap.setLocked(uriPath, false);
            cacheMap.setState(uriPath, CacheItem.CacheState.READY);
            return true;
        }
        // The delete runs as a task; its callback later unlocks the entry and sets it READY only
        // if the delete succeeded.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onDeleted(boolean success) {
                if (success) {
                    cacheMap.setLocked(uriPath, false);
                    cacheMap.setState(uriPath, CacheItem.CacheState.READY);
                    broadcastDeleted(uriPath, path);
                } else {
                    broadcastErrorMessage(uriPath,
                            getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);
        return true;
    }

    /**
     * Checks run in order. A URI already queued returns true with no new request. A missing map or
     * empty URI returns false. A cached URI whose file exists becomes READY with an
     * ALREADY_IN_CACHE broadcast unless overwriteCache is set. Otherwise a download starts if the
     * cache is available.
     */
    public final boolean startDownload(String uriPath, boolean overwriteCache, boolean playNow, PendingIntent playIntent) {
        if (isQueued(uriPath))
            return true;
        if (cacheMap == null)
            return false;
        if (uriPath == null || uriPath.length() <= 0)
            return false;
        if (!overwriteCache && cacheMap.isCached(uriPath)) {
            String path = cacheMap.getFilePath(uriPath);
            File check = new File(path);
            // A cached entry whose file has vanished falls through and is downloaded again.
            if (check.exists()) {
                cacheMap.setState(uriPath, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(uriPath, path);
                return true;
            }
        }
        if (CachePolicy.isCacheAvailable()) {
            // The counter and the foreground notification are raised only for a download that is
            // started; a downloader or updater broadcast for the queued URI brings them back down.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Each download started here raises the counter once; a downloader or updater outcome
            // for the queued URI lowers it again.
            activeDownloads ++;
            // Entering the foreground here also meets the requirement for a service started
            // through startForegroundService.
            startForeground(NOTIFICATION_ID, notification);
            // Download uriPath into cache.
            cacheMap.setState(uriPath, CacheItem.CacheState.QUEUED);
            // The result of mkdirs is not checked; it only makes sure the directory exists before
            // the downloader writes there.
            File dest = new File(cacheMap.getDirectory());
            dest.mkdirs();
            String path = cacheMap.makeTempPath(uriPath);
            // The temporary path is stored in the map first, so EXTRA_TO_PATH below reads it back
            // through getFilePath.
            cacheMap.setPath(uriPath, path);
            Intent download = new Intent(this, FileDownloader.class);

            download.putExtra(EXTRA_FROM_URI, uriPath);
            download.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uriPath));
            download.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            download.putExtra(EXTRA_AUTOPLAY, playNow);
            download.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            download.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (playIntent != null)
                download.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
            // The downloader always receives false here; overwriteCache only affected the cached
            // check above.
            download.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> badTypes = new ArrayList<String>(1);
            badTypes.add("text/html");
            download.putStringArrayListExtra(
                    EXTRA_UNACCEPTABLE_MIME_TYPES, badTypes);

            startService(download);
            // The URI is queued right after the request goes out, so a second startDownload for it
            // returns true without starting again.
            addQueued(uriPath);
            return true;
        }
        return false;
    }

    /**
     * A broadcast is for the current file when its requester name matches currentFileName.
     * Broadcasts for another file update the active map only if it holds the URI, and DOWNLOADED
     * is also sent on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String requester = intent.getStringExtra(
                    EXTRA_AUDIO_CACHE_FILENAME);
            boolean forCurrent = false;
            if (requester != null && requester.equals(currentFileName)) {
                forCurrent = true;
            }
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0)
                    return;
                // Example: a download requested by file B for a URI the active map of A lacks is
                // ignored here.
                if (!forCurrent && !cacheMap.contains(uri))
                    return;
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                // Queueing here tracks downloads this service did not start, so activeDownloads
                // can be lowered without being raised; the clamp to zero keeps it from going
                // negative.
                addQueued(uri);
                AudioCacheService.this.broadcastDownloading(uri, path);
            }
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0)
                    return;
                if (forCurrent || cacheMap.contains(uri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // A finished download is locked before it is marked DOWNLOADED.
                    cacheMap.setLocked(uri, true);
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                    boolean playNow = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (playNow) {
                        PendingIntent playIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                ;
                            }
                        }
                    }
                    // Worked out before the removal below, because isQueued returns false once the
                    // URI is gone.
                    boolean changedQueueHere = forCurrent || isQueued(uri);
                    if (queuedUris != null) {
                        queuedUris.remove(uri);
                        if (queuedUris.isEmpty())
                            queuedUris = null;
                    }
                    broadcastDownloaded(uri, path);
                    if (changedQueueHere) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Let the updater record the download in the requesting cache file.
                if (!forCurrent) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The updater needs the requesting file name, the URI and the path; if any is
                    // missing, nothing is forwarded.
                    if (requester == null || requester.isEmpty())
                        return;
                    if (uri == null || uri.isEmpty())
                        return;
                    if (toPath == null || toPath.isEmpty())
                        return;
                    Intent update = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    // All downloader extras, such as autoplay, are copied first; the three puts
                    // after it then set the file name, key and path the updater reads.
                    if (intent != null)
                        update.putExtras(intent.getExtras());

                    update.putExtra(EXTRA_AUDIO_CACHE_FILENAME, requester);
                    update.putExtra(EXTRA_KEY, uri);
                    update.putExtra(EXTRA_PATH, toPath);
                    android.support.v4.content.ContextCompat
                            .startForegroundService(
                                    AudioCacheService.this, update);
                }
                return;
            }
            // Progress only updates the notification; it does not change the map or send a
            // broadcast.
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0)
                    return;
                if (!forCurrent && !cacheMap.contains(uri))
                    return;
                long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long max = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                String filename = "";
                if (toPath != null) {
                    // The text is the last part of the path, for example "/x/cache/song.tmp" gives
                    // "song.tmp"; a path with neither separator is used whole.
                    int ix = toPath.lastIndexOf('/');
                    if (ix < 0)
                        ix = toPath.lastIndexOf('\\');
                    if (ix >= 0)
                        filename = toPath.substring(ix + 1);
                    else
                        filename = toPath;
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)max, (int)progress, false)
                        .build();
                // Notifying under the foreground id updates that notification in place.
                notificationManager.notify(NOTIFICATION_ID, notification);
                return;
            }
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0)
                    return;
                if (!forCurrent && !cacheMap.contains(uri))
                    return;
                // The state becomes CANCELLED even when this service was not tracking the URI;
                // only tracked or current-file downloads change the queue and counter.
                cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                if (!forCurrent && !isQueued(uri))
                    return;
                if (queuedUris != null) {
                    queuedUris.remove(uri);
                    if (queuedUris.isEmpty())
                        queuedUris = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0)
                    return;
                if (!forCurrent && !cacheMap.contains(uri))
                    return;
                // With a message, the ERROR broadcast carries it and the URI; without one, the
                // generic error is sent.
                cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                String err
                        = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (err != null && err.length() > 0) {
                    Intent error = new Intent();
                    error.setAction(ACTION_ERROR);
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    error.putExtra(EXTRA_ERROR_MESSAGE, err);
                    error.putExtra(EXTRA_FILE, uri);
                    broadcastManager.sendBroadcast(error);
                } else
                    AudioCacheService.this.broadcastError();
                // As with cancellation, the counter is touched only for the current file or a
                // tracked URI.
                if (!forCurrent && !isQueued(uri))
                    return;
                if (queuedUris != null) {
                    queuedUris.remove(uri);
                    if (queuedUris.isEmpty())
                        queuedUris = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so outcomes of the save that saveIfChanged starts below are
        // not handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            currentSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            currentLoadName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Writes pending changes under the current name before the map is let go.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can stay in the static registry after this service is gone, so its listeners
            // are detached to stop callbacks reaching this instance.
            cacheMap.statusListener = null;
            cacheMap.deletionListener = null;
        }
        // With no map, the API methods fall back to their defaults.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
