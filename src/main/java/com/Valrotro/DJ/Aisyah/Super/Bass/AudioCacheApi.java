package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * What the screens ask of the audio cache.
 */
public interface AudioCacheApi {

    /**
     * Told of cache state changes one track at a time, keyed by its URI path.
     */
    interface StatusListener {
        void onStatusChanged(String uriPath, CacheItem.CacheState state);
    }

    boolean isInCache(String uriPath);

    /** Full path of a cached copy from the file name stored in its item. */
    String getFilePath(String fileName);

    boolean contains(String uriPath);

    CacheItem getItem(String uriPath);

    void setItemLocked(String uriPath, boolean isLocked);

    void setItemState(String uriPath, CacheItem.CacheState state);

    /** Sets the saved playback position of a track. */
    void setProgress(String uriPath, int progress);

    void cancelDownload(String uriPath);
}
