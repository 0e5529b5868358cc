package com.Valrotro.DJ.Aisyah.Super.Bass;

import java.io.Serializable;

/**
 * One entry of the audio cache index: the state of a track's download or playback, the name of
 * its copy in the cache folder, whether that copy is kept, and the saved playback position.
 */
public class CacheItem implements Serializable {

    /**
     * A fixed UID keeps stored indexes readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Serialization stores constants by name, so renaming one breaks reading stored items.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Name of the cached copy inside the cache folder; empty when there is none. */
    public String fileName = "";
    /** A locked item holds a cached copy that is kept. */
    public boolean locked;
    /** Saved playback position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * All fields are primitives, enums or strings, so the copy shares nothing that can change.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.locked = locked;
        item.progress = progress;
        return item;
    }
}
