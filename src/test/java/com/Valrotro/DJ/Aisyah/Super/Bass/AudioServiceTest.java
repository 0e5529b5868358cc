/*
 * Tests AudioService and SetRingtoneService, with ShadowMediaPlayer supplying durations: 1 s for
 * the asset track and 2 s for each http source. setUp records every broadcast of both services,
 * builds a five-track playlist from the Audio338507 resource arrays and creates the service
 * without starting it. send clears the broadcast list, delivers one intent through the controller
 * and idles the main looper, so each check sees only what that intent caused. The tests cover the
 * playback controls, the step to the next track chosen by repeat mode, a play intent that first
 * loads its playlist through a playlist manager service, and the ringtone service's error
 * broadcast.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.Valrotro.DJ.Aisyah.Super.Bass.AudioService.PlaybackState;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.RepeatMode;
import com.Valrotro.DJ.Aisyah.Super.Bass.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback service and the ringtone service, with ShadowMediaPlayer as the device's decoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Used both as the playlist's folder and to open the asset for the shadow player's key.
     */
    private static final String FOLDER = "Audio338507/playlist_816789_697570_338507";
    /**
     * Index 1 in the playlist, also keyed in the shadow player.
     */
    private static final String TONE_A = "http://localhost:8765/tone-a.mp3";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // Started before the playlist is built from its resource arrays.
        StubServer.start();
        IntentFilter filter = new IntentFilter();
        // Both services' actions share one filter, so the ringtone test reads the same list.
        for (String action : new String[]{AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_ERROR, SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The decoder: the asset lasts 1 s, the http files and the stream 2 s.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = context.getAssets().openFd(FOLDER + "/bass-338507.mp3");
        // MediaInfo takes a duration and a preparation delay: 1000 ms and none, so preparing
        // finishes on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength()), new MediaInfo(1000, 0));
        asset.close();
        for (String uri : new String[]{TONE_A, "http://localhost:8765/stream", "http://localhost:8765/tone-b.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(2000, 0));
        }

        // The screen's own tracks: asset, tone A, stream, and the playlist file's tone A and tone B.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The id names AndromoActivity, and the playback notification opens that class.
        builder.id = AndromoActivity.class.getName();
        builder.folder = FOLDER;
        // The four arrays are read in parallel, one entry per track.
        playlist = builder.addTracks(context, R.array.Audio338507_track_files, R.array.Audio338507_track_titles,
                R.array.Audio338507_track_descriptions, R.array.Audio338507_track_types).build();

        // Only created; every intent arrives through send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    private void send(Intent intent) {
        broadcasts.clear();
        // Flags 0 and start id 1 for every intent.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        // Index -1 is used to resume the paused track rather than pick one.
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex));
    }

    /**
     * Advances the looper clock so the shadow player reaches a track's end; 1100 ms passes the
     * 1000 ms asset.
     */
    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        service.setPlaylist(playlist);
        play(0);
        // The track change is broadcast before the now-playing text, here the asset's title.
        assertEquals(AudioService.BROADCAST_TRACK_CHANGED, broadcasts.get(0).getAction());
        assertEquals("Deep Bass", broadcasts.get(1).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals(List.of("Preparing", "Playing"), states());
        // 1000 ms, the duration registered for the asset.
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());

        // While playing, a notification that opens the playlist's screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The saved intent of the notification's PendingIntent is the one the notification would
        // open.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AndromoActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        // Called directly rather than through send, so the broadcast list is not cleared and its
        // last entry is the position change.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getCurrentPosition());
        assertEquals(400, broadcasts.get(broadcasts.size() - 1).getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));

        send(new Intent(service.getPauseAction()));
        assertEquals(List.of("Paused"), states());
        assertEquals(PlaybackState.Paused, playlist.playbackState);
        // The pause takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Play on the paused track resumes it where it was.
        play(-1);
        assertEquals(List.of("Playing"), states());
        assertEquals(400, service.getCurrentPosition());

        send(new Intent(service.getStopAction()));
        assertEquals(List.of("Stopped"), states());
        assertFalse(service.hasTrack());
        // After stop no track is held, and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void movesThroughThePlaylistByRepeatMode() {
        service.setPlaylist(playlist);
        play(0);

        // A finished track: ONE_TRACK plays it again, ALL_TRACKS wraps, OFF stops after the last.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // 1100 ms ends the 1000 ms asset track, and ONE_TRACK starts it again at index 0.
        playFor(1100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Next still moves on.
        send(new Intent(service.getNextAction()));
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        play(4);
        // Index 4 is the last track; 2100 ms ends its 2 s, and ALL_TRACKS wraps to 0.
        playFor(2100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Previous from index 0 wraps back to 4 under ALL_TRACKS.
        send(new Intent(service.getPreviousAction()));
        assertEquals(4, playlist.getCurrentIndex());

        service.setRepeatMode(RepeatMode.OFF);
        play(3);
        // Track 3 ends and 4 plays; the next 2100 ms ends track 4, and with repeat off the service
        // stops there.
        playFor(2100);
        assertEquals(4, playlist.getCurrentIndex());
        playFor(2100);
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void playLoadsAPlaylistItDoesNotHold() throws IOException {
        // Saves the playlist as JSON so the manager service has a file to load.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio338507_playlist.json");
        Intent load = Audio338507_PlaylistManager.createLoadIntent(context, "Audio338507_playlist.json");
        send(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(context, RequestCodes.next(), load, PendingIntent.FLAG_IMMUTABLE)));
        // The service does not hold the playlist yet; it fired the load intent instead of playing.
        assertNull(service.getPlaylist());

        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // Runs the manager on the test thread; the idle that follows delivers its result to the
        // service, which then plays index 1.
        Robolectric.buildService(Audio338507_PlaylistManager.class).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(TONE_A, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void dropsAPlayWhosePlaylistCannotLoad() throws IOException {
        // Nothing has been saved under this name yet, so the load fails.
        Intent load = Audio338510_PlaylistManager.newLoadIntent(context, "Audio338510_playlist.json");
        send(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio338510_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(context, RequestCodes.next(), load, PendingIntent.FLAG_IMMUTABLE)));
        Audio338510_PlaylistManager manager = Robolectric.buildService(Audio338510_PlaylistManager.class).create().get();
        // Handles the recorded start, the load fired by the play intent; it fails and an error
        // broadcast follows.
        manager.onHandleIntent(shadowOf(context).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertEquals("The playlist is not available", broadcasts.get(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

        // A later load of that playlist starts nothing.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio338510_playlist.json");
        // The file now exists, yet the service still holds no playlist: the dropped play is not
        // carried out later.
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());
        assertFalse(service.hasTrack());
    }

    @Test
    public void ringtoneServiceReportsAudioItCannotRead() {
        SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
        // An asset name that the folder does not hold, set as an alarm.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("missing.mp3", null, null, AudioItem.TrackType.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        broadcasts.clear();
        // Handled directly on the test thread; the idle then delivers the error broadcast.
        ringtones.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0).getAction());
    }
}
