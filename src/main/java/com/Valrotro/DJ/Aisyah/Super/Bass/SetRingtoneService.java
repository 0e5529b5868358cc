/*
 * IntentService runs each request on its worker thread, one at a time. onHandleIntent reads the
 * item, folder and ringtone type from the extras, store copies the audio and returns its
 * MediaStore Uri, and that Uri becomes the default for the type. On Android 10 and later the
 * MediaStore row is created first and written through the resolver; on earlier versions the file
 * is written by its path and only then registered.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.Valrotro.DJ.Aisyah.Super.Bass.AudioItem.TrackType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio (an
 * asset under the playlist's folder, a file or a download) to shared storage, registers the copy
 * with MediaStore and reports RINGTONE_SET or ERROR by a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The action stays ERROR unless both store and setActualDefaultRingtoneUri return, so any
        // IOException or SecurityException reports ERROR.
        String action = BROADCAST_ERROR;
        try {
            Uri uri = store(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        // Every category on an intent must appear in a receiver's IntentFilter, so receivers must
        // list CATEGORY_DEFAULT to get these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // Copies the audio into the shared folder of the type and returns its MediaStore address.
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types each get their own shared folder; every other type goes to
        // the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The copy is named after the last path segment of the URI, e.g. "song.mp3" for
        // "a/b/song.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The MIME type is always audio/mpeg, whatever the source file is.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Exactly one of these three flags is true for each of the three ringtone types.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();

        // An asset is opened by joining the folder and the URI, e.g. "tracks" and "song.mp3" give
        // "tracks/song.mp3"; a FILE track uses the URI's path; every other type is read as a URL.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : item.type == TrackType.FILE ? new FileInputStream(Uri.parse(item.uri).getPath())
                : new URL(item.uri).openStream();
        Uri uri = null;
        try {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // If insert returns no row, out stays null and the check below throws.
                out = uri != null ? resolver.openOutputStream(uri) : null;
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder when it does not exist yet.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                out = new FileOutputStream(file);
            }
            if (out == null) {
                throw new IOException("No place in shared storage for " + name);
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until the source reports end of stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            // The source closes even when opening or writing the output fails.
            in.close();
        }

        // uri is still null only on the pre-Android 10 path, where the row has not been inserted
        // yet.
        if (uri == null) {
            // Before Android 10 the file is written first, then registered by its path.
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(
                    values.getAsString(MediaStore.MediaColumns.DATA)), values);
        }
        return uri;
    }
}
