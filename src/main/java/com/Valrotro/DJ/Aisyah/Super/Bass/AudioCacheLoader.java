/*
 * Handles one load request at a time on the IntentService worker thread. It turns the named
 * app-private file into an AudioCacheMap that AudioCacheService keeps under the same name, and
 * reports the outcome as a local broadcast.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by EXTRA_FILENAME and registers its map under that name; reports
 * LOADED, FILE_NOT_FOUND or ERROR, echoing EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // getFileStreamPath resolves the name inside the app's private files directory, where
        // AudioCacheSaver's openFileOutput writes it.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            AudioCacheSaver.reply(this, BROADCAST + "FILE_NOT_FOUND", intent);
            return;
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // The map is registered before LOADED is sent, so a receiver of LOADED can already
            // fetch it by name.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(in));
            AudioCacheSaver.reply(this, BROADCAST + "LOADED", intent);
        } catch (IOException e) {
            AudioCacheSaver.reply(this, BROADCAST + "ERROR", intent);
        }
    }
}
