package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the service's current one: the item
 * EXTRA_KEY gets the file EXTRA_PATH, is locked and DOWNLOADED, and the file is written back.
 * Reports SAVED or ERROR, echoing the request's extras (the auto-play flag and intent among them).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The file name comes under EXTRA_AUDIO_CACHE_FILENAME, which is a different key from the
        // saver's EXTRA_FILENAME.
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        try {
            // The map of a file still in memory is updated; otherwise the file is read.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                        map = AudioCacheMap.read(in);
                    }
                } else {
                    // With no file yet, the map starts empty, so the first finished download
                    // creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // The item gets its copy, is locked so that copy is kept, and is marked DOWNLOADED,
            // all before the write.
            map.setPath(uri, path);
            map.setLocked(uri, true);
            map.setState(uri, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            AudioCacheSaver.reply(this, BROADCAST + "SAVED", intent);
        } catch (IOException e) {
            AudioCacheSaver.reply(this, BROADCAST + "ERROR", intent);
        }
    }
}
