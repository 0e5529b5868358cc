package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file or remote track, given by its path or URL, and hands them to the listener.
 * A source that cannot be read hands a TrackInfo without tags, so the dialog still opens.
 */
final class FileInfoLoader extends InfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    FileInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // A new retriever for each lookup; the finally block releases it whether or not the tags
        // were read.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Takes a file path as well as an http URL.
            retriever.setDataSource(uris[0]);
            return TrackInfo.of(retriever);
        } catch (RuntimeException e) {
            // An unreadable path or URL makes setDataSource throw a RuntimeException, which leads
            // to the tagless TrackInfo.
            return new TrackInfo(null, null, null, null);
        } finally {
            try {
                // release() declares IOException, so it needs its own catch inside the finally
                // block.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread, and only if the task was not cancelled.
        listener.onTrackInfo(info);
    }
}
