/*
 * Runs HTTP downloads one queued request at a time on the IntentService worker thread, streaming
 * each response body into the target file and answering through AudioCacheSaver.reply with
 * broadcasts that copy the request's extras. Cancels are recorded at once in onStartCommand in the
 * shared cancelled map, which the copy loop checks before writing each chunk. The same cancel
 * later reaches onHandleIntent in queue order and clears its entry. Any failure or cancel removes
 * the target file.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one request at a time. Reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each echoing the request's extras. A
 * response whose MIME type is in EXTRA_UNACCEPTABLE_MIME_TYPES is refused. ACTION_CANCEL stops
 * the downloads of its URI requested before it.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.Valrotro.DJ.Aisyah.Super.Bass.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.Valrotro.DJ.Aisyah.Super.Bass.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Cancel requests by URI, with the time each was made. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken at once, so it reaches the download running ahead of it in the queue.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without a timestamp is stored as Long.MAX_VALUE, which stops every download
            // of the URI until the entry is cleared.
            cancelled.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // Clearing the entry here lets requests for the same URI that were queued after this
        // cancel download normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The downloads queued before this cancel have all been handled by now.
            cancelled.remove(uri);
            return;
        }
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Example: a download requested at 1000 is stopped by a cancel made at 1500, since 1500 >=
        // 1000, but one requested at 2000 is not.
        long requested = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        File file = new File(toPath);
        AudioCacheSaver.reply(this, BROADCAST + "DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, getString(R.string.download_failed, code + " " + connection.getResponseMessage()));
                file.delete();
                return;
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" is checked as
                // "audio/mpeg".
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> refused = intent.getStringArrayListExtra(
                        AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (refused != null && refused.contains(type)) {
                    error(intent, getString(R.string.unacceptable_mime_type, type));
                    file.delete();
                    return;
                }
            }
            // getContentLength gives -1 when the length is unknown; clamping it makes a total of 0
            // mean unknown.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastReport = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    Long cancelTime = cancelled.get(uri);
                    if (cancelTime != null && cancelTime >= requested) {
                        // The stream is closed before the delete so the file is no longer held
                        // open; the later close by try-with-resources does nothing more.
                        out.close();
                        file.delete();
                        AudioCacheSaver.reply(this, BROADCAST + "CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most every 500 ms; lastReport starts at 0, so the first
                    // chunk reports at once.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        progress(intent, done, total);
                        lastReport = now;
                    }
                }
            }
            // A final report always follows, so listeners see the full byte count even when the
            // last chunks fell inside the interval.
            progress(intent, done, total);
            AudioCacheSaver.reply(this, BROADCAST + "DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            // The partial file is removed on any failure, so no broken copy is left at the target
            // path.
            file.delete();
            error(intent, getString(R.string.download_failed, e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void progress(Intent request, long done, long total) {
        // The request is copied, so the reply echoes all of its extras along with the byte counts.
        Intent progress = new Intent(request);
        progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
        progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
        AudioCacheSaver.reply(this, BROADCAST + "PROGRESS", progress);
    }

    private void error(Intent request, String message) {
        Intent error = new Intent(request);
        error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        AudioCacheSaver.reply(this, BROADCAST + "ERROR", error);
    }
}
