package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.Valrotro.DJ.Aisyah.Super.Bass.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {

    /** What a loader hands its listener. */
    private static final class Recorder implements MetadataLoader.FetchListener, TrackInfoListener {
        final List<String> errors = new ArrayList<>();
        ShoutcastInfo status;
        TrackInfo tags;

        @Override
        public void onResult(ShoutcastInfo info) {
            status = info;
        }

        @Override
        public void onError(String uri, int code) {
            errors.add(code + " " + uri);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            tags = info;
        }
    }

    /** Waits for the background work, then runs onPostExecute. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Recorder fetch(String uri) throws Exception {
        Recorder recorder = new Recorder();
        finish(new MetadataLoader(recorder).execute(uri));
        return recorder;
    }

    @Test
    public void streamStatusIsFetchedAndParsed() throws Exception {
        StubServer server = StubServer.start();
        server.setSongTitle("Artist - Song, live");
        String stream = server.getUrl() + "/stream";
        HttpURLConnection player = (HttpURLConnection) new URL(stream).openConnection();
        try {
            player.getInputStream().read();
            Recorder recorder = fetch(stream);

            assertEquals(new ArrayList<String>(), recorder.errors);
            ShoutcastInfo info = recorder.status;
            assertEquals(1, info.status);
            assertTrue(info.currentListeners >= 1);
            assertTrue(info.peakListeners >= info.currentListeners);
            assertTrue(info.uniqueListeners >= 1);
            assertEquals(32, info.maxListeners);
            assertEquals(32, info.bitrate);
            assertEquals("Artist - Song, live", info.getSongTitle());
        } finally {
            player.disconnect();
        }
    }

    @Test
    public void failedFetchHandsTheCodeThenTheEmptyStatus() throws Exception {
        String server = StubServer.start().getUrl();
        String unreachable = "http://localhost:1/stream";
        // The query keeps the request on page.html: a page, but not a status page.
        String notStatus = server + "/page.html?";
        String missing = server + "/missing";

        Recorder recorder = fetch(unreachable);
        assertEquals("-1 " + unreachable, recorder.errors.get(0));
        assertSame(ShoutcastInfo.empty(), recorder.status);
        recorder = fetch(notStatus);
        assertEquals("-3 " + notStatus, recorder.errors.get(0));
        assertSame(ShoutcastInfo.empty(), recorder.status);
        recorder = fetch(missing);
        assertEquals("404 " + missing, recorder.errors.get(0));
        assertSame(ShoutcastInfo.empty(), recorder.status);
    }

    @Test
    public void tagsAreReadForAnAssetAndAbsentForAnUnreadableFile() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        final boolean[] closed = {false};
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Recorder recorder = new Recorder();
        finish(new AssetInfoLoader(recorder).execute(asset));
        assertEquals("Tone A", recorder.tags.title);
        assertEquals("Sox", recorder.tags.artist);
        assertEquals("Tones", recorder.tags.album);
        assertEquals("2024", recorder.tags.year);
        assertTrue(closed[0]);

        String unreadable = file.getPath();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable),
                new IllegalArgumentException("not audio"));
        finish(new FileInfoLoader(recorder).execute(unreadable));
        assertNull(recorder.tags.title);
        assertNull(recorder.tags.year);
    }
}
