/*
 * Runs each of the six playlist manager services through the same scenarios under Robolectric,
 * reaching every one through a Manager record that holds its service class, screen number and its
 * own playlist and status accessors. start registers a local receiver that collects the manager's
 * broadcasts into the shared broadcasts list, then builds the service. handle calls the service's
 * onHandleIntent directly and drains the main looper, so the request's broadcasts are in the list
 * before a test reads them. Both tests loop over MANAGERS in order, so the first manager that
 * fails stops the checks for the ones after it.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.PlaylistMode;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.RepeatMode;
import com.Valrotro.DJ.Aisyah.Super.Bass.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The six playlist managers with the real Playlist: expand, save, load, stale, not found, broken, cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Key prefix of every extra the managers read or write; FILENAME, STATUS, MAX_AGE_MILLISECS
     * and the resource-id keys are appended to it.
     */
    private static final String EXTRA = "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.";

    /** One manager as its screen reaches it: its class, screen number and current-playlist accessors. */
    private static class Manager {
        final Class<? extends IntentService> type;
        final String screen;
        /**
         * Getter and setter for the playlist the manager works on; the 338509 and 350577 managers
         * name them last and cached playlist, and these references let the tests treat all six
         * alike.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Status is read from the service instance; two managers offer it as readStatus rather
         * than getStatus.
         */
        final Function<ContextWrapper, PlaylistManagerStatus> status;

        Manager(Class<? extends IntentService> type, String screen, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistManagerStatus> status) {
            this.type = type;
            this.screen = screen;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
        }

        /**
         * Every action and broadcast name is this prefix plus "action.X" or "broadcast.X", so for
         * screen "338507" the expand action ends in Audio338507.PlaylistManager.action.EXPAND.
         */
        String prefix() {
            return "com.Valrotro.DJ.Aisyah.Super.Bass.Audio" + screen + ".PlaylistManager.";
        }

        /**
         * Finds an array resource by name, for example Audio338507_track_files for kind "files";
         * getIdentifier returns 0 when no such resource exists, and that 0 would then be sent as
         * the resource id.
         */
        int array(String kind) {
            Context context = RuntimeEnvironment.getApplication();
            return context.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array",
                    context.getPackageName());
        }
    }

    private static final Manager[] MANAGERS = {
            new Manager(Audio338507_PlaylistManager.class, "338507", Audio338507_PlaylistManager::getCurrentPlaylist,
                    Audio338507_PlaylistManager::setCurrentPlaylist, Audio338507_PlaylistManager::getStatus),
            new Manager(Audio338508_PlaylistManager.class, "338508", Audio338508_PlaylistManager::getCurrentPlaylist,
                    Audio338508_PlaylistManager::setCurrentPlaylist, Audio338508_PlaylistManager::getStatus),
            new Manager(Audio338509_PlaylistManager.class, "338509", Audio338509_PlaylistManager::getLastPlaylist,
                    Audio338509_PlaylistManager::setLastPlaylist, Audio338509_PlaylistManager::getStatus),
            new Manager(Audio338510_PlaylistManager.class, "338510", Audio338510_PlaylistManager::getCurrentPlaylist,
                    Audio338510_PlaylistManager::setCurrentPlaylist, Audio338510_PlaylistManager::readStatus),
            new Manager(Audio350548_PlaylistManager.class, "350548", Audio350548_PlaylistManager::getCurrentPlaylist,
                    Audio350548_PlaylistManager::setCurrentPlaylist, Audio350548_PlaylistManager::readStatus),
            new Manager(Audio350577_PlaylistManager.class, "350577", Audio350577_PlaylistManager::getCachedPlaylist,
                    Audio350577_PlaylistManager::setCachedPlaylist, Audio350577_PlaylistManager::getStatus),
    };

    /**
     * Filled by every receiver that start registers and cleared by handle before each request, so
     * it holds only that request's broadcasts. Receivers of earlier managers stay registered, but
     * each filter matches only its own manager's prefix.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    private IntentService start(Manager manager) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager.prefix() + "broadcast." + name);
        }
        // Every category of an intent must be in the filter for it to match, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs onCreate but sends no start command, so nothing is queued on the service's
        // own worker thread; handle drives each request instead.
        return Robolectric.buildService(manager.type).create().get();
    }

    /** Runs one request on the manager's worker path and returns its last broadcast. */
    private Intent handle(IntentService service, String action, Intent extras) {
        // The copy constructor takes over the given extras, so the caller's intent is left
        // unchanged.
        Intent intent = new Intent(extras).setAction(action);
        broadcasts.clear();
        try {
            // onHandleIntent is protected on IntentService, so it is reached by reflection and
            // runs synchronously on the test thread.
            java.lang.reflect.Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            // Covers both a failed lookup and any exception thrown inside onHandleIntent, which
            // arrives wrapped in InvocationTargetException.
            throw new AssertionError(e);
        }
        // LocalBroadcastManager delivers through the main looper, so idling it here moves the
        // queued broadcasts into the list.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the request sent no broadcast.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Extras holding only the file name; callers chain further extras onto the returned intent.
     */
    private static Intent file(String name) {
        return new Intent().putExtra(EXTRA + "FILENAME", name);
    }

    /**
     * Sets a new shuffled, repeat-all playlist as the manager's current one, then asks the manager
     * to expand it from the screen's four track arrays and save the result as
     * Audio<screen>_playlist.json.
     */
    private Intent expand(IntentService service, Manager manager) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "Audio" + manager.screen;
        builder.folder = "Audio" + manager.screen + "/playlist_816789_697570_" + manager.screen;
        builder.shuffleMode = PlaylistMode.SHUFFLE;
        builder.repeatMode = RepeatMode.ALL_TRACKS;
        // The id, folder and repeat mode set here are what the test later expects to find on the
        // expanded playlist.
        manager.setCurrent.accept(builder.build());
        Intent extras = file("Audio" + manager.screen + "_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", manager.array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", manager.array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", manager.array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", manager.array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return handle(service, manager.prefix() + "action.EXPAND", extras);
    }

    @Test
    public void expandsSavesAndLoadsBack() {
        // One player receives a play request for each manager in turn.
        AudioService player = new AppHost().service(AudioService.class.getName());
        for (Manager manager : MANAGERS) {
            IntentService service = start(manager);
            // A play of the fifth track waits for the playlist, which has it only once expanded.
            player.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 4)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio" + manager.screen)
                    .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, manager.prefix())
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(
                            RuntimeEnvironment.getApplication(), 0, new Intent(service, manager.type), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            // Expanding lets the waiting play go ahead: afterwards the player's current item is
            // the fifth entry, Tone B.
            expand(service, manager);
            assertEquals("Tone B", player.getCurrentItem().title);
            // The screen number serves as the failure message; expanding broadcasts
            // PLAYLIST_EXPANDED first and PLAYLIST_SAVED second.
            assertEquals(manager.screen, manager.prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
            assertEquals(manager.prefix() + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
            Playlist expanded = manager.current.get();
            // The playlist file entry stands for its two tones: asset, remote, stream, tone A, tone B.
            assertEquals(5, expanded.size());
            assertEquals("Tone B", expanded.getItem(4).title);
            assertEquals("Audio" + manager.screen, expanded.id);
            assertEquals("Audio" + manager.screen + "/playlist_816789_697570_" + manager.screen, expanded.folder);
            assertEquals(RepeatMode.ALL_TRACKS, expanded.repeatMode);

            // Clearing the current playlist leaves the load below as the only source of the
            // playlist checked next.
            manager.setCurrent.accept(null);
            // A maximum age of 86400000 ms, one day, keeps the file saved moments ago fresh.
            Intent loaded = handle(service, manager.prefix() + "action.LOAD",
                    file("Audio" + manager.screen + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            assertEquals(manager.prefix() + "broadcast.PLAYLIST_LOADED", loaded.getAction());
            assertEquals(PlaylistManagerStatus.FRESH, manager.status.apply(service));
            Playlist playlist = manager.current.get();
            assertEquals(5, playlist.size());
            // Shuffle mode and the remote track's URI both come back from the saved file.
            assertEquals(PlaylistMode.SHUFFLE, playlist.shuffleMode);
            assertEquals("http://localhost:8765/tone-b.mp3", playlist.getUri(4));
        }
    }

    @Test
    public void reportsStaleMissingAndCancelledLoads() throws Exception {
        StubServer.start();
        for (Manager manager : MANAGERS) {
            IntentService service = start(manager);
            // A playlist built from only an id is saved as old.json for the loads that follow.
            manager.setCurrent.accept(new Playlist.PlaylistBuilder("Audio" + manager.screen, null).build());
            handle(service, manager.prefix() + "action.SAVE", file("old.json"));
            assertEquals(manager.prefix() + "broadcast.PLAYLIST_SAVED", broadcasts.get(0).getAction());
            // The 5 ms pause makes old.json older than the 1 ms maximum age used next, so that
            // load finds it stale.
            Thread.sleep(5);

            Intent stale = handle(service, manager.prefix() + "action.LOAD",
                    file("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals(manager.prefix() + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
            // The reason comes back as the status enum's name in the STATUS extra.
            assertEquals(PlaylistManagerStatus.STALE.name(), stale.getStringExtra(EXTRA + "STATUS"));

            // A file that does not exist is reported as NOT_FOUND, with no maximum age given.
            Intent missing = handle(service, manager.prefix() + "action.LOAD", file("none.json"));
            assertEquals(PlaylistManagerStatus.NOT_FOUND.name(), missing.getStringExtra(EXTRA + "STATUS"));

            // Written to the service's private files; the load below reports ERROR_LOADING rather
            // than NOT_FOUND, so it does find this file.
            try (OutputStream out = service.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
                out.write("no playlist".getBytes("UTF-8"));
            }
            Intent broken = handle(service, manager.prefix() + "action.LOAD", file("broken.json"));
            assertEquals(manager.prefix() + "broadcast.PLAYLIST_NOT_LOADED", broken.getAction());
            assertEquals(PlaylistManagerStatus.ERROR_LOADING.name(), broken.getStringExtra(EXTRA + "STATUS"));
            // The failure is kept as the manager's status as well as broadcast.
            assertEquals(PlaylistManagerStatus.ERROR_LOADING, manager.status.apply(service));

            // CANCEL goes through onStartCommand rather than handle; the next load then ends in an
            // ERROR broadcast and CANCELLED_LOADING status even though old.json exists.
            service.onStartCommand(new Intent(manager.prefix() + "action.CANCEL"), 0, 1);
            Intent cancelled = handle(service, manager.prefix() + "action.LOAD", file("old.json"));
            assertEquals(manager.prefix() + "broadcast.ERROR", cancelled.getAction());
            assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, manager.status.apply(service));
        }
    }
}
