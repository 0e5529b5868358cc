/*
 * Tests AudioCacheService by calling onStartCommand with its intents and recording the local
 * broadcasts it sends. The service passes work to helper services by starting them, which
 * Robolectric only records, so await does Android's part: it builds each helper once, hands it
 * each recorded intent, idles the main looper and sleeps, for up to 1000 rounds until a condition
 * holds. Starts of classes outside the AudioCache classes and FileDownloader are kept in
 * otherStarts. Assertions read broadcasts, files under the cache folder, the service's item states
 * and its foreground status, against files served by StubServer. tearDown destroys every built
 * service and clears the static cache-map entries for both index names.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.Valrotro.DJ.Aisyah.Super.Bass.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** AudioCacheService run from its intents, its helper services run as Android would, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Index file names, resolved through getFileStreamPath into the app's files folder.
     */
    private static final String INDEX = "audio_cache.dat";
    private static final String SCREEN_INDEX = "Audio338507_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ends in a slash so track names append straight onto it.
     */
    private final String base = StubServer.start().getUrl() + "/";
    /**
     * Every broadcast in the order it arrived; received and sawStatus search it, and a test clears
     * it to wait for a fresh one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Intents started for services outside the cache (the auto-play intent). */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * One instance per helper class name, so a second intent for the same helper reaches the same
     * object, as with a started IntentService.
     */
    private final Map<String, IntentService> helpers = new HashMap<>();
    /** Every service built, destroyed at the end so none stays registered with the broadcast manager. */
    private final List<ServiceController<?>> built = new ArrayList<>();
    private AudioCacheService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.ACTION_STATUS_CHANGED, AudioCacheService.ACTION_SAVED,
                AudioCacheService.ACTION_LOADED, AudioCacheService.ACTION_DOWNLOADING,
                AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_ALREADY_IN_CACHE,
                AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ERROR})
            filter.addAction(action);
        // An intent's categories must all be listed in the filter, so this lets broadcasts that
        // carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Built after the receiver is registered, so nothing the service sends from then on is
        // missed.
        service = build(AudioCacheService.class);
    }

    /**
     * Only created, never started; the controller is kept so tearDown can destroy it.
     */
    private <T extends Service> T build(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        built.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> controller : built)
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The registry of cache maps is static and outlives the test.
        AudioCacheService.registerCacheMap(INDEX, null);
        AudioCacheService.registerCacheMap(SCREEN_INDEX, null);
    }

    private Intent intent(String action) {
        // Explicit intent to the cache service with no data uri.
        return new Intent(action, null, app, AudioCacheService.class);
    }

    private void send(Intent intent) {
        // Calls onStartCommand directly with startId 1, so the main service never appears among
        // the started services that await drains.
        service.onStartCommand(intent, 0, 1);
    }

    private Intent download(String uri) {
        return intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    /** Plays Android's part until the condition holds: started helpers run, the main looper idles. */
    private void await(BooleanSupplier condition) throws Exception {
        // At least 10 ms sleep per round, so a condition that never holds fails after roughly ten
        // seconds or more.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Intent started;
            // Drains every start recorded so far in each round, since a helper can start further
            // helpers.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String cls = started.getComponent().getClassName();
                if (!cls.startsWith(AudioCacheService.class.getPackage().getName() + ".AudioCache")
                        && !cls.equals(FileDownloader.class.getName())) {
                    otherStarts.add(started);
                    continue;
                }
                IntentService helper = helpers.get(cls);
                if (helper == null) {
                    // Built through build, so the helper is also destroyed in tearDown.
                    helper = (IntentService) build(Class.forName(cls).asSubclass(Service.class));
                    helpers.put(cls, helper);
                }
                // Uses the round number as the start id.
                helper.onStartCommand(started, 0, i);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Gives work that runs off the main thread, such as a download, time to progress
            // between rounds.
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * First match or null, so a repeated action returns the earliest broadcast until the list is
     * cleared.
     */
    private Intent received(String action) {
        for (Intent b : broadcasts)
            if (action.equals(b.getAction()))
                return b;
        return null;
    }

    /**
     * Matches on action, the uri in EXTRA_FILE and the state's enum name in EXTRA_STATUS.
     */
    private boolean sawStatus(String uri, CacheItem.CacheState state) {
        for (Intent b : broadcasts)
            if (AudioCacheService.ACTION_STATUS_CHANGED.equals(b.getAction())
                    && uri.equals(b.getStringExtra(AudioCacheService.EXTRA_FILE))
                    && state.name().equals(b.getStringExtra(AudioCacheService.EXTRA_STATUS)))
                return true;
        return false;
    }

    @Test
    public void downloadStoresTrackInCacheFolder() throws Exception {
        String uri = base + "tone-a.mp3";
        send(download(uri));
        await(() -> received(AudioCacheService.ACTION_DOWNLOADED) != null);

        assertNotNull(received(AudioCacheService.ACTION_DOWNLOADING));
        String path = received(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The downloaded file sits directly in the audio folder under the app's cache folder.
        assertEquals(new File(app.getCacheDir(), "audio"), new File(path).getParentFile());
        // Compares byte for byte with the stub server's source file.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/media/tone-a.mp3")),
                Files.readAllBytes(Paths.get(path)));
        assertTrue(service.isInCache(uri));
        assertEquals(path, service.getFilePath(service.getItem(uri).fileName));
        assertTrue(sawStatus(uri, CacheItem.CacheState.DOWNLOADED));
        // The service leaves the foreground once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the track is reported as already in the cache, and the service leaves the
        // foreground again.
        send(download(uri));
        await(() -> received(AudioCacheService.ACTION_ALREADY_IN_CACHE) != null);
        assertEquals(path, received(AudioCacheService.ACTION_ALREADY_IN_CACHE)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Without the autoplay extra no other service is started.
        assertTrue(otherStarts.isEmpty());
    }

    @Test
    public void autoplayIntentIsSentAfterDownload() throws Exception {
        // An explicit play intent to AudioService, wrapped below in an immutable PendingIntent
        // that the cache service fires after the download.
        Intent play = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.AudioService.action.PLAY")
                .setClassName(app, "com.Valrotro.DJ.Aisyah.Super.Bass.AudioService");
        send(download(base + "tone-b.mp3").putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                        PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        // The fired PendingIntent shows up as a recorded service start outside the cache classes,
        // which await moves into otherStarts.
        await(() -> !otherStarts.isEmpty());
        assertEquals(play.getAction(), otherStarts.get(0).getAction());
        assertNotNull(received(AudioCacheService.ACTION_DOWNLOADED));
    }

    @Test
    public void unacceptableMimeTypeIsRefused() throws Exception {
        String uri = base + "page.html";
        // The stub serves this page as text/html, which the download refuses; the error message
        // names the type.
        send(download(uri));
        await(() -> received(AudioCacheService.ACTION_ERROR) != null);

        Intent error = received(AudioCacheService.ACTION_ERROR);
        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isInCache(uri));
        // Nothing is left in the audio folder after the refusal.
        assertEquals(0, new File(app.getCacheDir(), "audio").list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void runningDownloadShowsProgressAndIsCancelled() throws Exception {
        // The stub's live stream never ends, so only a cancel stops its download.
        String uri = base + "stream";
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by a resource id used as its id.
        int id = R.id.audio_download_notification;
        send(download(uri));
        // Progress above 0 means bytes have arrived, so the download is surely running when the
        // cancel comes.
        await(() -> shadowOf(nm).getNotification(id) != null
                && shadowOf(nm).getNotification(id).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        String path = received(AudioCacheService.ACTION_DOWNLOADING).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The notification text is the name of the file being written.
        assertEquals(new File(path).getName(),
                shadowOf(nm).getNotification(id).extras.getString(Notification.EXTRA_TEXT));

        service.cancelDownload(uri);
        await(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        // The cancel removes the partly written file.
        assertFalse(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedCopy() throws Exception {
        String uri = base + "tone-b.mp3";
        send(download(uri));
        await(() -> received(AudioCacheService.ACTION_DOWNLOADED) != null);
        // Taken before the delete, since the item's entry is gone from the cache afterwards.
        String path = service.getFilePath(service.getItem(uri).fileName);

        send(intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        await(() -> received(AudioCacheService.ACTION_DELETED) != null);
        assertEquals(path, received(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void indexIsSavedAndLoadedBackWithScreenFileMerged() throws Exception {
        String a = base + "tone-a.mp3";
        String b = base + "tone-b.mp3";
        // A screen's own index, holding a position for track b.
        AudioCacheMap screen = new AudioCacheMap(null);
        screen.setProgress(b, 77);
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath(SCREEN_INDEX))) {
            screen.write(out);
        }

        send(intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, INDEX));
        // No index yet: the load reports an error and the service goes on with an empty one.
        await(() -> received(AudioCacheService.ACTION_ERROR) != null);
        service.setProgress(a, 1234);
        // Merges the screen's file into the service's map; b's 77 comes from it and a's 1234 from
        // the service.
        service.mergeCacheFile(SCREEN_INDEX);
        // The screen's file is merged, then deleted.
        await(() -> received(AudioCacheService.ACTION_LOADED) != null
                && !app.getFileStreamPath(SCREEN_INDEX).exists());
        send(intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        // A change while the save runs is still unsaved after it: the next save-if-changed writes.
        Thread.sleep(5);
        // Changed while the save that started five milliseconds earlier may still be running.
        service.setItemState(b, CacheItem.CacheState.READY);
        await(() -> received(AudioCacheService.ACTION_SAVED) != null);
        assertEquals(INDEX, received(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Cleared so the wait below sees only the second save's broadcast.
        broadcasts.clear();
        send(intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        // A SAVED broadcast here shows the second save-if-changed found unsaved changes and wrote.
        await(() -> received(AudioCacheService.ACTION_SAVED) != null);

        // A new service in a new process reads the index back.
        built.remove(0).destroy();
        // With the registry entry gone, the new service cannot reuse the old map in memory and has
        // to read the file.
        AudioCacheService.registerCacheMap(INDEX, null);
        broadcasts.clear();
        service = build(AudioCacheService.class);
        send(intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, INDEX));
        await(() -> received(AudioCacheService.ACTION_LOADED) != null);
        // Both values come back: 1234 set on the service and 77 merged from the screen's file.
        assertEquals(1234, service.getItem(a).progress);
        assertEquals(77, service.getItem(b).progress);
    }
}
