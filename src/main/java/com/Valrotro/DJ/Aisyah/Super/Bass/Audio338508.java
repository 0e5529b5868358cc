/*
 * Shows one playlist's tracks in a RecyclerView and lets the user play or pause them through the
 * bound AudioService, with a context menu that opens a per-track info dialog. onCreate asks
 * Audio338508_PlaylistManager to load the saved JSON copy. The manager's broadcasts, heard between
 * onStart and onStop, either start expandPlaylist or install the manager's current playlist in a
 * PlaylistAdapter, and onStop sends the playlist back to be saved. Track info runs in two managed
 * dialogs: choosing the menu item stores pendingItem and shows progress dialog 3, whose
 * onPrepareDialog starts a lookup kept in pendingTask, and showTrackInfo later swaps dialog 3 for
 * info dialog 2. The trackInfo fields feed dialog 2 and are carried across recreation in the saved
 * state bundle.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Screen of the Audio338508 playlist: loaded, expanded and saved by Audio338508_PlaylistManager,
 * played by AudioService; a track's info comes through AudioTrackCallback (a stream's status) or
 * AudioLookupListener (a file's tags).
 */
public class Audio338508 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Service binding and connection
    private AudioService audioService;
    /**
     * Obtained in onCreate and used only to register both receivers in onStart and unregister them
     * in onStop; the broadcasts it carries stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread
     * after the current callback returns; onPrepareDialog and showTrackInfo use it to change
     * dialogs outside dialog preparation.
     */
    private final Handler handler = new Handler();

    // Layout information and playlist
    private View trackInfoView;
    /**
     * Its adapter is set only when playlistReceiver gets a loaded or expanded playlist; before
     * that getAdapter() returns null, which updatePlayPauseButtons checks for.
     */
    protected RecyclerView recyclerView;
    /**
     * Null until the manager broadcasts a playlist; playlistReceiver sets the adapter right after
     * assigning it, so a non-null playlist means the adapter exists, which lets
     * matchServicePlaylist cast it without a null check.
     */
    private Playlist playlist;

    // Saved track information dialog values
    boolean showingTrackInfo = false;
    /**
     * Scroll offset applied to the info dialog's ScrollView after layout; updateTrackInfoViews
     * sets it to 0 for each new track, and it is not in the saved state, so a recreated screen
     * starts at 0.
     */
    int trackInfoScrollY;
    /**
     * Text shown in info dialog 2, written by showTrackInfo and restored in onCreate; a null or
     * empty value hides that field, and a null or empty title shows the track_has_no_title string
     * instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line stream status built by showTrackInfo, or "" when showTrackInfo gets no
     * status.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track metadata task.
    InfoTask pendingTask;
    /**
     * Together with pendingTask (the running lookup, null when none) this is the lookup state; set
     * by onContextItemSelected, possibly to null when getItem finds no track, and cleared by
     * refreshTrackView when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;       // item whose metadata is being retrieved

    /**
     * A live item whose uri equals this value skips MetadataLoader and shows only its basic
     * information; volatile makes a write from another thread visible to the main thread that
     * compares it.
     */
    volatile String lastBadHtml;

    // Implementation - General Activity

    @Override
    protected String getActivityTitleForAnalytics() {
        // Same string resource as the toolbar title set in onCreate.
        return getString(R.string.Audio338508_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first: AndromoActivity.onCreate calls setContentView() and sets up the toolbar,
        // so the views looked up below exist only after it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The toolbar is the support action bar here (isToolbarEnabled is true), so setTitle shows
        // this title on it.
        setToolbarTitle(R.string.Audio338508_activity_title);

        // Expand music player controls
        ((ViewStub) findViewById(R.id.music_controls)).inflate();
        // Play and Pause share onClick, which tells them apart by id; updatePlayPauseButtons keeps
        // only one of them visible.
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        // These screens only play and pause: the other controls and the labels are not shown.
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.seekbar, R.id.time_total,
                R.id.indicator_shuffle, R.id.prev, R.id.next, R.id.indicator_repeat}) {
            findViewById(id).setVisibility(View.GONE);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A vertical list; the adapter arrives later from playlistReceiver.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // After recreation the fields are read back with the keys onSaveInstanceState wrote; the
        // managed info dialog is then prepared from them again, but only while showingTrackInfo is
        // true.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }

        // The playlist is expandable: the saved copy is loaded, or else the tracks are expanded.
        if (!Audio338508_PlaylistManager.isLoadingOrExpanding(this)) {
            // Skipped while the manager is already loading or expanding, so a recreated screen
            // sends no second request; the result arrives as one of the broadcasts
            // playlistReceiver handles.
            startService(Audio338508_PlaylistManager.createLoadIntent(this, "Audio338508_playlist.json"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match those read in onCreate; trackInfoScrollY and the running lookup are not
        // saved.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the toolbar, the music_controls stub and the recycler view that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        // True, so AndromoActivity sets the toolbar as the action bar and, after onCreate,
        // resolves its colours for onToolbarSwatchReady.
        return true;
    }

    /**
     * The resolved toolbar colours are not used on this screen.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textSwatchColor) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 6 is the only group onCreateItemContextMenu adds; items of any other group go to
        // the default handling.
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }

        // Track info; onCreateItemContextMenu stores the track position as the item id.
        pendingItem = playlist.getItem(item.getItemId());
        // The first showDialog(3) builds the progress dialog in onCreateDialog; every call then
        // runs onPrepareDialog, which starts the lookup for pendingItem.
        showDialog(3);
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // When getItem returns null the menu stays empty; otherwise its one item carries the row
        // position as its id, e.g. position 4 gives item id 4, which onContextItemSelected turns
        // back into the track.
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public void onItemClick(int track) {
        // A negative index is ignored, so only a real row starts playback.
        if (track >= 0) {
            playTrack(track);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        // Not a detail screen, so the Up arrow opens a declared parent screen rather than only
        // going back.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // AndromoActivity takes the first of these class names that the manifest declares as the
        // Up target.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The Up arrow shows only when one of those parent classes is declared.
        return new AndromoActivity.ParentChecker().isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False, so AndromoActivity leaves the status bar colour unchanged.
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            // Each creation inflates a fresh layout with no parent and keeps it in trackInfoView,
            // which onPrepareDialog and setTrackInfoField fill.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear the flag, so a later prepare or a recreated
                            // screen does not refill the dialog.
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
            // An indeterminate spinner shown while pendingTask looks up the track.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the lookup.
                    if (pendingTask != null) {
                        // Acts only while a lookup is recorded: it is cancelled, task and item are
                        // dropped, and removeDialog(3) discards the dialog so the next
                        // showDialog(3) builds a new one.
                        pendingTask.cancel(true);
                        clearTrackInfo();
                        refreshTrackView();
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

        // Runs on every showDialog, after onCreateDialog on the first one.
        switch (id) {
        case 2:
            // Fills the view only while showingTrackInfo is true, that is after showTrackInfo or a
            // restored state.
            if (showingTrackInfo) {
                ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                setTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                setTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                setTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                setTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                setTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription);

                // Posted so the scroll runs after layout.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
            break;
        case 3:
            // The dialogs are swapped through the handler, as dialog 3 is not shown yet.
            AudioItem item = pendingItem;
            if (item == null) {
                // With no item, the error runnable, given this screen, is posted instead of a
                // lookup.
                handler.post(new AudioTrackErrorRunnable(this));
            } else if (item.type.isLive()) {
                // A stream whose status page could not be read before shows the basic information.
                if (item.uri.equals(lastBadHtml)) {
                    // A stored failure for this uri means no new lookup: ShoutcastInfo.empty()
                    // makes showTrackInfo use only the item's title and description.
                    showTrackInfo(item, ShoutcastInfo.empty());
                } else {
                    MetadataLoader metadataLoader = new MetadataLoader(new AudioTrackCallback(this, item));
                    // Stored before execute so the progress dialog's cancel and onDestroy can stop
                    // it.
                    pendingTask = metadataLoader;
                    metadataLoader.execute(item.uri);
                }
            } else if (item.isAsset()) {
                // Assets are stored below the playlist folder.
                AssetInfoLoader loader = new AssetInfoLoader(new AudioLookupListener(this, item));
                try {
                    // openFd runs before execute; the path joins folder and uri, e.g. folder
                    // "Audio338508/playlist_816789_697570_338508" and uri "track1.mp3" give
                    // "Audio338508/playlist_816789_697570_338508/track1.mp3". AssetInfoLoader
                    // closes the descriptor when done.
                    loader.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                    // Set only when openFd succeeded; when it throws, no task runs and the setup
                    // runnable is posted instead.
                    pendingTask = loader;
                } catch (IOException e) {
                    handler.post(new AudioTrackSetupRunnable(this, item));
                }
            } else {
                // Neither live nor asset: FileInfoLoader reads the uri as a file.
                FileInfoLoader task = new FileInfoLoader(new AudioLookupListener(this, item));
                pendingTask = task;
                task.execute(item.uri);
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // A lookup still running when the screen is destroyed is cancelled and dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            clearTrackInfo();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE creates AudioService if it is not running; audioService stays null
        // until playerConnection's onServiceConnected runs.
        bindService(new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.audio.action.START", null, this, AudioService.class),
                playerConnection, Context.BIND_AUTO_CREATE);

        // The service's state broadcasts refresh the Play and Pause buttons and the rows.
        IntentFilter audioFilter = new IntentFilter("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.STATE_CHANGED");
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioReceiver, audioFilter);

        // All three playlist broadcasts share the manager's action prefix; registered only while
        // started, so broadcasts sent while stopped are not received here.
        String prefix = Audio338508_PlaylistManager.getActionPrefix();
        IntentFilter managerFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        managerFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        managerFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, managerFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Write the playlist, with its current track, to the file.
        if (playlist != null && !Audio338508_PlaylistManager.isSavingOrExpanding(this)) {
            // Handed to the manager before the SAVE request that names the file; skipped when no
            // playlist is loaded yet or the manager is already saving or expanding.
            Audio338508_PlaylistManager.setCurrentPlaylist(playlist);
            startService(new Intent(Audio338508_PlaylistManager.getActionPrefix() + "action.SAVE",
                    null, this, Audio338508_PlaylistManager.class)
                    .putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME",
                            "Audio338508_playlist.json"));
        }

        // Unbind from the player service, also while the bind onStart asked for is pending.
        unbindService(playerConnection);

        // Matches the two registrations in onStart.
        broadcastManager.unregisterReceiver(audioReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
    }

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any state change of the service refreshes the buttons and redraws the rows.
            updatePlayPauseButtons();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_NOT_LOADED starts expansion; PLAYLIST_LOADED and PLAYLIST_EXPANDED both
            // read the manager's current playlist.
            if ((Audio338508_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                    .equals(intent.getAction())) {
                // When there is no saved copy, the playlist is built from the track resources.
                expandPlaylist();
            } else {
                playlist = Audio338508_PlaylistManager.getCurrentPlaylist();
                // A new adapter each time, with this screen as all three of its listeners and this
                // playlist's row layout; the service's copy is then matched before the buttons are
                // drawn.
                recyclerView.setAdapter(new PlaylistAdapter(Audio338508.this, Audio338508.this,
                        Audio338508.this, playlist, R.layout.audio_list_row_audio338508));
                matchServicePlaylist();
                updatePlayPauseButtons();
            }
        }
    };

    // Click handling methods
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.play) {
            if (playlist != null) {
                // Plays the playlist's current index through playTrack, which sets the start
                // position to 0; nothing happens before a playlist is loaded.
                playTrack(playlist.getCurrentIndex());
            }
        } else if (audioService != null) {
            // Any other clicked view, the Pause button, sends the service its pause action as a
            // start command; ignored before the service is bound.
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
    }

    // Helper methods

    private void expandPlaylist() {
        // The expand request goes to this screen's playlist manager as a started service.
        Intent managerIntent = new Intent(Audio338508_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audio338508_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Names where the playlist's asset tracks sit; case 3 of onPrepareDialog opens assets
        // below this folder. The id is this class's full name.
        builder.folder = "Audio338508/playlist_816789_697570_338508";
        builder.id = this.getClass().getName();
        // The new playlist becomes the manager's current one before the request is sent.
        Audio338508_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set the track lists that need to be loaded.
        managerIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio338508_track_files);
        managerIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio338508_track_titles);
        managerIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio338508_track_descriptions);
        managerIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio338508_track_types);
        // Same file name as the load in onCreate and the save in onStop, so the expanded list
        // becomes the saved copy found next time.
        managerIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME", "Audio338508_playlist.json");

        // Save the expanded track list to the JSON file.
        managerIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // playlistReceiver listens for PLAYLIST_EXPANDED and handles it like a load.
        startService(managerIntent);
    }

    private void playTrack(int trackIndex) {
        // Does nothing until the service is bound; otherwise the service gets this playlist, start
        // position 0 and no pending resume, then a play command naming the track index.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);
        }
    }

    // Shows the field's heading, line and text only when the track info holds a value for it.
    private void setTrackInfoField(int headingId, int lineId, int textId, String text) {
        // Null and "" both give GONE, e.g. the artist heading, line and text vanish together when
        // showTrackInfo sets trackInfoArtist to "".
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    void clearTrackInfo() {
        // With the task dropped, the progress dialog's cancel listener does nothing.
        pendingTask = null;
    }

    /**
     * Called from showTrackInfo before dialog 2 is shown, so the post in onPrepareDialog scrolls
     * to the top.
     */
    void updateTrackInfoViews() {
        // Scroll resets to the top for a new track.
        trackInfoScrollY = 0;
    }

    void refreshTrackView() {
        // A new item is stored only by onContextItemSelected.
        pendingItem = null;
    }

    // Replaces the progress dialog with the track info dialog.
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Task and item are dropped at once, before the posted swap runs.
        clearTrackInfo();
        refreshTrackView();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posted, so the progress dialog is removed outside the dialog 3 preparation that
                // may have called this method.
                removeDialog(3);
                // The check compares by reference against the shared empty instance.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    // With a song title the dialog title gets it after a blank line, e.g. item
                    // title "Radio" and song "Live set" give "Radio", a blank line, "Live set";
                    // with an empty song title it is the item title alone.
                    trackInfoTitle = info.getSongTitle().length() > 0
                            ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                    // Five lines: online when status is non-zero, otherwise offline; current and
                    // unique listeners; peak; maximum; bitrate.
                    trackInfoShoutcast = new StringBuilder()
                            .append(getString(info.status != 0 ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)).append(lineSeparator)
                            .append(getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                            .append(lineSeparator)
                            .append(getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                            .append(getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                            .append(getString(R.string.metadata_bitrate,
                                    Integer.valueOf(info.bitrate))).toString();
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Blank artist, album and year hide those fields in dialog 2.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                updateTrackInfoViews();
                // Set before showDialog(2) because onPrepareDialog fills the view only while it is
                // true.
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference whose get() yields the running service.
            audioService = (AudioService) binder.serviceReference.get();

            // Either call may run before the playlist is loaded; matchServicePlaylist then does
            // nothing and Play is shown.
            matchServicePlaylist();
            updatePlayPauseButtons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    // The service's copy of this playlist, when it plays it, replaces the loaded one, so the rows
    // and Play follow the player; another playlist playing leaves this one showing none as playing.
    private void matchServicePlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                // The adapter gets the same object, so the rows draw from the service's copy.
                playlist = audioService.getPlaylist();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            } else {
                // Marks only the local copy as stopped.
                playlist.playbackState = AudioService.PlaybackState.Stopped;
            }
        }
    }

    // Shows either the play or the pause button, and the play state in the rows.
    private void updatePlayPauseButtons() {
        // Pause shows only while the service plays and its playlist matches this one; otherwise
        // Play shows.
        boolean isPlayingTrack = audioService != null && audioService.isPlaying()
                && playlist != null && playlist.matches(audioService.getPlaylist());
        findViewById(R.id.play).setVisibility(isPlayingTrack ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(isPlayingTrack ? View.VISIBLE : View.GONE);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // Rows are redrawn so they show the current playback state.
            adapter.notifyDataSetChanged();
        }
    }
}
