/*
 * Runs a track-list screen that drives an audio playback service and keeps the list, the transport
 * controls and the service's playlist in step. onCreate either builds the playlist at once from
 * four resource arrays or, when the track list is expandable, asks Audio338507_PlaylistManager to
 * load, expand and save it; the manager's answers arrive as local broadcasts in
 * PlaylistManagerReceiver, which adopts each new playlist. onStart binds AudioService and
 * registers the receivers, onServiceConnected reconciles the two playlists and starts any pending
 * auto-play, and onStop saves, unbinds and unregisters. Shuffle and repeat choices are stored in
 * shared preferences and pushed to both the local and the service playlist. Context-menu actions
 * route ringtone, notification and alarm requests through write-settings and storage permission
 * steps before SetRingtoneService is started, and the track-info dialog is filled by background
 * loaders.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Valrotro.DJ.Aisyah.Super.Bass.AudioService.PlaybackState;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.AdvanceReason;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.BuildMode;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.PlaylistMode;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click handler and as both the item-click and context-menu listener of
 * PlaylistAdapter; refreshListAdapter passes this activity in all three roles.
 */
public class Audio338507 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    // Helper object for looking up parent activities.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // App state

    // String resource id of the label
    int labelResId = -1;

    /**
     * Remembers which context-menu action (1 ringtone, 2 notification, 3 alarm) is waiting for a
     * permission and, next to it, the track position it targets; -1 in either means nothing is
     * pending, and every permission path resets both once it finishes or is declined.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * Last text handed to setTrackTitleText, kept even when the title view is missing; it is saved
     * across recreation and compared against the no_track string to decide whether the title may
     * be replaced.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Properties

    // Single toast reused for status messages
    private Toast toast = null;

    /**
     * Toolbar swatch color, set only when onToolbarSwatchReady receives a value other than -1.
     */
    private int swatchColor;
    /**
     * Tint for the transport buttons and time and title texts; applyColorTheme replaces this
     * default with the toolbar theme's primary text color or with a swatch text color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint used for the shuffle and repeat indicators in their off state; applyColorTheme derives
     * it from the theme and accentColor.
     */
    private int iconColor = 0xdfffffff;

    // Service binding and connection

    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected arrives; it stops onStart
     * from binding twice and lets onStop unbind a connection that is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service between onStop and the next connection.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by cacheConnection; whenever cacheService is null, cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheApi serviceBinding;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the entries that onCreateItemContextMenu adds and the matching
     * handlers in onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Chooses whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean showShareAction = true;

    /**
     * Flipped by each blinker tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity and used to post dialog changes out of loader
     * callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();


    // Layout information

    private View trackInfoView;
    /**
     * View fields are looked up lazily; titleView and seekBar are nulled in onStop, and titleView
     * also in playTrack, so the next use fetches them again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    /**
     * Play and pause buttons share one slot: updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton pauseButton;

    /**
     * Must be present in the layout; onCreate calls setHasFixedSize on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playlists

    private Playlist playlist;


    // Playlist state
    private boolean playlistExpandable;   // Set if playlist can be expanded by playlist manager
    /**
     * Both auto-play fields are consumed by whichever of refreshListAdapter or onServiceConnected
     * first runs with a playlist and a connected service.
     */
    private boolean autoPlayPending;        // Play the first track once the service is connected
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means no explicit track, leaving
     * autoPlayPending to pick track 0.
     */
    private int autoPlayTrack = -1;       // Track to play once the service is connected


    // Saved track information dialog values
    boolean showingTrackInfo = false;
    /**
     * Vertical scroll of the description area, saved only while the info dialog is showing and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The track* strings are filled by setTrackInfo, saved in onSaveInstanceState and read by
     * onPrepareDialog; an empty or null value hides that row.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // Track metadata task.
    InfoTask infoTask;
    /**
     * Non-null while a metadata fetch is running; onSaveInstanceState saves it so that a recreated
     * activity can restart the fetch.
     */
    AudioItem infoItem;       // item whose metadata is being retrieved

    /**
     * Only restored from the saved state; isDifferentHtml compares a stream URI against it, and a
     * match makes the info dialog skip the fetch and show the basic fields.
     */
    volatile String lastHtml;

    /**
     * The refresh menu item whose action view is expanded and collapsed as the busy indicator;
     * null while the menu has no refresh entry.
     */
    private MenuItem refreshItem;

    // Saved or restored instance state
    private boolean progressPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set whenever the playlist is
     * expandable.
     */
    private boolean needRefresh;

    /**
     * Polls the service position once a second while playback runs; updatePlaybackUi starts the
     * chain, and each run reschedules itself only while the service reports playing and the seek
     * bar is still attached.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // After onDestroy clears audioService, a still-queued run ends here without
            // rescheduling.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none to report; the time text then shows
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Update again if still playing.
                if (audioService.isPlaying()) {
                    // Posted on the seek bar rather than the handler, so nulling seekBar in onStop
                    // also ends the chain at its next run.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Implementation - General Activity

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio338507_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio338507_activity_title);

        // Expand music player controls
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        // Layouts without the stub skip this block and rely on the controls already being in
        // place.
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            playerStub.setInflatedId(ViewStub.NO_ID);
            View inflated = playerStub.inflate();
            if (inflated == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // Set up transport buttons

        if (playButton == null) {
            // Play and pause buttons go into fields because updatePlayPauseButtons later toggles
            // their visibility; the other transport buttons only need listeners.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A layout without R.id.recycler makes this call throw, unlike the null-checked transport
        // buttons above.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore instance state

        if (labelResId == -1) {
            // -1 marks the label as unset, so the default label is fetched only once.
            labelResId = SourceLabels.getDefaultId(this);
        }

        // True when the info dialog was showing or a metadata fetch was in progress before
        // recreation; it forces a zero maximum cache age below.
        boolean wasGettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasGettingInfo = showingTrackInfo;
            // Restored so that a stream whose fetch was recorded here is not fetched again after
            // rotation.
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelable saved only while a fetch was running; its presence alone marks
            // wasGettingInfo.
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                wasGettingInfo = true;
            }

            // Get saved track information
            trackTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackYear        = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0 because onSaveInstanceState writes this key only while the info dialog
            // is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text at once so the controls do not flash the placeholder while
            // the service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restores a refresh animation that was requested before the menu existed, so
            // onCreateOptionsMenu can start it.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean playerNotificationStart = false;
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // An intent with no AutoPlayTrack extra yields -1, leaving auto-play to track 0 on a
            // fresh start.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            playerNotificationStart = activityIntent.getBooleanExtra("fromNotification", false);
        }

        // Start playing automatically only on a fresh start that did not come from a notification.
        autoPlayPending = (savedInstanceState == null) && !playerNotificationStart;

        // Initialize playlist
        if (!Audio338507_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability depends only on the track-type and track-file resource arrays; it
            // decides between the manager path and the direct build.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio338507_track_types,
                    R.array.Audio338507_track_files);

            if (playlistExpandable) {
                // Expandable playlists get the refresh menu entry that triggers expandPlaylist.
                needRefresh = true;

                // Accept an older saved playlist unless the track info dialog is involved.
                boolean freeOldTracks = !showingTrackInfo && !wasGettingInfo;
                // 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day; the info-dialog case
                // passes 0 instead.
                long maxCacheAge = freeOldTracks ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxCacheAge);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the folder that asset paths are resolved against in onPrepareDialog and
                // startSetRingtone.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio338507/playlist_816789_697570_338507";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                              R.array.Audio338507_track_files, R.array.Audio338507_track_titles,
                              R.array.Audio338507_track_descriptions, R.array.Audio338507_track_types);
                tracksBuilder.buildMode = BuildMode.AUTOMATIC;
                // Modes come from the stored preferences so a rebuilt playlist keeps the user's
                // shuffle and repeat choices.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id; download-and-play sends it as the
                // PLAYLIST_ID extra.
                tracksBuilder.id = this.getClass().getName();
                playlist = tracksBuilder.build();

                // Attaches the adapter; auto-play usually waits, since the service is bound only
                // later in onStart.
                refreshListAdapter();
            }
        } else {
            // The manager is still busy from an earlier instance, so no new request is sent and
            // its broadcast will deliver the playlist; on a fresh start only the flags are
            // computed, otherwise the restored ones stand.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio338507_track_types, R.array.Audio338507_track_files);
            }

            if (Audio338507_PlaylistManager.isExpanding(this)) {
                // With no menu yet this only sets progressPending, which onCreateOptionsMenu turns
                // into the running animation.
                startRefreshAnimation();
            }
        }


        // Allow the volume of the stream to be adjusted while audio is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner into the content ad container, once here and again from
        // onDelayedAdLoad.
        AdHelper.loadBanner(this, ll);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stays -1 when no default display is available.
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take colors from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyColorTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textSwatchColor) {
        // Color the music controls view with the toolbar swatch color.
        if (toolbarSwatchColor != -1) {
            // A swatch of -1 means none was found; the controls then keep their layout background.
            swatchColor = toolbarSwatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        // Apply the text color to controls.
        applyColorTheme(textSwatchColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt from the menu resource each time, then trimmed: share and refresh are removed
        // when not wanted.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists; refreshItem is kept so the
        // animation methods can expand and collapse its action view.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // Start the refresh animation if it was requested before the menu existed.
            if (progressPending) {
                // Picks up an animation requested before the menu existed; startRefreshAnimation
                // clears progressPending once the item is present.
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked submenu entries always reflect the stored
        // modes, including changes made with the indicator buttons.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                PlaylistMode mode = getShuffleMode();
                // Only SEQUENTIAL maps to the off entry; every other shuffle mode checks the on
                // entry.
                int id = (mode == PlaylistMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleSubMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Any unexpected repeat mode falls back to checking the off entry.
                switch (mode) {
                default:
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }

                MenuItem checkedItem = repeatSubMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.refresh:
            // Saves the scroll position first, since the expanded playlist replaces the adapter's
            // data and refreshListAdapter scrolls back to the saved index.
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        case R.id.share:
            String areaText;
            // Text comes from the service only when it has a track; otherwise from the local
            // playlist's current item; otherwise a label-based placeholder.
            if (audioService != null && audioService.hasTrack()) {
                // Add track title
                areaText = "";
                String trackTitle = audioService.getNowPlayingText();
                // The service's placeholder title is not shared as if it were a real track.
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    areaText = getString(R.string.listening_to, trackTitle);
                }

                // Add the URI of external items.
                AudioItem audioItem = audioService.getCurrentItem();
                // A shareable item adds its URI after the title text, separated by a space; for
                // example, a title "Song" and URI U give the listening_to text for Song, then "
                // U".
                if (audioItem != null && audioItem.isShareable()) {
                    if (areaText.length() > 0) {
                        areaText += " ";
                    }

                    areaText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                // getNowPlayingText returns an empty string for an item with neither title nor
                // URI, which falls through to the placeholder below.
                areaText = getNowPlayingText(audioItem);
            } else {
                areaText = "";
            }

            // Use placeholder text if nothing is playing right now.
            if (areaText.length() == 0) {
                // Placeholder: the source label wrapped in the listening_to string.
                String titleText = SourceLabels.getLabel(this, labelResId);
                areaText = getString(R.string.listening_to, titleText);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, areaText);
            startActivity(intent);

            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
            break;
        case R.id.shuffle_mode_off:
            // The shuffle cases leave handled false, so the item is also passed to the superclass
            // and its result is returned.
            setShuffleMode(PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat changes are applied only with a local playlist; a null message means
            // setRepeatMode shows no toast.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.stop:
            // Without a bound service the stop request is dropped, yet the item still counts as
            // handled.
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        // Items handled here return true; all others go to the superclass.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position, because every context entry is added with the
        // position as its id and the action code as its group.
        int id = item.getItemId();
        // -1 is not a track position, so such items go straight to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // onCreateItemContextMenu stores the track position as the item id, so it is read back here.
        int position = id;

        // Groups 1 to 3 share one permission flow: where system settings are writable (always
        // before Android M) it goes to the storage-permission step, otherwise the user is sent to
        // the settings screen and onActivityResult resumes the action.
        switch (item.getGroupId()) {
        case 1:
            // Ringtone
            if (ringtoneEnabled) {
                if (canWriteSystemSettings()) {
                    setAudioWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;
        case 2:
            // Notification
            if (notificationEnabled) {
                if (canWriteSystemSettings()) {
                    setAudioWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;
        case 3:
            // Alarm
            if (alarmEnabled) {
                if (canWriteSystemSettings()) {
                    setAudioWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;
        // Builds share text for the selected track with the same placeholder fallback as the
        // toolbar share action.
        case 4:
            // Share the selected track.
            if (shareEnabled) {
                Intent sendIntent = null;
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String areaText = getNowPlayingText(audioItem);

                        // Use placeholder text if there is no track text.
                        if (areaText.length() == 0) {
                            String titleText = SourceLabels.getLabel(this, labelResId);
                            areaText = getString(R.string.listening_to, titleText);
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, areaText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                    }
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
            break;
        case 6:
            // Track info
            if (playlist != null) {
                // infoItem must be set before showDialog, because onPrepareDialog for dialog 3
                // reads it to start the loader.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    infoItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        // Download and play: only remote, non-live items; the cache service receives a pending
        // intent that starts AudioService on this track once it is called.
        case 11:
            // Download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                    // Each pending intent gets a fresh request code from RequestCodes, so it stays
                    // distinct instead of matching an earlier pending intent.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio338507_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TITLE", title);
                    }
                    // A nested pending intent that reloads the saved playlist file is packed into
                    // the play intent alongside the track index and playlist id.
                    Intent loadIntent = Audio338507_PlaylistManager.createLoadIntent(this,
                            "Audio338507_playlist.json");
                    playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // Without a pending intent nothing can start playback, so the download is not
                    // started at all.
                    if (playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service is called directly; otherwise the same request goes
                    // out as a DOWNLOAD intent with AUTOPLAY set.
                    if (cacheService != null) {
                        cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                    } else {
                        Intent cacheIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(cacheIntent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        // Plain download of a remote, non-live item, with AUTOPLAY false when sent as an intent.
        case 12:
            // Download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem.uri);
                    } else {
                        Intent cacheIntent = new Intent(
                                "com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.FROM_URI",
                                audioItem.uri);
                        cacheIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        // Cancelling needs a bound cache service; no intent-based fallback exists for it.
        case 13:
            // Cancel download
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        // Both play entries start the selected track through playTrack.
        case 14:
        case 15:
            // 14 = menu item for streams
            // 15 = menu item for files
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when this playlist is the service's and the position is its
        // current track; any other pick is ignored but still reported as handled.
        case 16:
            // Pause, only if the track is the current one of the playing playlist.
            if (audioService != null && playlist != null) {
                if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                    // Resetting startPosition and the resume flag keeps a later play from resuming
                    // at an old position.
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
        case 17:
            // Stop, only if the track is the current one of the playing playlist.
            if (audioService != null && playlist != null) {
                if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
        // Restart: the playing track seeks to 0 and its stored cache progress is cleared; for any
        // other track only the cache progress is cleared, and that needs a bound cache service.
        case 18:
            // Restart the track from the beginning.
            if (audioService != null && playlist != null) {
                boolean reset = false;
                if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                    }

                    reset = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(position), 0);
                    reset = true;
                }

                // The list is redrawn only when something was reset, so its progress indicators
                // update.
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached copy, directly through a bound cache service or through a DELETE
        // intent.
        case 19:
            // Delete download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCached(audioItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        // Unknown groups go to the superclass; all handled groups return true.
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for a missing playlist or an out-of-range position.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        // Only a resolvable item gets the track-info entry (group 6); otherwise the header falls
        // back to a generic title.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony; hasTelephony also counts a missing telephony manager
        // as present.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int track) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (track < 0) {
            return;
        }

        playTrack(track);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Does nothing and does not call the superclass.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always yields "audio_event": "Audio" in lower case plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are managed by the activity: onCreateDialog runs once per id and onPrepareDialog
        // before every showDialog, so dialog 2 keeps one trackInfoView for its lifetime.
        switch (id) {
        case 2:
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
            // fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag stops onSaveInstanceState from saving the dialog
                            // as open and onPrepareDialog from refilling it.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        case 3:
            // Indeterminate progress shown while a metadata loader runs; onPrepareDialog, not this
            // method, starts the loader.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the loader and clears its state; removeDialog makes the
                    // next showDialog(3) build a fresh dialog.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        infoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Case 2 fills the info dialog from the saved track* fields; case 3 starts the loader
        // matching the item.
        switch (id) {
        case 2:
            // Fields are filled only while the dialog is meant to be showing, which includes a
            // dialog restored after recreation.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        titleTextView.setText(trackTitle != null && trackTitle.length() > 0
                                ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    // Set the artist field, showing it if the track info contains one.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    // Artist, album, year, stream info and description each show or hide their
                    // heading, divider and text together, keyed on whether the value is non-empty.
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the album field, showing it if the track info contains one.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the year field, showing it if the track info contains one.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the Shoutcast information field, showing it if the track is a stream.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description field.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog is laid out; before
                            // layout the scroll range is not yet known.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case 3:
            // Captured in a final local so the posted runnables below see this item even after
            // infoItem is cleared.
            final AudioItem item = infoItem;
            if (item != null) {
                // Live streams go to the metadata fetch; files and assets go to a file-info
                // loader.
                if (item.type.isLive()) {
                    String streamUri = item.uri;

                    // A null URI, or one equal to lastHtml, skips the network fetch and shows the
                    // basic fields only.
                    if (isDifferentHtml(streamUri)) {
                        infoItem = item;
                        // The loader's result reaches Audio338507FetchListener; infoTask is kept
                        // so dialog cancel and onDestroy can cancel it.
                        MetadataLoader metadataLoader = new MetadataLoader(new Audio338507FetchListener(this, item));
                        infoTask = metadataLoader;
                        metadataLoader.execute(new String[]{streamUri});
                    } else {
                        // Fetching failed for this stream before: show the basic information.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    infoItem = item;

                    // Asset and external-file loaders report to the same callback.
                    TrackInfoListener fileListener = new Audio338507TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        // Local assets

                        AssetInfoLoader loader = new AssetInfoLoader(fileListener);
                        // Stored before the asset is opened so that a failing open can clear it
                        // again.
                        infoTask = loader;
                        try {
                            String path = item.uri;

                            // Assets are stored below the playlist folder, if any; the playlist is
                            // still loading when a rotation brings this dialog back.
                            String baseFolder = playlist != null ? playlist.folder : "Audio338507/playlist_816789_697570_338507";
                            // Assets live below the playlist folder; for example, folder F and URI
                            // track.mp3 open F/track.mp3, and an empty folder uses the URI as is.
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                path = baseFolder + "/" + path;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor.
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and the basic info dialog is
                            // shown instead.
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                // Posted so the progress dialog is removed after this
                                // onPrepareDialog call returns rather than during it.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // External files

                        FileInfoLoader task = new FileInfoLoader(fileListener);
                        infoTask = task;
                        // External files are read by path from the item's URI.
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to describe, a posted runnable shows the unable-to-get-info toast.
                if (handler != null) {
                    handler.post(new Audio338507UnableToastRunnable(this));
                }
            }
            break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same container that onCreate used.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata loader and drops the service reference; the binding itself
        // is released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        infoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is running; onCreate treats its presence as an interrupted
        // fetch.
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }

        // Saved under the same key that onCreate reads back.
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the dialog shows; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The track* fields are saved unconditionally so a restored dialog 2 can be refilled in
        // onPrepareDialog.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Carries the pending-animation and refresh-entry flags across recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart; a fixed list built in onCreate needs no
        // reload.
        if (playlistExpandable) {
            AdHelper.refresh();

            // The manager's last finished state picks the step: after an expansion the list is
            // expanded again; after a save it is reloaded with a one-day (86,400,000 ms) maximum
            // age; any other state leaves it alone.
            PlaylistManagerStatus playlistManagerStatus = Audio338507_PlaylistManager.getStatus(this);
            if (playlistManagerStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistManagerStatus == PlaylistManagerStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000L);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start so a preference change takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while already bound or while a bind is pending; playTrack uses the
        // same guard flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player type travel in the intent used to bind.
            Intent audioIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);
            // The connection arrives asynchronously in playerConnection.onServiceConnected.
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered and nulled in onStop, so a
        // repeated onStart never registers twice.
        if (audioReceiver == null) {
            IntentFilter audioFilter;
            audioFilter = new IntentFilter("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        // Listens for the ringtone service's success and error actions.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter;
            ringtoneFilter = new IntentFilter("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Listens for the playlist manager's load, save, expand and error results.
        if (playlistReceiver == null) {
            IntentFilter managerFilter;
            managerFilter = new IntentFilter("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, managerFilter);
        }

        // Before the service connects, this shows disabled controls and the no_track title;
        // onServiceConnected refreshes the view again.
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position and playlist state on every pause, so refreshListAdapter
        // can scroll back later.
        savePlaybackState();

        // Cleared here so the flag is true only between a retain call and the next pause.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are written to the JSON file, unless the manager is already saving
        // or expanding one.
        if (playlistExpandable) {
            // Write the playlist to a file if it is expandable.
            if (!Audio338507_PlaylistManager.isSavingOrExpanding(this)) {
                // Saving hands the current playlist to the manager through its static slot before
                // the save intent starts.
                savePlaylist();
            }
        }

        // Cancelling the sync task keeps it from touching the cache and list after the activity
        // stops.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the player service, also while the bind is still pending.
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that never connected; both flags are reset so onStart
            // binds anew.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are removed and nulled so onStart registers them again.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so their next use looks the views up again.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears progressPending, so the animation is not
        // resumed from this request.
        stopRefreshAnimation();
        // onServiceConnected starts blinking again after the next bind.
        blinker.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes equal the action types 1 to 3, because setAudioWithPermission passes the
        // type as the request code.
        switch (requestCode) {
        case 1:
            // ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Uses the position saved when the request was made; a denied or empty result sets
                // nothing.
                startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            // notification
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            // alarm
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Pending state is cleared after every result, including denials and codes handled by the
        // superclass.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen in
        // requestWriteSettingsPermission.
        if(requestCode == 50){
            // The permission is checked again rather than trusting resultCode, and the action
            // resumes only if both pending values are still set.
            if(canWriteSystemSettings()){
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    setAudioWithPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles state, position, now-playing-text and error broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service's playlist matches this one, so playback
            // of another playlist never changes these controls.
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            // The state extra must name a PlaybackState constant; valueOf throws on a null or
            // unknown name.
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.STATE_CHANGED".equals(action)) {
                // Get the new playback state.
                String stateName = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.STATE");
                intent.getIntExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);

                PlaybackState playerState = PlaybackState.valueOf(stateName);
                switch (playerState){
                // Preparing shows the pause button and zeroes the progress even before playback
                // actually begins.
                case Preparing:
                    if (audioService != null)
                        setTrackTitleText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped clears the title unless it already shows no_track.
                case Stopped:
                    resetProgress();

                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                // Playing runs the full refresh, which also restarts progressUpdater.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and blinks the current time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Update the adapter for all states, to change the state icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn for every state so each row's state icon follows playback.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and current time; a missing extra counts as
                // 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Clear the text if stopped.
                    if (audioService != null &&
                            audioService.getPlaybackState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if (!"com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED has no branch of its own; only ERROR reaches here, and a null
                // message leaves the title as it is.
                String message = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, and a load miss triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Incoming playlists come from the manager's static current-playlist slot, not from
            // the broadcast intent.
            Playlist incomingPlaylist = null;

            // copyPlayerStartState is computed against the old playlist before it is replaced; the
            // service is handed the new list only if it had none or was playing the old one.
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps playing this playlist if it has none or the same one.
                boolean copyPlayerStartState = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The stored modes override whatever modes the loaded file carried.
                RepeatMode oldRepeatMode = getRepeatMode();
                PlaylistMode oldShuffleMode = getShuffleMode();

                incomingPlaylist = Audio338507_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Gives the service the new playlist with its current track located by
                    // adoptPlaylist; the copy step below then repeats the hand-off for a service
                    // that was on the old list.
                    adoptPlaylist(playlist);

                    refreshListAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the playlist back with the current modes.
                    savePlaylist();

                    if (copyPlayerStartState) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws the controls and restarts blinking if the adopted playlist is the
                    // one paused in the service.
                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the track list is built again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as the loaded case, without saving, since an expansion already
                // saves when SAVE_AFTER_EXPANDING is set.
                boolean copyPlayerStartState = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                RepeatMode oldRepeatMode = getRepeatMode();
                PlaylistMode oldShuffleMode = getShuffleMode();

                incomingPlaylist = Audio338507_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    adoptPlaylist(playlist);

                    refreshListAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (copyPlayerStartState) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops even when no playlist arrived.
                stopRefreshAnimation();
            } else if (!"com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistManagerStatus constant; only
                // ERROR_EXPANDING has an effect, stopping the refresh animation.
                String statusName = intent.getStringExtra(
                        "com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistManagerStatus status =
                            PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Synchronizes the cache state of the playlist's tracks with the cache and player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio338507 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and calls into the cache and audio services from there.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is reconciled without a playlist and a bound cache service; changed then
            // stays false.
            if (currentPlaylist != null && activity.cacheService != null) {
                // keepCached decides whether downloaded files stay locked in the cache;
                // autoDownload decides whether queued items start downloading.
                boolean keepCached = CachePolicy.keepCached();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another playlist is playing, an empty item stands in for the current
                    // track.
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item so onStop can end it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        boolean isCurrentTrack = track.matches(currentItem);
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A locked item stays locked only while keepCached holds and its file
                            // still exists; otherwise it is unlocked.
                            if (cacheItem.locked) {
                                if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setItemLocked(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded, unlocked item is locked when it should be kept and
                                // its file exists, or reset to NONE otherwise; either way the list
                                // must be redrawn.
                                if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemLocked(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items are downloaded only when auto-download is enabled and
                            // the track is remote and not live.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (track.isRemote() && !track.type.isLive()) {
                                    activity.cacheService.downloadFile(track.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingPlaylist || !isCurrentTrack)) {
                                // A playing or streaming mark on any track other than the current
                                // one of this playing playlist is turned into STOPPED.
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track is then marked STREAMING or PLAYING while the service
                        // plays, or PAUSED while it is paused; in any other state its mark is left
                        // as it is.
                        if (isPlayingPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the lock reconciliation runs; playback
                    // marks are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.locked) {
                                if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemLocked(uri, false);
                            } else {
                                // Unlocked items that are not DOWNLOADED are skipped here.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemLocked(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            // The flag tells onPostExecute whether the list must be redrawn.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list alone; for example, one newly
            // locked download gives true and a single redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Click handling methods
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; an unknown id does nothing.
        if (view == null)
            return;

        int buttonId = view.getId();

        // Play hands the local playlist to the service and plays its current index, or index 0
        // without a playlist; with no bound service the click does nothing.
        if (buttonId == R.id.play) {
            Intent intent;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);

                startService(intent);
            } else {
                return;
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (buttonId == R.id.pause) {
            Intent intent;
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            } else {
                return;
            }
            startService(intent);
        } else if (buttonId == R.id.stop) {
            Intent intent;
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            } else {
                return;
            }
            startService(intent);
        } else if (buttonId == R.id.prev) {
            // When this playlist is the service's, the service moves the track; otherwise only the
            // list selection moves, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // Only move the selection in the list.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // Only move the selection in the list.
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Cycle through the repeat modes.
            RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    // Helper methods

    private void expandPlaylist() {
        // Builds a playlist with folder, modes and id but no tracks, and installs it as the
        // manager's current playlist for the manager to fill.
        Intent managerIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio338507_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio338507/playlist_816789_697570_338507";
        builder.buildMode = BuildMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        // Set before startService so the manager finds this shell when it runs.
        Audio338507_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set the track lists that need to be loaded.
        managerIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio338507_track_files);
        // The manager receives resource ids, not track data, and reads the arrays itself.
        managerIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio338507_track_titles);
        managerIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio338507_track_descriptions);
        managerIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio338507_track_types);
        managerIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME", "Audio338507_playlist.json");

        // Save the expanded track list to the JSON file.
        managerIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The manager answers with PLAYLIST_EXPANDED or an ERROR broadcast, either of which stops
        // the animation started here.
        startService(managerIntent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // Saving goes through the manager's static slot, so the slot is filled before the SAVE
        // intent starts.
        Intent managerIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager.action.SAVE",
                null, this, Audio338507_PlaylistManager.class);
        managerIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME", "Audio338507_playlist.json");
        Audio338507_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Stores the pending action and explains the request; confirming opens the system screen that
     * grants this package write access to system settings.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // type: ringtone, notification, alarm
        // index: track position in current playlist

        pendingPermissionType = type;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings page for this app only.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            // The result returns to onActivityResult under request code 50.
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            // Declining or dismissing the dialog drops the pending action.
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                        }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second permission step: external-storage write access, requested with the action type as the
     * request code so onRequestPermissionsResult knows which sound to set.
     */
    private void setAudioWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;

        // Missing permission either shows an explanation first or asks at once; the pending fields
        // carry the action to the result callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request permission from user, explaining it first if needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the pending type at click time as the request code.
                            ActivityCompat.requestPermissions(Audio338507.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                        }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // If the permission was already granted, call the handler here.
            switch (type) {
            // Permission is already granted, so the chosen sound is set immediately and the
            // pending state is cleared.
            case 1:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream, and telephony for ringtones; each failure shows a toast and stops.
     */
    private void startSetRingtone(int positionInList, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range position resolves to null and reports the could-not-get-item error.
        AudioItem audioItem = playlist.isValidIndex(positionInList) ?
                playlist.getItem(positionInList) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (audioItem.type.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSetTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds can still be set on devices without telephony; only the
        // ringtone is refused.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist folder for resolving asset paths, and the
        // RingtoneManager type.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.AUDIO_ITEM",
                audioItem);
        ringtoneIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        ringtoneIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        startService(ringtoneIntent);
    }

    /**
     * Maps a RingtoneManager type to its display label for the error toasts.
     */
    private String getSetTypeLabel(int type) {
        int typeResourceId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeResourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeResourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeResourceId = R.string.alarm_sound;
            break;
        default:
            // Callers only pass the three RingtoneManager types handled above.
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeResourceId);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True whenever the service's playlist matches this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * False for a null URI or one equal to lastHtml; both cases show the info dialog without
     * fetching.
     */
    private boolean isDifferentHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks that the resolved file
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Before Android M no special permission is needed, so this returns true.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * These setters look their view up lazily and do nothing if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons still see the
     * latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Zeroes the bar and time text, as when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Blinking stops in stopBlinking, in onStop and in the Preparing and Playing state handlers.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Also forces the time text visible, so stopping mid-blink never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise progressPending asks
     * onCreateOptionsMenu to start it later.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenActionReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            // Start it once the menu item exists.
            startProgressWhenActionReady = true;
        }

        progressPending = startProgressWhenActionReady;
    }

    /**
     * Clears progressPending even without a menu item, cancelling a deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxCacheAge) {
        Intent managerIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338507.PlaylistManager.action.LOAD",
                null, this, Audio338507_PlaylistManager.class);
        managerIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME", "Audio338507_playlist.json");
        managerIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxCacheAge);
        startService(managerIntent);
    }

    /**
     * Set from the display rotation in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;

    /**
     * Moves the local current index, then plays only if the adapter resolves the item and a
     * service is bound; with no adapter nothing is sent but the index has still moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter, so the adapter must already be attached.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        // The service is handed this playlist and its start position and resume flag are reset, so
        // the track begins from its start.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // A null titleView makes updatePlaybackUi replace the title with the service's
            // now-playing text.
            titleView = null;

            // When the connection has dropped, the play intent is also used to bind;
            // onServiceConnected then refreshes the controls, so this returns early.
            if (!serviceBound) {
                bindRequested = true;

                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    // Sets up the list adapter for the current playlist and starts any pending auto play.
    private void refreshListAdapter() {
        // Without the recycler view nothing is attached and no auto-play happens.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio338507));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The index comes from the activity's own preferences, written by savePlaybackState, not
        // from the shared app preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a bound service; without them the pending flags stay
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            // The check reads isStopped() || (isPaused() && !isSamePlaylist): a stopped service,
            // or one paused on another playlist, starts the track, while a paused same playlist or
            // any playing service is left alone.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing more to do here.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared once the service was consulted, whether or not a track was started.
            autoPlayPending = false;
        }
    }

    // Hands a newly loaded playlist to the service, keeping the current track if possible.
    private void adoptPlaylist(Playlist newPlaylist) {
        // Gives the service the new playlist while keeping its current track where possible; when
        // the service plays some other playlist, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The shared playlist state is refreshed before the comparisons below.
                Playlist.refreshShared();
                // If the service already holds the local object, it is replaced directly without
                // index matching.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service playlist that matches neither the old object nor the new list is
                    // left playing, and the method returns without handing anything over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is reused when it still points at the
                    // playing item; otherwise the item is looked up in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Lookup first by item, then by URI; for example, a track moved from
                            // position 3 to 4 that only matches by URI gets index 4.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's playback state so row icons match
                // immediately.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no playlist of its own is simply handed the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Context menu handling methods
    private String getNowPlayingText(AudioItem audioItem) {
        // Title followed by album, artist and year in parentheses.
        String titleText = "";
        // Builds title text in the form title (album, artist, year), keeping only the non-empty
        // parts; for example title T, no album, artist R and year Y give "T (R, Y)".
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String displayTitle = title;
                // Without album, artist or year the title stands alone, with no parentheses.
                if (hasAlbum || hasArtist || hasYear ) {
                    displayTitle += " (";
                    if (hasAlbum) {
                        displayTitle += album;
                        if (hasArtist) {
                            displayTitle += ", " + artist;
                        }
                        if (hasYear) {
                            displayTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        displayTitle += artist;
                        if (hasYear) {
                            displayTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        displayTitle += year;
                    }
                    displayTitle += ")";
                }

                // Shareable items add their URI after a space.
                if (audioItem.isShareable()) {
                    if (displayTitle.length() > 0) {
                        displayTitle += " ";
                    }
                    displayTitle += audioItem.uri;
                }

                titleText = displayTitle;
            } else {
                // An item without a title falls back to its URI.
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    titleText = audioItem.uri;
                }
            }
        }

        // Empty text returns an empty string rather than an empty listening_to sentence, so
        // callers can test length to choose a placeholder.
        return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : "";
    }

    // Fills the track info dialog fields.
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Fills the dialog fields from the item and, when available, the fetched stream info.
        String shoutcastText;
        // The empty info instance is recognised by identity and treated like null.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is placed under the item title after two line separators.
            trackTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // The stream block has five lines: online or offline (status other than 0 counts as
            // online), current and unique listeners, peak, max, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        // Artist, album and year are always cleared, so those rows stay hidden in the dialog.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    // Replaces the progress dialog with the track info dialog.
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the fetch state at once, so cancel and save paths stop treating a fetch as
        // running; the dialog swap itself is posted to the handler.
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            // Posted so it can be called from loader callbacks and still change dialogs on the
            // activity's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // A new dialog starts at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                // Each tick flips the current-time text between visible and invisible; the timer's
                // pace is set by BlinkTimer.
                @Override
                public void run() {
                    // Ticks before the time view has been looked up do nothing.
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The bound service comes from a reference held by the binder; a null result leaves
            // the playlist reconciliation below skipped.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            // Marks the bind complete; bindRequested stays set until onStop clears both.
            serviceBound = true;

            // Shows the live state of the service as soon as it connects.
            updatePlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlinking();
            }

            // Use the service's playlist if it is the same one, otherwise give it ours.
            if (playlist != null && audioService != null) {
                // Reconciles playlists: a non-empty service playlist that matches ours replaces
                // the local one, so both share one object; an empty or missing one is given ours;
                // a non-matching one is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Sharing the service's object lets later local changes such as shuffle
                        // and repeat reach it directly.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service is given the local playlist, with a clean start position and no
                    // pending resume.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }

                // Auto-play runs here when refreshListAdapter had no service yet; an explicit
                // track wins over track 0, and both flags are cleared either way.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored modes after reconnection.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            // Selects the shared cache file, then merges this activity's own cache file into it.
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio338507_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceBinding = null;
        }
    };

    // Shows either the play or the pause button.
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this playlist; otherwise the
        // play button shows.
        boolean isPlayingTrack = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Updates the player controls to the current playback state. If this
    // playlist is not playing, it disables the controls.
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, after onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or with the service on another playlist, the controls are
            // disabled and show zero times and the no_track title.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);

                // Without a track the bar stays enabled at 0 and the times are left as they are.
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so progress values are positions
                    // in the same unit.
                    seekBar.setMax(audioService.getDuration());

                    int position;

                    // The title is replaced only when the title view was reset or still shows the
                    // placeholder, so newer broadcast text is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());
                    position = audioService.getCurrentPosition();
                    String timeText;
                    // -1 from the service means no position or duration is known; both are shown
                    // as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // Starts the once-a-second progress updates; progressUpdater keeps posting
                    // only while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time text follows
                        // the drag even when the service plays something else.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL; valueOf throws on a stored name that is not a
     * PlaylistMode constant.
     */
    private PlaylistMode getShuffleMode() {
        PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name());
            shuffleMode = PlaylistMode.valueOf(shuffleName);
        }
        // The playlist, service and SEQUENTIAL fallbacks apply only when no preferences object was
        // returned.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default and last fallback.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * App-wide preferences hold the shuffle and repeat modes; the list index and player state go
     * to the activity's own preferences instead.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.Valrotro.DJ.Aisyah.Super.Bass.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void applyColorTheme(int color) {
        // -1 takes the primary text color of the toolbar theme; if the theme attribute does not
        // resolve, accentColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // iconColor starts as the accent and becomes the theme's secondary text color, derived
        // from the accent, when a toolbar theme resolves.
        iconColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }

        // Transport buttons and the title and time texts get the accent; the shuffle and repeat
        // indicators get iconColor until their update methods retint them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Picks the repeat drawable and tint for the mode: off uses iconColor, the repeat modes use
     * the accent.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon == null) {
            return;
        }

        int color;
        switch (repeatMode) {
        case OFF:
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = iconColor;
            break;
        case ONE_TRACK:
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = accentColor;
            break;
        // The colorPrimary filter set here is replaced by the accent filter applied after the
        // switch.
        case ALL_TRACKS:
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = accentColor;
            break;
        default:
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and the local playlist, then updates the icon, stores the
     * mode and shows the optional toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Persist the value regardless of whether the service is bound.
        SharedPreferences prefs = getAppPrefs();
        // Stored whether or not the service is bound, so getRepeatMode and later sessions see it.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sequential restores the plain shuffle drawable with iconColor; SHUFFLE keeps the current
     * drawable tinted with the accent.
     */
    private void updateShuffleIcon(PlaylistMode shuffleMode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon == null) {
            return;
        }

        int color;
        switch (shuffleMode) {
        case SEQUENTIAL:
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = iconColor;
            break;
        case SHUFFLE:
            color = accentColor;
            break;
        default:
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to both playlists, shuffling each when switching to SHUFFLE, then updates
     * the icon, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(PlaylistMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Only turning shuffle on reorders; switching to SEQUENTIAL just changes the mode
            // field.
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist can be a separate object from the local one, so it is updated as
        // well.
        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service's playlist unless it already follows ours.
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                // The service's list is shuffled unless it is already shuffled like ours, so a
                // list shared with the local playlist is not reordered twice.
                if (playlist == null ||
                        !servicePlaylist.isShuffledLike(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the shuffle setting to the persisted settings.
        SharedPreferences prefs = getAppPrefs();
        // Stored in the app preferences that getShuffleMode reads back.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One toast is reused, so quick repeated taps replace its text instead of queueing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // Save the scroll position (index of top item) and the
        // state of the player.
        int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1), as with an empty or unlaid list, is stored as 0 so scrollToPosition
        // later gets a valid index.
        if (topItemIndex == RecyclerView.NO_POSITION) {
            topItemIndex = 0;
        }

        // Uses the activity-private preferences that refreshListAdapter reads for listIndex.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null)
            editor = prefs.edit();

        if (editor != null) {
            editor.putInt("listIndex", topItemIndex);

            if (playlist != null) {
                // The playlist's playback state must be non-null, since its name is stored
                // together with the current track index.
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            editor.commit();
        }
    }

}
