package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * Receives the tags that {@link AssetInfoLoader} or {@link FileInfoLoader} read, on the main thread.
 */
interface TrackInfoListener {
    /**
     * Called with what the loader read; any field may be null.
     */
    void onTrackInfo(TrackInfo info);
}
