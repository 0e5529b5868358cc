package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app file of that name; reports
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // With no map under the name, nothing is written and any file of that name is left as it
        // was.
        if (map == null) {
            reply(this, BROADCAST + "ERROR", intent);
            return;
        }
        // MODE_PRIVATE without MODE_APPEND truncates the file, so it is replaced by the map's
        // contents.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
            reply(this, BROADCAST + "SAVED", intent);
        } catch (IOException e) {
            reply(this, BROADCAST + "ERROR", intent);
        }
    }

    /**
     * The cache helpers started with startForegroundService must enter the foreground; they
     * show a quiet notification on AudioCacheService's channel while they run.
     */
    static void startInForeground(Service service) {
        // Only from O on does startForegroundService require this call; on older versions the
        // helper runs without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_update_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .setContentTitle(service.getString(R.string.app_name))
                            .build());
        }
    }

    /** Broadcasts a helper's result, echoing the extras of the request it answers. */
    static void reply(Context context, String action, Intent request) {
        Intent reply = new Intent(action);
        // The receivers' filters include CATEGORY_DEFAULT, and a filter without it would not match
        // this intent.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The echoed extras let a receiver tell which request this reply answers.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }
}
