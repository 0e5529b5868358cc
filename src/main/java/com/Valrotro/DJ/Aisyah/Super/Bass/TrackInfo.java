package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a tag the file does not have is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the source set on {@code retriever}. */
    static TrackInfo of(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the file lacks, which is how absent tags become
        // null fields; the retriever must already have its data source set.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
