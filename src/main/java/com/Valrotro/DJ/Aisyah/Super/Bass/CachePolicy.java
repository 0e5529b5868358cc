package com.Valrotro.DJ.Aisyah.Super.Bass;

import java.io.File;

/**
 * Cache settings: the folder downloaded tracks go to, and what the screens do with cache entries.
 */
public final class CachePolicy {

    /**
     * The folder is set by the service and read from other threads.
     */
    private static volatile String directory;

    private CachePolicy() {
    }

    /** Set by AudioCacheService when it is created. */
    static void setDirectory(File dir) {
        directory = dir.getAbsolutePath();
    }

    static String getDirectory() {
        return directory;
    }

    /** True when the cache folder is known and can be written. */
    public static boolean isCacheAvailable() {
        // Null until AudioCacheService has been created.
        if (directory == null)
            return false;
        File dir = new File(directory);
        // The first check creates a missing folder.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** Downloaded copies are kept while their files exist. */
    public static boolean keepCached() {
        return true;
    }

    /** Entries left queued are not downloaded by the screens on their own. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
