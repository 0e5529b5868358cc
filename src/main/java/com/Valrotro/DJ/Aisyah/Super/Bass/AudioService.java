package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service every screen binds and starts.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Called by the playlist managers on their worker thread with a playlist just loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by the playlist managers on their worker thread with a playlist as it was before expansion. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
