/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Progress is kept twice: in
 * the status field and under the STATUS key in private shared preferences, which the static
 * isLoading, isSaving and isExpanding helpers read without a service instance. The playlist lives
 * in a static field shared with callers: a successful LOAD or EXPAND replaces it, and EXPAND and
 * SAVE read it, so both need a playlist set by LOAD or setCurrentPlaylist first. A CANCEL intent
 * is acted on in onStartCommand on the main thread, marking the current loader or builder
 * cancelled so the worker reports a CANCELLED status when it next checks.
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

public class Audio338510_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance; getCurrentPlaylist reads it, and a successful
   * LOAD or EXPAND replaces it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written by onStartCommand on the main thread and read by the worker, hence volatile; nothing
   * shown resets it, so it holds for the rest of this instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Broadcasts read this in-memory copy, so setStatus has to run before any broadcast that reports
   * a status.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

  /**
   * Holds whichever loader ran last, for a load or a save, so CANCEL and onDestroy can reach it
   * from another thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;

  public Audio338510_PlaylistManager() {
    super(Audio338510_PlaylistManager.class.getSimpleName());
  }

  /**
   * Puts a max age of 0 into the intent, which turns off the staleness check in loadPlaylist, so
   * any readable file is accepted however old.
   */
  static Intent newLoadIntent(Context c, String filename) {
    Intent intent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.action.LOAD", null, c, Audio338510_PlaylistManager.class);
    intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when cancelled, failed, stale, missing or unreadable; each case except cancel
   * leaves its own status behind, a failure ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist p = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return p;
    }

    try {
      // The clock is read before loading, so the age is counted from the start of this request.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isFailed()) setStatus(PlaylistManagerStatus.ERROR_LOADING);
      if (loader.isCancelled() || loader.isFailed()) return p;
      long age = now - loader.timestamp;
      // Example: maxAge 86400000 and a file stamped 90000000 ms before now gives age 90000000 >
      // maxAge, so STALE and null; a timestamp in the future gives a negative age, also STALE.
      if (maxAge > 0L && (age < 0L || age > maxAge)) {
        setStatus(PlaylistManagerStatus.STALE);
        p = null;
      } else {
        p = loader.createPlaylist(this);
        setStatus(PlaylistManagerStatus.FRESH);
        // AudioService hears of the playlist here, before onHandleIntent stores it in
        // currentPlaylist and broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(p);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistManagerStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistManagerStatus.ERROR_LOADING);
    }
    return p;
  }

  static PlaylistManagerStatus readStatus(ContextWrapper ctxwrapper) {
    PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    // A missing key yields UNKNOWN; a stored name that is not an enum constant would make valueOf
    // throw IllegalArgumentException.
    SharedPreferences prefs = ctxwrapper.getSharedPreferences("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null
      && prefs.contains("STATUS")) {
      String statusName = prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
      status = PlaylistManagerStatus.valueOf(statusName);
    }
    return status;
  }

  /**
   * Action and broadcast strings start with this prefix; the extra keys use a different prefix
   * without Audio338510, so senders and receivers must use them exactly as written.
   */
  public static String getActionPrefix() {
    return "com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  private void savePlaylist(Playlist p, String filename) {
    // A null playlist or a null or empty filename ends with ERROR_SAVING and an ERROR broadcast
    // carrying whatever filename was given.
    if ((p == null)
      || (filename == null)
      || ("".equals(filename))) {
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistManagerStatus.SAVING);
    // Replacing the loader field lets a CANCEL in onStartCommand mark this save cancelled too.
    loader = new Playlist.PlaylistLoader(p);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistManagerStatus.SAVED);
      Intent localIntent = new Intent();
      localIntent.setAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.broadcast.PLAYLIST_SAVED");

      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME", filename);
      broadcaster.sendBroadcast(localIntent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so a readStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistManagerStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.broadcast.ERROR");

    localIntent.addCategory("android.intent.category.DEFAULT");
    // The extra carries the in-memory status, so each caller sets the failing status before
    // calling this.
    localIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      localIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper ctxwrapper) {
    return readStatus(ctxwrapper) == PlaylistManagerStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper ctxwrapper) {
    PlaylistManagerStatus status = readStatus(ctxwrapper);
    return (status == PlaylistManagerStatus.LOADING) || 
      (status == PlaylistManagerStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper ctxwrapper) {
    PlaylistManagerStatus status = readStatus(ctxwrapper);
    return (status == PlaylistManagerStatus.SAVING) || 
      (status == PlaylistManagerStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish: the loader is only marked cancelled when the status is
    // not SAVING.
    if (status != PlaylistManagerStatus.SAVING) {
      if (loader != null) {
        if ((loader.isLoading())
          || (loader.isSaving())) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if ((expander.isPending())
        || (expander.isRunning())) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is persisted before the filename is checked, so isLoading reports true for the
        // whole request.
        setStatus(PlaylistManagerStatus.LOADING);
        String filename = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME");
        // Without the extra the limit is 86400000 ms, which is 24 hours; newLoadIntent passes 0
        // instead, which disables the check.
        long maxAge = intent.getLongExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist p = loadPlaylist(filename, maxAge);
        // loadPlaylist returns null on cancel without setting a status, so this check has to
        // precede the null branch, or a cancel would go out as PLAYLIST_NOT_LOADED with status
        // LOADING. The expander test also catches a builder cancelled during an earlier EXPAND in
        // this instance.
        if ((cancelled) || (
          ((loader != null) && (loader.isCancelled())) || (
          (expander != null) && (expander.isCancelled())))) {
          setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // The status sent here is the one loadPlaylist left behind: STALE, NOT_FOUND or
        // ERROR_LOADING.
        if (p == null) {
          Intent localIntent = new Intent();
          localIntent.setAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.STATUS", status.name());
          localIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME", filename);
          broadcaster.sendBroadcast(localIntent);
        } else if (p != null) {
          Intent localIntent = new Intent();
          localIntent.setAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.broadcast.PLAYLIST_LOADED");

          localIntent.addCategory("android.intent.category.DEFAULT");
          // Stored before the broadcast so a receiver calling getCurrentPlaylist gets the new
          // playlist.
          currentPlaylist = p;
          localIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME", filename);
          localIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.PLAYLIST_ID", p.id);
          broadcaster.sendBroadcast(localIntent);
        }
      }
      else if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistManagerStatus.EXPANDING);

        // Works on a local copy of the static field, so a concurrent setCurrentPlaylist does not
        // swap the playlist mid-expand.
        Playlist current = currentPlaylist;
        if (current == null) {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = null;
        Playlist p = null;
        if (current != null) {
          playlistId = current.id;
        }
        // Each resource id defaults to 0 when its extra is absent; the four arrays are passed to
        // addTracks together.
        int filesResId = intent.getIntExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME");
        // Needs the flag and a filename other than empty; a null filename passes this test and is
        // then rejected by savePlaylist with ERROR_SAVING.
        boolean saveAfterExpanding = ("".equals(filename) == false) && (intent.getBooleanExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (cancelled) {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          return;
        } else if (current != null) {
          Resources res = getResources();
          if (res != null) {
            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypes = null;
            // The builder reuses the current id and name and copies the folder, shuffle mode,
            // repeat mode and track index, so the expanded playlist keeps the same position and
            // modes.
            expander = new Playlist.PlaylistBuilder(current.id, current.name);
            if (expander != null) {
              files = res.getStringArray(filesResId);
              titles = res.getStringArray(titlesResId);
              descriptions = res.getStringArray(descriptionsResId);
              trackTypes = res.getStringArray(trackTypesResId);
              Playlist.PlaylistBuilder e = expander;
              e.folder = current.folder;
              e.shuffleMode = current.shuffleMode;
              e.repeatMode = current.repeatMode;
              e.trackIndex = current.trackIndex;
              p = e.addTracks(
                files,
                titles,
                descriptions, 
                trackTypes).build();
            }
          }
        }
        // A CANCEL that arrived while addTracks ran marks the builder; that case is reported
        // before a null result is treated as an error.
        if ((expander != null) && (expander.isCancelled())) {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (p == null) {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        setStatus(PlaylistManagerStatus.EXPANDED);
        // AudioService is given the expanded playlist.
        AudioService.onPlaylistExpanded(p);
        if (p != null) {
          Intent localIntent = new Intent();
          localIntent.setAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

          localIntent.addCategory("android.intent.category.DEFAULT");
          // Replaced before the broadcast, for the same reason as in LOAD.
          currentPlaylist = p;
          localIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.PLAYLIST_ID", p.id);
          broadcaster.sendBroadcast(localIntent);
        }
        // Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED before any
        // PLAYLIST_SAVED or ERROR from the save.
        if (saveAfterExpanding) savePlaylist(p, filename);
      } else if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.action.SAVE".equals(action)) {
        // SAVING is set before savePlaylist validates its input; savePlaylist then sets SAVING
        // again or ERROR_SAVING.
        setStatus(PlaylistManagerStatus.SAVING);
        Playlist current = currentPlaylist;
        String filename = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME");
        savePlaylist(current, filename);
      } else if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.action.CANCEL".equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.action.CANCEL".equals(action)) {
        // This runs on the main thread as each start arrives, so a CANCEL takes effect while an
        // earlier intent is still on the worker; the super call still queues the CANCEL, which
        // onHandleIntent then ignores.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf ends the service, and onDestroy then cancels a builder that is still pending or
        // running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
