package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.Valrotro.DJ.Aisyah.Super.Bass.AudioItem.TrackType;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.AdvanceReason;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.PlaylistMode;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.RepeatMode;

import java.io.IOException;

/**
 * The playback service every screen binds and starts. It plays the tracks of one playlist at a
 * time (an asset under the playlist's folder, a local or cached file, an http file or a live
 * stream) and reports its state by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.Valrotro.DJ.Aisyah.Super.Bass.";

    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = PREFIX + "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks; null while none runs. */
    private static volatile AudioService instance;

    /**
     * The track index a play waiting for its playlist starts at (-1: the playlist's current
     * track). The screens reset it to 0 whenever they hand the service a playlist.
     */
    public int startPosition;

    // A PLAY asked for a playlist the service did not hold: it waits for that playlist to load.
    private boolean resumePending;
    /**
     * Set before resumePending becomes true; playPending compares it with the loaded playlist's
     * id.
     */
    private String pendingPlaylistId;

    // The manager asked to load a pending play's playlist could not: the play is dropped.
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a play that is still waiting is dropped. A failure arriving after the hand-over
            // changes nothing.
            if (resumePending) {
                resumePending = false;
                broadcastError(getString(R.string.error_no_playlist));
            }
        }
    };

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by the playlist managers on their worker thread with a playlist just loaded, before
     * their PLAYLIST_LOADED broadcast: a play that waits for this playlist takes it and starts.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist managers on their worker thread with a playlist just expanded, before
     * their PLAYLIST_EXPANDED broadcast: a play that waits for this playlist takes it and starts.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * This runs on a manager's worker thread and posts the play to the main thread, where all
     * other playback state changes. A null playlist, or no running service, is ignored.
     */
    private static void handOver(final Playlist loaded) {
        // The field is read once so that onDestroy clearing it between the check and the post
        // cannot cause a null dereference.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The instance is published last, after handler exists, because handOver uses
        // service.handler.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY naming a playlist other than the one held loads it first. Without an id, or
            // with the held playlist's id, it plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, trackIndex, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT),
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous() or advance() finds no track, nothing happens.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // A killed service is not restarted, so playback needs a new PLAY.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The instance is cleared first so managers stop posting hand-overs to this service.
        instance = null;
        broadcastManager.unregisterReceiver(loadFailedReceiver);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track the player holds, which may no longer be the playlist's current item. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // The track's address is used when it has no title.
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    /** The position in the track in milliseconds, -1 while no track is ready. */
    public int getCurrentPosition() {
        return isReady() ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in milliseconds, -1 while unknown (no track ready, live stream). */
    public int getDuration() {
        // Live streams report no duration.
        return isReady() && !currentItem.type.isLive() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isReady()) {
            // The broadcast carries the position asked for, not where the player actually lands.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes over the network rather than from the device. */
    public boolean isStreaming() {
        // REMOTE, STREAM and PLAYLIST all count as streaming.
        return currentItem != null && currentItem.type != TrackType.ASSET && currentItem.type != TrackType.FILE;
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public PlaylistMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : PlaylistMode.SEQUENTIAL;
    }

    /** Whether a play waits for its playlist to load; false drops that play. */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    // Sends the playlist's load intent; playPending starts the track once the manager loaded it,
    // and the manager's PLAYLIST_NOT_LOADED or ERROR broadcast drops the play.
    private void loadAndPlay(String playlistId, int trackIndex, PendingIntent loadIntent, String managerPrefix) {
        // The receiver is registered again with the new manager's actions, so the previous
        // manager's failures no longer drop this play.
        broadcastManager.unregisterReceiver(loadFailedReceiver);
        // Actions are built from the prefix. For example, the prefix "m." listens for
        // "m.broadcast.PLAYLIST_NOT_LOADED" and "m.broadcast.ERROR".
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadFailedReceiver, filter);
        pendingPlaylistId = playlistId;
        startPosition = trackIndex;
        try {
            loadIntent.send();
            // Setting this after send() is enough: the hand-over is posted to this main thread and
            // can only run after this method returns.
            resumePending = true;
        } catch (PendingIntent.CanceledException e) {
            resumePending = false;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void playPending(Playlist loaded) {
        // If the loaded playlist has another id, or lacks the index, the play keeps waiting for a
        // later load.
        int index = startPosition != -1 ? startPosition : loaded.getCurrentIndex();
        if (resumePending && pendingPlaylistId.equals(loaded.id) && loaded.isValidIndex(index)) {
            resumePending = false;
            playlist = loaded;
            play(index);
        }
    }

    /**
     * Plays the playlist's track at the index (-1: its current track, or the first one when it has
     * none). A paused current track resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // An invalid index, including -1 when the playlist has no current track, resets and
        // advances to the first track by the playlist's modes. If none is found, nothing plays and
        // no error is sent.
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            if (!playlist.advance(AdvanceReason.MANUAL)) {
                return;
            }
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // Set before the resume check so the playlist's current index follows the track.
        playlist.setCurrentIndex(index);
        // Only a paused player on a track with the same address resumes. Any other case, even the
        // same track while preparing or playing, starts over.
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            currentItem = item;
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // The old player is released before the broadcasts, so listeners asking for the position
        // get -1.
        releasePlayer();
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textChanged);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are read under the playlist's folder. For example, folder "songs" and uri
                // "a.mp3" open "songs/a.mp3".
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // The descriptor is closed once the source is set; the player does not need it
                // afterwards.
                asset.close();
            } else {
                // A file path, an http file or a live stream.
                player.setDataSource(item.uri);
            }
            // Preparing is announced before prepareAsync, so the Playing set in onPrepared always
            // follows it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void pause() {
        // A pause while preparing is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Bound screens keep the service alive past stopSelf.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The next track by the repeat and shuffle modes; in ONE_TRACK mode the same one again.
        if (playlist != null && playlist.advance(AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            // When there is no next track, playback stops and the service ends.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // Stopped goes out first: the screens blank the title on stop, then show the error in it.
    private void fail() {
        // The message is built before stop(), which clears currentItem and would leave the title
        // empty.
        String message = getString(R.string.error_playing_track, getNowPlayingText());
        stop();
        broadcastError(message);
    }

    private boolean isReady() {
        // Preparing does not count, so position and duration stay -1 until playback starts.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the service's state.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
        // The service stays in the foreground while it prepares the next track.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            // Paused and Stopped leave the foreground and remove the notification.
            stopForeground(true);
        }
    }

    // Shows the track playing; a tap opens the screen that owns the playlist.
    private android.app.Notification buildNotification() {
        // Channels exist from O on. The channel is created before each use, and creating it again
        // with the same id keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.playback_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_play_black_24dp)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        try {
            // The playlist id is taken as the class name of the screen to open. String.valueOf
            // turns a null id into "null", which ends in the catch below.
            Intent intent = new Intent(this, Class.forName(String.valueOf(playlist.id)));
            intent.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT refreshes the extras of a pending intent already made for this
            // screen.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        } catch (ClassNotFoundException e) {
            // A playlist of no screen: the notification opens nothing.
        }
        return builder.build();
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // The screens' filters include CATEGORY_DEFAULT, and a filter without it would not match
        // this intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
