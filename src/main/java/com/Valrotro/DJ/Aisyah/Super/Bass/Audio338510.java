/*
 * Shows a playlist of audio tracks and controls its playback through a bound AudioService, with
 * play, pause, seek, previous, next, shuffle, repeat, track info, share, ringtone and cache
 * actions. The playlist is either built from resource arrays or obtained from
 * Audio338510_PlaylistManager through LOAD, EXPAND and SAVE intents. Replies to those intents
 * reach PlaylistManagerReceiver and pass through syncServicePlaylist and refreshPlaylistView.
 * Commands go to the service as startService intents, while state, position and text come back
 * through AudioServiceReceiver, which ignores them unless isPlayingPlaylist holds. Binding and
 * receivers exist only between onStart and onStop, so audioService and the cached views can be
 * stale or null, and shuffle and repeat modes kept in shared preferences override any loaded
 * playlist.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

public class Audio338510 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
     * refills it on every showing, including the re-showing the platform performs for managed
     * dialogs after the activity is recreated.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_INFO = 3;

    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; isParentReachable passes it this activity and the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Set in onServiceConnected and cleared only in onDestroy. After onStop unbinds, it can still
     * point at the service while serviceBound is false, and playTrack relies on that to send its
     * intent and bind again.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop unbinds, so onStart does not bind a second time
     * while the first connection is still pending. onServiceDisconnected clears serviceBound but
     * leaves this flag set.
     */
    private boolean bindRequested = false;
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that reconciles cache flags with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set when cacheConnection connects. While it is null, downloads and deletes fall back to
     * intents sent to AudioCacheService, cancelling a download is skipped, and isCachedFilePresent
     * returns false.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheRef;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown by the track info dialog. showTrackInfo fills them and
     * onPrepareDialog renders them. They are saved in the instance state, so a dialog reopened
     * after rotation has the same content and position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the wait dialog is fetching, and the loader doing the work.
     * showTrackInfo, the wait dialog's cancel and onDestroy clear them. pendingItem is also saved
     * in the instance state, so the fetch restarts after a rotation.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;
    /**
     * URI compared by isNewHtml to decide whether live stream metadata is fetched again; it is
     * carried across restarts in the instance state.
     */
    volatile String lastHtml;
    /**
     * Source whose label fills in share text when an item gives none; -1 means unset, and onCreate
     * replaces it with SourceLabels.getDefaultId.
     */
    int sourceId = -1;
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
     * restarts. updateSeekBar and the stop handling compare it with the no_track string to decide
     * whether to overwrite the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh menu item whose action view is expanded while the playlist is being expanded. It is
     * null before the menu exists and when the menu drops the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Whether the track types and files allow the playlist to be expanded by the manager. It
     * decides between loading through the manager and building from resources, and whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * When set, the first of refreshPlaylistView and onServiceConnected to have both a playlist
     * and a service starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean startPending;
    /**
     * Refresh animation asked for before refreshItem existed; onCreateOptionsMenu starts it once
     * the item is found. Saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across restarts.
     */
    private boolean needRefreshAction;
    /**
     * Ringtone request carried across dialogs, permission prompts and the system settings screen:
     * the type (1 ringtone, 2 notification, 3 alarm) and the playlist row. A value of -1 in either
     * field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reusable toast, so repeated shuffle and repeat messages replace the visible text instead
     * of queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. Both start at the same literal, and
     * applyToolbarColor replaces them from the theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * These flags gate which context menu entries are offered and whether their selections are
     * acted on; shareActionEnabled instead controls the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Handler tied to the thread that constructs the activity, the main thread; dialog work is
     * posted through it so it runs there.
     */
    private final Handler handler = new Handler();
    private boolean timeVisible = false;
    // toggles the current time view on and off while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the flag and then flips it, so successive ticks alternate between
            // shown and hidden. stopTimeBlink forces the view visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when absent. It is used once,
     * by whichever of refreshPlaylistView and onServiceConnected first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track info dialog should be up. Its OK button and cancel clear it, and it is
     * saved so a restarted activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Seek bar refresh loop. It reads the service position and reposts itself after 1000 ms only
     * while the service reports playing, so it ends by itself on pause or stop. Posting on the
     * seek bar ties the callbacks to that view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int position;
            position = audioService.getCurrentPosition();
            // A position of -1 means the service has none; the bar still receives it and the text
            // shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            // loop every second for progress update
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds share text for one item: the title, then album, artist and year in parentheses with
     * empty parts left out, then the URI for shareable items, all wrapped in the listening_to
     * string. For title "Song", album "Live", artist "Band" and no year, the inner text is "Song
     * (Live, Band)". Items without a title use their bare URI, and with neither the result is
     * empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Commas go only between parts that exist, so a lone artist gives "Song (Band)"
                // with no leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }
                // Shareable items get a space and the URI appended; the title is known to be
                // non-empty here, so the space is always added.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        // A null item or an item with no title and no URI yields an empty string. Callers check for
        // that and substitute the source label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * First step of setting a sound. It stores the type and row so later callbacks can finish the
     * job, then either runs setRingtone at once when storage writing is allowed or asks for
     * WRITE_EXTERNAL_STORAGE. The type doubles as the permission request code that
     * onRequestPermissionsResult switches on.
     */
    private void setSoundWithPermission(int type, int item) {
        permissionRequestCode = type;
        pendingItemId = item;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again after confirming.
                String message = getString(R.string.file_save_permission_request);
                // The fields are set before this dialog appears, because its positive button reads
                // permissionRequestCode when it fires later. Declining or cancelling clears both
                // fields.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio338510.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Types 1, 2 and 3 map to the ringtone, notification and alarm slots;
                // onRequestPermissionsResult uses the same mapping.
                case 1:
                    setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request was handled synchronously, so the pending state is cleared here.
            permissionRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing age as the
     * MAX_AGE_MILLISECS extra. Callers pass 86400000, which is 24 hours, or 0 from onCreate when a
     * track info dialog is being restored. PlaylistManagerReceiver handles the loaded and
     * not-loaded replies, and answers not-loaded by expanding.
     */
    private void loadPlaylist(long age) {
        // start service to load playlist
        Intent intent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.action.LOAD",
                null,
                this,
                Audio338510_PlaylistManager.class);
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME", "Audio338510_playlist.json");
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Fills the track info fields and shows the dialog. The UI part is posted to the handler so it
     * runs on the main thread whichever thread calls this. pendingTask and pendingItem are cleared
     * first, so cancelling the wait dialog no longer cancels a finished fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_INFO);
                    String description;
                    // Status text is built only for a real stream result, and the check against
                    // ShoutcastInfo.empty() is by reference. A non-empty song title is added below
                    // the item title after a blank line: "Radio", then an empty line, then "Song".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineSep + lineSep + info.getSongTitle() : item.title;
                        // A non-zero status picks the online string. Listener counts, peak,
                        // maximum and bitrate follow on separate lines.
                        description = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSep +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // show the track
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE gets activeColor and keeps whatever drawable is already
     * set. SEQUENTIAL and any other mode get the plain shuffle icon with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // change shuffle mode and maybe show a message
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        // Both the activity's playlist and the service's playlist are updated, because they can be
        // separate objects. The service list is reshuffled only when there is no activity playlist
        // or isShuffledLike reports that it does not already match the activity's order. The mode
        // is then stored under PLAYLIST_MODE with commit, which writes before returning.
        Playlist audioPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !audioPlaylist.isShuffledLike(playlist) : true))
                audioPlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the icon and tint for repeat. ONE_TRACK gets the repeat-one icon and ALL_TRACKS the
     * plain icon, and both end tinted with activeColor. OFF and any other mode get the plain icon
     * with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(Audio338510.this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // change repeat mode and maybe show a message
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Updates the service first and the local playlist second, then stores REPEAT_MODE, so
        // later getRepeatMode calls and newly loaded playlists use the new mode.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, so the listener tells them apart by which; cancelListener
     * covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * state is what the caller knows about playback. It is combined with isPlayingPlaylist, so a
     * service playing another playlist still shows the play button here. When both views exist,
     * exactly one of play and pause is visible after the call.
     */
    private void updatePlayPauseButtons(boolean state) {
        boolean isPlaying = state && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URI that differs from lastHtml; a null URI gives false.
     */
    private boolean isNewHtml(String uri) {
        boolean newHtml = false;
        if (uri != null && !uri.equals(lastHtml)) {
            newHtml = true;
        }
        return newHtml;
    }

    // check that a cached file exists on disk
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // hand the new playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service with no playlist simply receives the new one. When the service holds a
        // different object, the new list is handed over only if matches says it is the same
        // playlist. A list that does not match means the service is playing something else, and it
        // is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.refreshShared();
                if (!oldPlaylist.isSameObject(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carries the playing track over. The old current index is kept when it still
                    // points at the service's current item; otherwise that item is looked up in
                    // the new list, first as an item and then by URI. Example: the service plays
                    // a.mp3 at old index 3 and the new list has a.mp3 at 5, so the new current
                    // index becomes 5. A track that is not found leaves the new list's index
                    // unchanged.
                    int startIndex = oldPlaylist.getCurrentIndex();
                    if (startIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(startIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            startIndex = newPlaylist.indexOf(item);
                            if (startIndex == -1) {
                                startIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            startIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(startIndex)) {
                        newPlaylist.setCurrentIndex(startIndex);
                    }
                }
                // The new list takes over the service's playback state before it replaces the old
                // list, and startPosition is reset after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Second permission path for ringtones on Android M and later. WRITE_SETTINGS is granted
     * through a system screen rather than a runtime prompt, so OK opens that screen for this
     * package with request code 50. onActivityResult picks the request up again from there.
     */
    private void requestSettingsPermission(int type, int item) {
        permissionRequestCode = type;
        pendingItemId = item;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Ignores null or empty messages. The toast is created once with empty text and then reused.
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
     * Sets activeColor and inactiveColor and tints the music controls. A textColor of -1 means use
     * the primary text color of the toolbar_theme attribute; if that attribute is missing,
     * activeColor keeps its previous value. inactiveColor is the theme's secondary text color
     * derived from activeColor, or equals activeColor when no theme is found.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), activeColor);
        }
        // music control icons
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor when a mode is on.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not live, and the device has telephony unless the slot is something other than the
     * ringtone. The first failed check shows a long toast. On success, SetRingtoneService receives
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int id, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        // Notification and alarm sounds are allowed on devices without a phone;
                        // only the ringtone slot needs telephony.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; nothing happens if the layout has no such view.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Makes trackIndex current in the activity's playlist, hands that playlist to the service and
     * sends the service's play action with TRACK_INDEX. Nothing is sent when the adapter has no
     * item at that index or audioService is null. The same play intent is used to bind again when
     * the connection was dropped, and onServiceConnected then refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePending(false);
                // set the intent for the service
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Forces the next setTrackTitle to look the view up again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names the sound slot for error toasts. Any type other than the three RingtoneManager
     * constants throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String s = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    /**
     * statusText is updated even when no title view exists, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Publishes a new empty playlist to the manager before starting EXPAND. The playlist carries
     * this screen's folder, the stored modes and the class name as its id. The intent then names
     * the resource arrays with the track files, titles, descriptions and types, and
     * SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file that loadPlaylist
     * reads. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio338510_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio338510/playlist_816789_697570_338510";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio338510_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILES_RES_ID", R.array.Audio338510_track_files);
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio338510_track_titles);
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio338510_track_descriptions);
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio338510_track_types);
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME", "Audio338510_playlist.json");
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the row saved by savePosition, which uses getPreferences, a different file from
     * getPrefs. Finally it may start playback once both a playlist and the service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // init adapter if necessary
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio338510);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // set top item to saved position if available
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Playback starts automatically only when the service is stopped, or when it is paused
            // on a different playlist. A service paused on this same list is left paused.
            if (autoPlayTrack >= 0) {
                // Example: with autoPlayTrack 2 and the service paused on another playlist, row 2
                // plays; paused on this same playlist, it stays paused. In both cases
                // autoPlayTrack is used up.
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending start, the method returns before clearing anything.
                if (!startPending) {
                    return;
                }
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            startPending = false;
        }
    }

    // Get shared preferences
    private SharedPreferences getPrefs() {
        // A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE; the list position
        // lives in getPreferences instead.
        return getSharedPreferences("com.Valrotro.DJ.Aisyah.Super.Bass.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf either returns a constant or throws, so
     * the fallback to the playlist, then the service, then OFF runs only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    // Get playlist mode from preferences
    private Playlist.PlaylistMode getPlaylistMode() {
        // Same scheme as getRepeatMode, with SEQUENTIAL as both the default and the final
        // fallback.
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    // save values
    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored as listIndex, and NO_POSITION, as with an
            // empty list, is stored as 0. playerState and currentTrack are stored with it when a
            // playlist exists.
            int id = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (id == RecyclerView.NO_POSITION)
                id = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", id);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Player connection
    private ServiceConnection playerConnection = new ServiceConnection() {

        // The controls are refreshed first, the playlists are then reconciled, and any pending
        // autoplay starts last. A non-empty service playlist that matches replaces the activity's
        // object, so both share one instance and the adapter shows it. A missing or empty one
        // receives the activity's playlist, and one that does not match is left playing. The
        // indicators are redrawn at the end from the stored modes.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // update views
            updateSeekBar();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // set the playlist and start playing if it's started before binding to the service
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPending = false;
                } else if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is dropped; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Selects the general cache file first, then merges this screen's own cache file.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio338510_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRef = null;
        }
    };

    // check if we are playing the main playlist
    private boolean isPlayingPlaylist() {
        // matches is used rather than identity because the service can hold a separate object for
        // the same list; a null service or playlist gives false.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M this permission is granted at install time, so true is returned without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
     * treated as a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    // start the refresh menu icon animation, or remember to start it once the menu item exists
    private void startRefreshAnimation() {
        // If the menu item is not there yet, the flag makes onCreateOptionsMenu start the
        // animation later; if it is, the flag is cleared.
        boolean requestAnimation = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            requestAnimation = false;
        }
        startProgressWhenReady = requestAnimation;
    }

    // stop the refresh menu icon animation
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also drops any start that was waiting for the menu.
        startProgressWhenReady = false;
    }

    // initialize the seek bar and player controls
    private void updateSeekBar() {
        // initialize the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up on every call because onStop clears it. Live controls are set
        // up only while this screen's playlist is in the service. Otherwise everything is reset to
        // a disabled, idle state showing no_track.
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // audio track if available
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's text only when the view was dropped,
                    // nothing was shown yet, or the placeholder is showing, so an error message
                    // set by AudioServiceReceiver stays.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeString = "0:00";
                    // A position or duration of -1 means unknown and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);
                    // set the total time text view for the current audio track
                    int totalTime = audioService.getDuration();
                    timeString = "0:00";
                    if (totalTime != -1) {
                        timeString = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(timeString);
                    // Starts the one-second progressUpdater loop when the service is already
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // listeners
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // while the user drags the thumb
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag by the user seeks on every change, not only on release, and only
                        // while this playlist is still in the service. The time text follows the
                        // thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    // when the thumb is clicked
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // when the thumb is released to play
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // update play/pause icons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // disable seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // hide pause
                updatePlayPauseButtons(false);
                // set time views
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // remove title and stop the time blinker
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // update the list adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist to the manager through setCurrentPlaylist before starting
     * SAVE, because the intent carries only the file name.
     */
    private void savePlaylist() {
        // start service to save playlist
        Intent intent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.action.SAVE",
                null,
                this,
                Audio338510_PlaylistManager.class);
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME", "Audio338510_playlist.json");
        Audio338510_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // start blinking the time
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    // stop blinking the time and leave it visible
    private void stopTimeBlink() {
        // Stops the timer and forces the time visible so it is not left hidden mid-blink; nothing
        // happens while the time view is not cached.
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info),
     * and the item id carries the row index that onContextItemSelected reads back. The ringtone
     * entry is offered only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio338510_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestSettingsPermission. If the settings permission is
        // now granted and a request is pending, setSoundWithPermission continues with the storage
        // permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemId != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingItemId);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the activity's playlist to the service and sends the
     * play action with the playlist's current index, while pause and stop only send their actions.
     * Previous and next drive the service only while this playlist is in it. Otherwise they just
     * move the local current index and redraw the list without playing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // set the intent for the service
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int startIndex = 0;
                    if (playlist != null) {
                        // The playlist's current index, or 0 when there is no playlist.
                        startIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TRACK_INDEX", startIndex);
                    playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // playlist's field.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist row and the group id selects the action. An item id of -1, and
     * any group not listed, falls through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // select for ringtone
                    if (ringtoneMenuEnabled) {
                        // The settings permission is checked first, and setSoundWithPermission
                        // then handles the storage permission, so both must be granted before
                        // setRingtone runs.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    // select for notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    // select for alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareAudioItem = playlist.getItem(index);
                            if (shareAudioItem != null) {
                                // describeItem returns an empty string for an item with neither
                                // title nor URI, and the source label is used then.
                                String subject = describeItem(shareAudioItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, SourceLabels.getLabel(this, sourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // show track information
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Only the item is recorded here; onPrepareDialog for the wait dialog
                            // starts the matching loader.
                            pendingItem = audioItem;
                            showDialog(DIALOG_WAIT_INFO);
                        }
                    }
                    break;
                case 11:
                    // download the track and play it when it is ready
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                            // Each of the two PendingIntents takes its own request code from
                            // RequestCodes.next, because PendingIntents whose intents differ only
                            // in extras would otherwise resolve to the same one.
                            int playRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            // build an intent to play the track once downloaded
                            Intent playIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            // The PLAY intent carries the row, player type 0, the playlist id, the
                            // manager's action prefix and the title, plus a PendingIntent that
                            // loads the saved playlist file.
                            playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            // audio service playlist manager prefix
                            playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio338510_PlaylistManager.getActionPrefix());
                            // title extra
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TITLE", itemTitle);
                            }
                            // pending intent to load playlist
                            Intent loadIntent = Audio338510_PlaylistManager.newLoadIntent(this,
                                    "Audio338510_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0);
                            playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            PendingIntent callbackIntent = PendingIntent.getService(this,
                                    playRequestCode,
                                    playIntent,
                                    0);
                            // With the cache service bound, the download starts directly.
                            // Otherwise an explicit DOWNLOAD intent with AUTOPLAY set to true
                            // carries the callback to AudioCacheService.
                            if (callbackIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri,
                                            false,
                                            true,
                                            callbackIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.AUTOPLAY_INTENT", callbackIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // download for later
                    audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Only remote items that are not live streams are downloaded.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel a download request
                    audioItem = null;
                    // Cancelling needs the bound cache service; without it this selection does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // play the track
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // playlist context menu, pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the row that is current in this playlist
                        // while the service holds it; other rows are ignored.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    // playlist context menu, stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // playlist context menu, reset
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // For the current track of the playing list, playback seeks to 0 and its
                        // saved progress is cleared. Any other row only has its saved progress
                        // cleared, which needs the cache service. The list is redrawn only when
                        // something was reset.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete local copy of this track
                    audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes the cached copy directly when the cache service is bound,
                            // otherwise through a DELETE intent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    isHandled = super.onContextItemSelected(item);
            }
        } else {
            isHandled = super.onContextItemSelected(item);
        }
        return isHandled;
    }

    /**
     * Sets up the controls and the list, restores dialog and title state, then picks the playlist
     * source. While the manager is idle, an expandable playlist is loaded from its file and a
     * fixed one is built from resources and shown at once. While the manager is loading, only the
     * flags are restored and the refresh animation resumes if it is expanding. Colors come from
     * the theme until onToolbarSwatchReady supplies the swatch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // Toolbar title
        setToolbarTitle(R.string.Audio338510_activity_title);

        // music control panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of
            // replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set up listeners
        if (playButton == null) {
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = SourceLabels.getDefaultId(this);
        }
        boolean showingDialog = false;
        // activity restart
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the wait dialog was up, so it counts as a showing dialog;
            // its fetch restarts when the dialog is prepared again.
            if (pendingItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // get the intent to start playback of a single item if one is available
        if (intent != null) {
            // Row to play automatically, or -1 when the intent does not ask for one.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPending = false;
        // check if the playlist is being loaded to recreate adapter state
        if (!Audio338510_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio338510_track_types,
                    R.array.Audio338510_track_files);
            if (playlistExpandable) {
                // Expandable playlists need the refresh menu item.
                needRefreshAction = true;
                // start service to load playlist; a restored dialog forces a fresh load
                loadPlaylist(!showingTrackInfo && !showingDialog ? 86400000L : 0L);
            } else {
                // can't expand this playlist so create it from built-in resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio338510/playlist_816789_697570_338510";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio338510_track_files,
                        R.array.Audio338510_track_titles,
                        R.array.Audio338510_track_descriptions,
                        R.array.Audio338510_track_types);
                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                // Built synchronously, so the list can be shown right away.
                playlist = resourceBuilder.build();
                // set the list adapter
                refreshPlaylistView();
            }
        } else {
            // After a restart the flags already came from the bundle; only a fresh start computes
            // them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio338510_track_types,
                        R.array.Audio338510_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio338510_PlaylistManager.isExpanding(this)) {
                // show the refresh animation while the playlist expands
                startRefreshAnimation();
            }
        }
        // make volume controls change a media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // set ad padding
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
        // save the rotation state
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // set colors
        applyToolbarColor(-1); // -1 = get defaults from the theme
    }

    /**
     * Builds the two managed dialogs. The track info dialog wraps trackInfoView, which
     * onPrepareDialog fills, and both OK and cancel clear showingTrackInfo so the dialog is not
     * restored later. The wait dialog is an indeterminate progress dialog whose cancel stops the
     * running loader.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlgOut = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                // create alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                // create the dialog
                dlgOut = builder.create();
            }
            break;
            case DIALOG_WAIT_INFO:
                ProgressDialog proDialog = new ProgressDialog(this);
                proDialog.setMessage(getString(R.string.getting_track_info));
                proDialog.setIndeterminate(true);
                proDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling does nothing while no loader exists. Otherwise the task is
                        // cancelled with interruption and the dialog removed, so the next showing
                        // builds it again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_INFO);
                        }
                    }
                });
                dlgOut = proDialog;
                break;
            default:
                dlgOut = super.onCreateDialog(id);
                break;
        }
        return dlgOut;
    }

    /**
     * When enabled, share is always shown as an action; refresh is kept only when
     * needRefreshAction is set. A deferred refresh animation starts once the refresh item is
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // may need show animation
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // set ad padding
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * Cancels any running info loader and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items left unhandled go to the base class; the method returns false only when the base class
     * also declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                isHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.share: {
                String subject = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, followed by the current item's URI when it is shareable. Without a
                // service track, it describes the local current item, and as a last resort it uses
                // the source label.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (subject.length() > 0) {
                                subject += " ";
                            }
                            subject += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = describeItem(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, SourceLabels.getLabel(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                isHandled = true;
            }
            break;
            // The shuffle choices apply the mode but leave isHandled false, so the base class also
            // receives the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat choices apply only with a playlist loaded; without one they go to the
                // base class.
                isHandled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                isHandled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                isHandled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;
            default:
                isHandled = false;
                break;
        }
        if (!isHandled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The list position is saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configRetained = false;
    }

    /**
     * Refills the managed dialogs before each showing. For track info, each optional section
     * (artist, album, year, stream status, description) shows its heading, rule and text only when
     * its text is non-empty, and hides all three otherwise. For the wait dialog, it starts the
     * loader that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        // show artist heading and text views
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide artist heading and text views
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        // show album heading and text views
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide album heading and text views
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        // show year heading and text views
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide year heading and text views
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        // show shoutcast heading and text views
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide shoutcast heading and text views
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        // show description heading and text views
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the text has been
                                // laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        // hide description heading and text views
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_WAIT_INFO:
                final AudioItem infoItem = pendingItem;
                if (infoItem != null) {
                    // Live items fetch stream metadata only when isNewHtml reports a new URI;
                    // otherwise the dialog opens at once with empty info.
                    if (infoItem.type.isLive()) {
                        // only request stream metadata when the stream changed
                        if (isNewHtml(infoItem.uri)) {
                            pendingItem = infoItem;
                            MetadataLoader metadataLoader = new MetadataLoader(new TrackInfoFetchCallback(this, infoItem));
                            pendingTask = metadataLoader;
                            metadataLoader.execute(new String[]{infoItem.uri});
                        } else {
                            showTrackInfo(infoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Stored items use an asset loader or a file loader, and both report to
                        // TrackInfoLoadListener.
                        pendingItem = infoItem;
                        TrackInfoListener infoCallback = new TrackInfoLoadListener(this, infoItem);
                        if (infoItem.isAsset()) {
                            AssetInfoLoader assetLoader = new AssetInfoLoader(infoCallback);
                            pendingTask = assetLoader;
                            try {
                                String uri = infoItem.uri;
                                // The playlist is still loading when a rotation brings this dialog back.
                                String folder = playlist != null ? playlist.folder : "Audio338510/playlist_816789_697570_338510";
                                // Folder and URI are joined with a slash, so folder F and uri
                                // a.mp3 open the asset F/a.mp3. An empty folder opens the URI as
                                // it is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // the info dialog still appears, posted to the handler, with only
                                // the playlist details.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAIT_INFO);
                                            showTrackInfo(infoItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoLoader fileLoader = new FileInfoLoader(infoCallback);
                            pendingTask = fileLoader;
                            fileLoader.execute(new String[]{infoItem.uri});
                        }
                    }
                } else {
                    // With no pending item, the handler runs the unable-to-get-info path instead.
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the stored modes; the
     * default label in the repeat switch shares the OFF case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // find shuffle submenu
        MenuItem at = menu.findItem(R.id.shuffle_mode);
        if (at != null) {
            SubMenu sm = at.getSubMenu();
            if (sm != null) {
                int subId = -1;
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    subId = R.id.shuffle_mode_off;
                } else {
                    subId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = sm.findItem(subId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        // find repeat submenu
        at = menu.findItem(R.id.repeat_mode);
        if (at != null) {
            SubMenu sm = at.getSubMenu();
            if (sm != null) {
                int subId = -1;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        subId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = sm.findItem(subId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission. A granted result runs setRingtone for
     * the stored row, and an empty result array counts as denied. The pending request is cleared
     * afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * For expandable playlists, coming back to the screen rereads the manager's saved status.
     * EXPANDED starts another expansion, SAVED reloads the file with the 24-hour age, and any
     * other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistManagerStatus status = Audio338510_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                // start service to load playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause clears the
        // mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save user selections
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the pending item, the dialog contents, the open dialog's scroll offset, the menu
        // flags and the title text, so onCreate can rebuild the same state.
        super.onSaveInstanceState(savedInstanceState);
        // check for list item context menu in progress
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is read from the view at save time, so the dialog reopens where the
                // user left it.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action, and BIND_AUTO_CREATE creates the service if needed;
     * bindRequested prevents a second bind while the first is pending. Three local receivers, for
     * player, ringtone and playlist broadcasts, are each registered once per start. updateSeekBar
     * may show live progress from the audioService kept since the last onStop, or the idle state
     * until onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to Service
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent playIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // update the UI
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache task and unbinds, even a bind that has not connected yet. It then
     * unregisters the receivers and drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio338510_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding, also of a bind still pending, resets both flags so onStart binds afresh;
        // audioService itself is kept until onDestroy.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // onServiceConnected starts blinking again after the next bind.
        timeBlinker.stop();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A bgColor of -1 means no swatch. textColor is passed on, where -1 means use the theme
        // defaults.
        if (bgColor != -1) {
            swatchColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies playlist manager replies. LOADED and EXPANDED both adopt the manager's current
     * playlist, force the stored shuffle and repeat modes onto it, sync it to the service and
     * redraw the list. LOADED also saves the playlist and refreshes the controls, while EXPANDED
     * stops the refresh animation. NOT_LOADED starts an expansion, and ERROR reads its status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean restartPlayer = false;
            String action = intent.getAction();
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the service's list with the
                // previous activity playlist: the player restarts when the service has no list or
                // was already playing that one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    restartPlayer = true;
                }
                // we don't support changing any of the playlist settings except through this activity's UI
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio338510_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    // set the list adapter
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right away stores the modes that were just applied.
                    savePlaylist();
                    if (restartPlayer) {
                        // restart the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // update the main view
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    restartPlayer = true;
                }
                // we don't support changing any of the playlist settings except through this activity's UI
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio338510_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    // set the list adapter
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restartPlayer) {
                        // restart the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Valrotro.DJ.Aisyah.Super.Bass.Audio338510.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED needs no action. An ERROR carries a PlaylistManagerStatus name, and only
                // ERROR_EXPANDING has a visible effect: it stops the refresh animation.
                String status = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistManagerStatus result = PlaylistManagerStatus.valueOf(status);
                    switch (result) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    // Create audio service receiver class
    public class AudioServiceReceiver extends BroadcastReceiver {

        // broadcasts are ignored unless this activity's playlist is playing
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            // STATE_CHANGED carries a PlaybackState name. Preparing and Playing show the pause
            // button and stop the blink, Paused shows play and starts blinking, and Stopped resets
            // the position and clears a real title. Every state then redraws the list.
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.STATE_CHANGED".equals(action)) {
                // broadcast for state change
                String result = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.STATE");
                intent.getIntExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(result)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        // hide active playing buttons
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // remove title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs the full updateSeekBar, so the maximum, the title and the
                    // progress loop are set for the new track.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.POSITION_CHANGED".equals(action)) {
                // broadcast for seek position change
                if (seekBar != null) {
                    // Moves the bar and the time text to the position in the extra, or to 0 if it
                    // is missing.
                    int newPosition = intent.getIntExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // broadcast for change in text to display
                String text = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the service is stopped, a real
                // title on screen is replaced by an empty string instead of the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.TRACK_CHANGED".equals(action)) {
                // broadcast for track change
            } else if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message is ignored.
                String error = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that keeps cache flags in step with settings and playback.
     * It returns whether anything changed so onPostExecute can redraw. It reads activity fields
     * from the worker thread and checks for cancellation at each item. With the service present it
     * locks or unlocks entries, starts queued downloads and marks the current item; without it,
     * only the lock check runs.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Activity whose playlist and services are read; it must be set before execute.
         */
        Audio338510 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheSaveEnabled = CachePolicy.keepCached();
                boolean cacheDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, isCurrent is false, and that alone rules
                    // out every current-item branch.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean itemIsCurrent = item.matches(currentItem);
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Lock rule: a locked entry stays locked only while keep-cached is on
                            // and its file exists. A DOWNLOADED entry becomes locked under the
                            // same condition; otherwise its state drops to NONE. Example: with
                            // keepCached false, a locked entry is unlocked; with keepCached true,
                            // a DOWNLOADED entry whose file is present gets locked.
                            if (cacheItem.locked) {
                                // unlock the cached item unless it should be kept and its file is present
                                if (!(cacheSaveEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setItemLocked(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // lock the downloaded item if it should be kept and its file is present
                                if (cacheSaveEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemLocked(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            // cacheItem was fetched before the updates above, so this is the state
                            // at the start of the pass. A PLAYING or STREAMING entry that is no
                            // longer the service's current item becomes STOPPED.
                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            // Download missing cached files that are queued
                            if (cacheDownloadEnabled && cacheStatus == CacheItem.CacheState.QUEUED) {
                                // if it's live audio don't download it
                                if (item.isRemote() && !item.type.isLive()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                    || cacheStatus == CacheItem.CacheState.STREAMING)
                                    && (!isCurrent || !itemIsCurrent)) {
                                // the item is no longer current
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current item is marked STREAMING or PLAYING while the service plays
                        // and PAUSED while it is paused. When it is doing neither, the entry is
                        // left untouched and updated is not set.
                        if (isCurrent && itemIsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                            }
                            updated = true;
                        }
                    }
                } else {
                    // player not active so just do the saved check
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Same lock rule without the player: a lock is kept only while
                            // keep-cached is on and the file exists. DOWNLOADED entries are locked
                            // or reset to NONE, and all other states are skipped.
                            if (cacheItem.locked) {
                                if (cacheSaveEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemLocked(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheSaveEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemLocked(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            // Boxed so onPostExecute can unbox it from Object.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // Redraws only when the pass was not cancelled and changed something.
            if (!isCancelled() && (Boolean) arg && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
