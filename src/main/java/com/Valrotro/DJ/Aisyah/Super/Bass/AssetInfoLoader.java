package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset the screen has opened, and hands them to the listener; closes the asset.
 * An asset that cannot be read hands a TrackInfo without tags, so the dialog still opens.
 */
final class AssetInfoLoader extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; an empty array throws before any retriever work.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.of(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or the tag read gives all-null tags, so the
            // listener always gets a value.
            return new TrackInfo(null, null, null, null);
        } finally {
            try {
                retriever.release();
                // The file is closed after release; an IOException from close is swallowed, and
                // the TrackInfo chosen above is still returned.
                file.close();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
