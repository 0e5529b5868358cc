/*
 * Runs the two background loaders, MetadataLoader for a stream's status and FileInfoLoader for a
 * file's tags, to completion and inspects what they hand a Recorder listener. finish blocks on the
 * task's result for up to ten seconds and then idles the main looper, so onPostExecute has reached
 * the listener before the assertions read it. The fetch test points the loader at a closed port, a
 * page that is not a status page and a missing path, expecting an error code and the empty status
 * each time; the file test makes the metadata retriever throw and expects tags with no title or
 * year.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.Valrotro.DJ.Aisyah.Super.Bass.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {

    /** What a loader hands its listener. */
    private static final class Recorder implements MetadataLoader.FetchListener, TrackInfoListener {
        /**
         * Each error is stored as "code uri", the form the assertions compare against.
         */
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
        // A failure inside doInBackground surfaces here as ExecutionException, and a task still
        // running after 10 s as TimeoutException.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Recorder fetch(String uri) throws Exception {
        Recorder recorder = new Recorder();
        finish(new MetadataLoader(recorder).execute(uri));
        return recorder;
    }

    @Test
    public void failedFetchHandsTheCodeThenTheEmptyStatus() throws Exception {
        String server = StubServer.start().getUrl();
        // Port 1 on localhost normally has no listener, so the connection fails; the loader
        // reports that as code -1.
        String unreachable = "http://localhost:1/stream";
        // The query keeps the request on page.html: a page, but not a status page.
        String notStatus = server + "/page.html?";
        // The server answers 404 for a path it has no file for, and the loader passes that HTTP
        // code on.
        String missing = server + "/missing";

        Recorder recorder = fetch(unreachable);
        assertEquals("-1 " + unreachable, recorder.errors.get(0));
        // assertSame requires the very object ShoutcastInfo.empty() returns, not merely an equal
        // one.
        assertSame(ShoutcastInfo.empty(), recorder.status);
        recorder = fetch(notStatus);
        assertEquals("-3 " + notStatus, recorder.errors.get(0));
        assertSame(ShoutcastInfo.empty(), recorder.status);
        recorder = fetch(missing);
        assertEquals("404 " + missing, recorder.errors.get(0));
        assertSame(ShoutcastInfo.empty(), recorder.status);
    }

    @Test
    public void tagsAreAbsentForAnUnreadableFile() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        Recorder recorder = new Recorder();
        String unreadable = file.getPath();
        // Robolectric's retriever throws this exception when the path is set as its data source,
        // so the empty temp file reads as unreadable.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable),
                new IllegalArgumentException("not audio"));
        finish(new FileInfoLoader(recorder).execute(unreadable));
        // The listener still receives a TrackInfo, only with null fields, rather than no callback
        // at all.
        assertNull(recorder.tags.title);
        assertNull(recorder.tags.year);
    }
}
