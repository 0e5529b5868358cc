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

import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.AdvanceReason;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.BuildMode;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.PlaylistMode;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio player screen that lists the playlist tracks and controls playback
 * through {@link AudioService}.
 */
public class Audio350548 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    /**
     * Activity type used for analytics and event names.
     */
    static final String activityType = "Audio";

    /**
     * Ringtone sound type.
     */
    private static final int TYPE_RINGTONE = 1;

    /**
     * Notification sound type.
     */
    private static final int TYPE_NOTIFICATION = 2;

    /**
     * Alarm sound type.
     */
    private static final int TYPE_ALARM = 4;

    /**
     * Flag that indicates if activity displays a tabbed interface.
     */
    private static final boolean IS_TABBED = false;

    /**
     * Managed-dialog ids passed to showDialog and removeDialog. onCreateDialog builds the dialog
     * for each id and onPrepareDialog fills it, and the platform recreates a managed dialog that
     * was open when the activity is recreated, which is why the track info fields are saved in the
     * instance state.
     */
    static final int DLG_TRACK_INFO = 2;
    static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Name of the saved playlist file handed to the playlist manager by loadPlaylist, savePlaylist
     * and expandPlaylist, and by the load intent attached to the download-and-play menu action.
     */
    private static final String EXTERNAL_PLAYLIST = "Audio350548_playlist.json";

    /**
     * Maximum age of the saved playlist file passed to loadPlaylist. 86,400,000 ms is 24 hours;
     * onCreate passes 0 instead while a track info dialog is being restored.
     */
    private static final long CACHE_EXPIRATION_MILLISECS = 86400000L;

    /**
     * Cache file names given to the cache service when it connects: the external file is selected
     * first and the local file is then merged into it.
     */
    private static final String LOCAL_CACHE_FILE = "Audio350548_cache.dat";
    private static final String EXTERNAL_CACHE_FILE = "audio_cache.dat";

    private static boolean enabled = true;

    /**
     * Checks whether the parent activity is reachable.
     *
     * @see #isParentReachable()
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Tints the shuffle button: only SHUFFLE gets the active color, while SEQUENTIAL and any other
     * value reset the drawable and use the inactive color. When the button is not in the layout
     * the method does nothing.
     */
    private void updateShuffleIcon(PlaylistMode shuffleMode) {
        ImageButton imageButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, then stores
     * it. The local list is shuffled first; the service's list is shuffled only when it is not
     * already in the same shuffled order as the local one, so a service list that already follows
     * the local order is not shuffled a second time.
     */
    private void setShuffleMode(PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = playlistMode;
            // Example: with a local list whose order the service list already shares, the
            // condition is false and no second shuffle happens; with no local list the ternary
            // yields true and the service list is always shuffled when SHUFFLE is chosen.
            if (playlistMode == PlaylistMode.SHUFFLE &&
                (playlist != null ? !audioPlaylist.isShuffledLike(playlist) :
                true)) {
                audioPlaylist.shuffle();
            }
        }

        // The icon is drawn from the argument, not from the preferences, so it changes before the
        // mode is written below.
        updateShuffleIcon(playlistMode);

        // The mode is written with commit, a synchronous write, under PLAYLIST_MODE;
        // getShuffleMode reads this file rather than the playlist, so the stored value is what
        // later menus, icons and new playlists use.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                    playlistMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and change the mode silently; the shuffle button passes a
        // confirmation text that is shown as a toast.
        if (message != null && !message.isEmpty()) {
            showToast(message);
        }
    }

    /**
     * Repeat icon: OFF uses the plain repeat icon in the inactive color, ONE_TRACK switches to the
     * repeat-one icon, and ALL_TRACKS uses the plain icon; both active modes end with the active
     * color applied in SRC_IN mode.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode goes to the service through its setter first, then to the
     * local playlist, the icon and the same named preferences under REPEAT_MODE, so all three
     * agree after the call.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The icon follows the argument even when neither a service nor a playlist exists yet; the
        // stored value then applies once they appear.
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                    repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && !message.isEmpty()) {
            showToast(message);
        }
    }

    /**
     * Both icons are refreshed from the stored modes, so they show what getShuffleMode and
     * getRepeatMode return rather than the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * OK and Cancel both report to the same clickListener, which tells them apart by its which
     * argument (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing the dialog with back goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).
            setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One Toast is created lazily and reused, so repeated messages update that toast instead of
     * creating a new one each time. Null or empty text shows nothing.
     */
    private void showToast(String message) {
        if (message != null && !message.isEmpty()) {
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
     * statusText is kept even when the view is missing; the receivers and updateUi compare it with
     * the "no track" string to decide whether the title may be replaced or cleared, and it is
     * saved across recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The seek bar is looked up lazily because onStop drops the cached reference; the current time
     * is reset to 0:00 even when the bar is missing.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Starts the pause blink; the helper's Runnable toggles the current time's visibility on each
     * tick.
     */
    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stopping also forces the time visible, since the blink may have stopped on its hidden phase.
     * Both the helper and the view must exist, otherwise nothing happens, including the stop.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when playback is running and the
     * service's playlist matches this screen's, so playback of another screen's playlist still
     * shows play here.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean playingThisPlaylist =
            (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passing -1 derives the active color from the toolbar theme's primary text color; if the
     * theme attribute resolves to 0, activeColor keeps its previous value. Any other value is used
     * as given.
     */
    private void applyToolbarTheme(int newActiveColor) {
        if (newActiveColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newActiveColor = ThemeUtils.getPrimaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme));

                activeColor = newActiveColor;
            }
        }
        else {
            activeColor = newActiveColor;
        }

        // The inactive color starts equal to the active one and becomes the theme's secondary text
        // color, derived from the active color, only when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        // Transport buttons, title and times use the active color; shuffle and repeat start
        // inactive and are re-tinted by the icon updaters when a mode is on.
        ImageView imageView = null;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Pending "set as sound" request: the menu request code (1 to 3) and the playlist position.
     * Both are -1 when nothing is pending; they survive the trip through the settings screen or
     * the permission dialog so the request can resume afterwards.
     */
    private int permissionRequestCode = -1;
    private int permissionPosition = -1;

    /**
     * The write-settings grant is checked only from Android 6.0 (API 23); on earlier versions this
     * always returns true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE returns
     * false, which hides the ringtone menu entry and blocks ringtone setting in startSetRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the three TYPE_ constants (1, 2 and 4) to a display label used in error toasts; any
     * other value throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getTypeLabel(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                    ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Saves the request before asking, because the answer comes back later in onActivityResult. OK
     * opens the system write-settings screen for this package; Cancel, back or any other button
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionPosition = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                                // Request code 50 is the one onActivityResult checks to resume the
                                // pending request.
                                startActivityForResult(settingsIntent, 50);
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionPosition = -1;
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionPosition = -1;
                }
            });
    }

    /**
     * Resumes a pending request after the write-settings screen returns. The result code is not
     * consulted; the grant is checked again with canWriteSettings, and setAsSound runs only when
     * both saved values are set. Without the grant the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionPosition != -1) {
                        setAsSound(permissionRequestCode, permissionPosition);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionPosition = -1;
                }
                break;
        }

        // Every result, including code 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the track as a sound, asking for the storage permission first
     * when needed.
     *
     * @param requestCode 1 for ringtone, 2 for notification, 3 for alarm
     * @param position Playlist position
     */
    private void setAsSound(int requestCode, int position) {
        // Stored first so the rationale dialog and onRequestPermissionsResult, which run later,
        // can still see the request code and the position.
        permissionRequestCode = requestCode;
        permissionPosition = position;

        // Storage permission gate: without it, either a rationale dialog precedes the system
        // request or the system request is made directly. The menu request code doubles as the
        // permission request code, so onRequestPermissionsResult can tell ringtone, notification
        // and alarm apart.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio350548.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionPosition = -1;
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    permissionPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionPosition = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            // With the permission already held, request codes map to sound types: 1 to
            // TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). Any other
            // code starts nothing but still clears the pending request.
            switch (requestCode) {
                case 1:
                    startSetRingtone(position, TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionPosition = -1;
        }
    }

    /**
     * Each of codes 1 to 3 starts the matching type at the saved position only when the first
     * result is a grant; an empty result array counts as a denial. Other codes go to the base
     * class, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionPosition, TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionPosition, TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionPosition, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }

        permissionRequestCode = -1;
        permissionPosition = -1;
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the position
     * must be valid, live streams are refused and ringtones need telephony. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type as extras.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An out-of-range position leaves audioItem null and ends in the "could not get
                // selected item" toast rather than an exception.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        String label = getTypeLabel(ringtoneType);
                        Toast.makeText(Audio350548.this, getString(R.string.unable_to_set_live_stream, label), Toast.LENGTH_LONG).
                            show();
                    }
                    else if (!hasTelephony() && ringtoneType == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
                            show();
                    }
                    else {
                        // The service receives the item itself plus the playlist folder, which
                        // together locate the track's file; the type is one of the TYPE_
                        // constants.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio350548.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                        show();
                }
            }
            else {
                Toast.makeText(Audio350548.this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                    show();
            }
        }
        else {
            String label = getTypeLabel(ringtoneType);
            Toast.makeText(Audio350548.this, getString(R.string.unable_to_set_no_external_storage, label), Toast.LENGTH_LONG).
                show();
        }
    }

    /**
     * Build the "listening to" text for an item.
     *
     * @param audioItem Audio item or null
     * @return Text to share
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Example: title "Song", artist "A", album "B" and no year give "Song (A, B)"; with only a
        // year the year alone goes in the brackets. A shareable item then gets its URI appended
        // after a space. When the title is empty the URI alone is used, with no details and no
        // second copy of the URI.
        String nowPlayingString = "";

        if (audioItem != null) {
            String nowPlaying = audioItem.title;
            if (nowPlaying == null || nowPlaying.length() == 0) {
                nowPlaying = audioItem.uri;
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
                else {
                    nowPlaying = "";
                }
            }
            else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                final boolean hasArtist =
                    (artist != null && artist.length() > 0);
                final boolean hasAlbum =
                    (album != null && album.length() > 0);
                final boolean hasYear =
                    (year != null && year.length() > 0);

                // Details are joined with ", " in the order artist, album, year, skipping empty
                // ones, so no leading or doubled separator appears inside the brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String nowPlayingDetails = nowPlaying;
                    nowPlayingDetails += " (";

                    if (hasArtist) {
                        nowPlayingDetails += artist;

                        if (hasAlbum) {
                            nowPlayingDetails += ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingDetails += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingDetails += album;

                        if (hasYear) {
                            nowPlayingDetails += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingDetails += year;
                    }

                    nowPlayingDetails += ")";

                    nowPlaying = nowPlayingDetails;
                }

                // The URI is appended only for shareable items; a non-shareable item with details
                // still yields text like "Song (A)".
                if (audioItem.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }
            }

            nowPlayingString = nowPlaying;
        }

        // An empty text stays empty, so callers can fall back to the source label.
        return nowPlayingString.length() > 0 ? getString(R.string.listening_to, nowPlayingString) : "";
    }

    /**
     * Show the refresh progress, or remember to show it once the menu
     * item exists.
     */
    private void updateRefreshMenu() {
        // If the menu item does not exist yet, startProgressWhenReady marks the spinner as wanted.
        // onCreateOptionsMenu calls this again once the item is found.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hide refresh progress.
     */
    private void hideRefreshProgress() {
        // The flag is cleared even without a menu item, so onCreateOptionsMenu will not start a
        // spinner for a refresh that has already ended.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the source label used in share text when no track text is available; -1 until
     * onCreate fills in the default from SourceLabels.
     */
    int sourceLabelId = -1;

    boolean showingTrackInfo; // true if we should be showing the dialog

    /**
     * Track info dialog content, filled by fillShoutcastTrackInfo or by the tag listener, saved in
     * onSaveInstanceState and read in onPrepareDialog. A null or empty field hides its section of
     * the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the track info text: captured on save, restored by onPrepareDialog, and
     * reset to 0 whenever a new dialog is opened.
     */
    int trackInfoScrollY;

    /**
     * Item whose track info is being fetched. It is non-null while the "getting track info" dialog
     * is up and is saved across recreation, so onPrepareDialog can start the fetch again.
     */
    AudioItem pendingItem;
    private String statusText;
    /**
     * Stream URI compared by isNewHtml: a live item whose URI equals it skips the metadata fetch
     * and shows the dialog with empty metadata. It is saved and restored with the instance state.
     */
    volatile String lastHtml;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, in refreshList or when the service connects, whichever runs with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources describe a playlist that the playlist manager expands; such a
     * playlist is loaded, saved and refreshed through that manager instead of being built directly
     * in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection plays track 0 under the same
     * conditions as auto-play and then clears it. onCreate sets it false.
     */
    private boolean refreshPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    boolean configChangePending;
    InfoTask pendingTask;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; serviceBinding
     * marks a bind in flight so onStart does not bind twice, and onStop unbinds when either flag
     * is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Phase of the pause blink: the next tick shows the time when true and hides it when false,
     * then flips the flag.
     */
    private boolean blinkOn = false;
    private SeekBar seekBar;

    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Background cache reconcile task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. When the service already holds a non-empty matching
     * playlist, onServiceConnected replaces this reference with the service's object so both sides
     * share one current index and playback state.
     */
    private Playlist playlist;

    /**
     * Flags that gate share, notification, ringtone and alarm entries both when the context menu
     * is built and when an entry is handled; shareMenuVisible keeps or removes the share action in
     * the options menu.
     */
    private boolean shareEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * needRefreshAction keeps the refresh item in the options menu for expandable playlists;
     * startProgressWhenReady records that its spinner should start once onCreateOptionsMenu finds
     * the item; refreshMenuItem is null until the menu is built or when the item was removed.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    private View trackInfoView;
    private Toast toast = null;
    /**
     * Both colors start at the same value and are replaced by applyToolbarTheme in onCreate and
     * again in onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;

    /**
     * Background color given to the music controls by onToolbarSwatchReady.
     */
    private int toolbarSwatch;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio350548_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return activityType;
    }

    /**
     * With activityType "Audio" this returns "audio_event".
     */
    private static String getEventName() {
        return activityType.toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Class that receives broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receive broadcast.
         *
         * @param context Context
         * @param intent Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service plays a playlist that does not match
            // this screen's, so another screen's playback does not overwrite these controls.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of an AudioService.PlaybackState constant;
                // valueOf throws for any other string.
                String stateString = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.STATE");
                intent.getIntExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
                    stateString);
                switch (playbackState) {
                    // Preparing: shows the service's now-playing text, switches to the pause
                    // button and resets the position to 0:00 before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Stopped: the title is cleared only when it is not already the "no track"
                    // text, so that message survives a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(
                            R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updateUi reads duration and position from the service and starts
                    // the one-second progress ticks.
                    case Playing:
                        updateUi();
                        updatePlayControls(true);
                        stopBlink();
                        break;
                    // Paused: the play button returns and the current time blinks until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row indicators follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position drives both the bar and the current time; it is ignored while
                // the bar reference is null after onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.Valrotro.DJ.Aisyah.Super.Bass.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows "no track". A non-empty text is blanked while the service is
                // stopped unless the title already reads "no track", which matches the Stopped
                // handling above.
                String nowPlaying = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Stopped && statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it was.
                String error = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Class that receives broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receive broadcast.
         *
         * @param context Context
         * @param intent Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Class that receives broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receive broadcast.
         *
         * @param context Context
         * @param intent Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Class that receives broadcasts from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receive broadcast.
         *
         * @param context Context
         * @param intent Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // serviceMatches is computed before the local playlist is replaced, so it compares the
            // service with the old list. Because && binds tighter than ||, it is false when there
            // is no service, or when the service has a playlist that does not match; a service
            // with no playlist counts as matching.
            if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.broadcast.PLAYLIST_LOADED".
                equals(action)) {
                boolean serviceMatches = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)) {
                    serviceMatches = false;
                }

                // The stored modes override whatever the loaded file carried, so the loaded list
                // follows the user's current settings.
                RepeatMode newRepeatMode = getRepeatMode();
                PlaylistMode newPlaylistMode = getShuffleMode();

                Playlist loadedPlaylist = Audio350548_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newPlaylistMode;

                    // syncServicePlaylist hands the new list to the service unless the service
                    // holds a non-matching list, keeping the playing track selected; the explicit
                    // setPlaylist below repeats the handover when serviceMatches is true.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    // A loaded list is immediately made current in the manager and saved back to
                    // the same file.
                    savePlaylist();

                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateUi();

                    // The blink is restarted when the service is paused on this playlist, since
                    // onStop stopped it.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                equals(action)) {
                // No saved file could be loaded, so the list is rebuilt from the resources by an
                // expand, whose result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                equals(action)) {
                // Same reconcile as the load case but without saving, since the expand request
                // already asks the manager to save, and without redrawing the controls; the
                // spinner is hidden in any case, even when no playlist came back.
                boolean serviceMatches = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)) {
                    serviceMatches = false;
                }

                RepeatMode newRepeatMode = getRepeatMode();
                PlaylistMode newPlaylistMode = getShuffleMode();

                Playlist loadedPlaylist = Audio350548_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.broadcast.PLAYLIST_SAVED".
                equals(action)) {
            }
            else if ("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistManagerStatus constant. Only a failed expand needs
                // action here: it hides the spinner that expandPlaylist started.
                String playlistStatusString = intent.getStringExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.STATUS");

                if (playlistStatusString != null) {
                    PlaylistManagerStatus playlistStatusCode = PlaylistManagerStatus.valueOf(
                        playlistStatusString);
                    switch (playlistStatusCode) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hand the new playlist to the audio service, keeping the playing
     * track selected when the service already plays a matching playlist.
     *
     * @param newPlaylist New playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds a different
        // object that does not match the new list, the service keeps its own list and this returns
        // early. Otherwise the playing index is carried over and the service receives the new list
        // with its playback state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.refreshShared();

                // playlist here is the field, which the callers set to newPlaylist just before, so
                // the index search is skipped when the service already holds this exact object.
                if (!oldPlaylist.isSameObject(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Example: the old list says index 3, but its item at 3 is not the service's
                    // current item. The current item is then looked up in the new list, first as
                    // an item and then by URI; if it is found at 5 the new list's current index
                    // becomes 5. A miss (-1) fails isValidIndex and leaves the new list's index as
                    // it was.
                    int playingIndex = oldPlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem oldAudioItem = audioService.getCurrentItem();
                        if (oldAudioItem != null) {
                            playingIndex = newPlaylist.indexOf(oldAudioItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(oldAudioItem.uri);
                            }
                        }
                        else {
                            playingIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }

                // The service's playback state is copied so the new list reports playing or paused
                // like the list it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // A service with no playlist also gets the new list here, with the start position
            // reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * the track info callbacks post through it to touch dialogs and fields.
     */
    private final Handler handler =
        new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Saves to this activity's own preferences (getPreferences), separate from the named file that
     * holds the modes: the first fully visible row, plus the playlist's state and current index
     * when a list exists. refreshList reads the row back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example an empty list. Position 0 is
            // saved instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts an expand: a playlist built from this screen's folder, modes and class-name id is
     * made current in the playlist manager, then the EXPAND intent passes the four resource arrays
     * and asks the manager to save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR,
     * and the spinner started here is hidden by either.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio350548_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio350548.this);
        playlistBuilder.folder = "Audio350548/playlist_816789_697570_350548";
        playlistBuilder.buildMode = BuildMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Playlist newPlaylist =
            playlistBuilder.build();
        Audio350548_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio350548_track_files);
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio350548_track_titles);
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio350548_track_descriptions);
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio350548_track_types);
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME",
            EXTERNAL_PLAYLIST);
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        updateRefreshMenu();
    }

    /**
     * Asks the manager to load the saved file no older than maxAgeMillis; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.action.LOAD", null, Audio350548.this, Audio350548_PlaylistManager.class);
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME",
            EXTERNAL_PLAYLIST);
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * The list must be made current in the manager before the SAVE intent is sent, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.action.SAVE", null, this, Audio350548_PlaylistManager.class);
        intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.PlaylistManager.extra.FILENAME",
            EXTERNAL_PLAYLIST);
        Audio350548_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only for a non-null string different from lastHtml; a null URI is never new.
     */
    private boolean isNewHtml(String htmlText) {
        return (htmlText != null && !htmlText.equals(lastHtml));
    }

    /**
     * False without a bound cache service or with an empty name; otherwise whether the file at the
     * service's path exists. The cache sync task calls this from its background thread.
     */
    private boolean cacheFileExists(String file) {
        return audioCacheService != null && file != null && file.length() > 0 &&
            new File(audioCacheService.getFilePath(file)).exists();
    }

    /**
     * Fill the track info fields for a live stream.
     *
     * @param audioItem Audio item
     * @param shoutcastInfo Stream metadata or null
     */
    private void fillShoutcastTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // empty() is compared by identity. Any other object, even an empty one, is treated as real
        // metadata.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            // Example: item title "T" with stream song "S" gives "T", a blank line and "S"; an
            // empty song title leaves just "T". The metadata text lists status, current and unique
            // listeners, peak, maximum and bitrate, one per line.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0 ?
                audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() :
                audioItem.title);
            shoutcastText = new StringBuilder()
                .append(getString(shoutcastInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(shoutcastInfo.currentListeners),
                    Integer.valueOf(shoutcastInfo.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(shoutcastInfo.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(shoutcastInfo.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(shoutcastInfo.bitrate)))
                .toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        // Artist, album and year are cleared so sections left over from an earlier file track do
        // not show for a stream.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending fetch at once and posts the rest, so the dialog swap and field writes run
     * on the handler's thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next fetch gets a
                    // fresh one from onCreateDialog.
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    fillShoutcastTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private ServiceConnection playbackConnection =
        new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder service) {
            // The service object is read from the binder's serviceReference; onServiceDisconnected
            // clears only serviceBound, not this reference.
            ServiceBinder serviceBinder =
                (ServiceBinder)service;
            audioService =
                (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            // The controls are drawn before the playlists are reconciled, then the mode icons are
            // refreshed at the end.
            updateUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() ==
                AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // A service with a non-empty matching playlist wins and its object replaces the local
            // one, keeping its index and state; a service with no or an empty playlist gets the
            // local one. A non-empty playlist that does not match is left alone, so this screen
            // keeps its own list while the service plays another.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist =
                    audioService.getPlaylist();
                if (oldPlaylist != null &&
                    oldPlaylist.size() != 0) {
                    if (playlist.matches(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }

                // Auto-play takes priority over a pending refresh and clears both; unlike
                // refreshList, this path plays without checking whether the service is already
                // busy.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;

                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Cache service reached through cacheConnection; the context menu and the cache sync task fall
     * back to service intents or skip work while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private AudioCacheApi cacheInfo;

    /**
     * On connect, the external cache file is selected and the local cache file merged into it, in
     * that order. A disconnect clears cacheServiceBound and also drops cacheInfo.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder service) {
            ServiceBinder serviceBinder =
                (ServiceBinder)service;
            audioCacheService =
                (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectCacheFile(EXTERNAL_CACHE_FILE);
            audioCacheService.mergeCacheFile(LOCAL_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current time according to blinkOn and flips it, so the
            // time toggles once per tick while paused; nothing happens before the view has been
            // looked up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Get the {@link SharedPreferences} for this class. Settings saved here
     * will be visible when the app is relaunched.
     *
     * @return {@link SharedPreferences}
     */
    private SharedPreferences getPrefs() {
        // A named preferences file, not this activity's default file; the repeat and shuffle modes
        // live here.
        return this.getSharedPreferences("com.Valrotro.DJ.Aisyah.Super.Bass.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get repeat mode.
     *
     * @return Repeat mode
     * @see #setRepeatMode(Playlist.RepeatMode, String)
     */
    private RepeatMode getRepeatMode() {
        // Because getString has a default, the fallbacks below run only when the preferences
        // object is null; a stored string that is not a RepeatMode name makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Get playlist mode.
     *
     * @return Playlist mode
     * @see #setShuffleMode(Playlist.PlaylistMode, String)
     */
    private PlaylistMode getShuffleMode() {
        // Same scheme as getRepeatMode: SEQUENTIAL is the default when nothing is stored, and the
        // playlist and service are consulted only without preferences.
        SharedPreferences prefs = getPrefs();
        PlaylistMode playlistMode = null;
        if (prefs != null) {
            String playlistModeString =
                prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            playlistMode =
                PlaylistMode.valueOf(playlistModeString);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * True only when a service and a local list exist and the local list matches the service's
     * list; matches decides, so the two need not be the same object.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * The adapter is created once and afterwards only handed the new list; the saved scroll row is
     * restored on every call.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio350548));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on another playlist, since
        // || binds looser than &&. Example: service playing anything gives no start; paused on
        // this playlist gives no start, so a paused track is not replaced; paused on another
        // playlist starts the track. The request is dropped either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending refresh nothing more happens and refreshPending keeps its
                // value.
                if (!refreshPending) {
                    return;
                }

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * Views and the recycler are set up before the playlist is built, because refreshList needs
     * recyclerView and layoutManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio350548_activity_title);

        // Inflates the transport controls into the stub; View.NO_ID keeps the inflated root's own
        // id instead of giving it one from the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The transport, shuffle and repeat buttons all route to onClick, which tells them apart
        // by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton =
            (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton =
            (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout; it is used here without a null check.
        recyclerView =
            (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceLabelId == -1) {
            sourceLabelId = SourceLabels.getDefaultId(this);
        }

        // pendingInfo is true when a track info dialog was showing or a fetch was in flight; it
        // selects max age 0 for the playlist load below.
        boolean pendingInfo;
        if (savedInstanceState != null) {
            pendingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pendingInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means the "getting track info" dialog was up; the platform
            // restores that managed dialog and onPrepareDialog restarts the fetch for this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingInfo = true;
            }

            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service connects and updateUi replaces
            // it.
            statusText =
                savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            pendingInfo = false;
        }

        // AutoPlayTrack -1 means no auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is not already loading, an expandable playlist is requested from the
        // saved file and shown when PLAYLIST_LOADED arrives, while a fixed one is built from the
        // four resource arrays at once. While the manager is busy, only the flags are set and the
        // spinner resumes if an expand is running, since its broadcast will deliver the list.
        if (!Audio350548_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio350548_track_types, R.array.Audio350548_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: with no dialog to restore, the file may be up to 86,400,000 ms old;
                // when a track info dialog is being restored, 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !pendingInfo ? CACHE_EXPIRATION_MILLISECS : 0L);
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio350548.this);
                playlistBuilder.folder = "Audio350548/playlist_816789_697570_350548";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(Audio350548.this, R.array.Audio350548_track_files, R.array.Audio350548_track_titles, R.array.Audio350548_track_descriptions, R.array.Audio350548_track_types);
                resourceBuilder.buildMode = BuildMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist =
                    resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // After recreation the flags come from the saved state instead, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio350548_track_types, R.array.Audio350548_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio350548_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarTheme(-1);
    }

    /**
     * The track info view is kept in trackInfoView because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position. Closing by OK or cancel clears
     * showingTrackInfo so the dialog is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater inflater =
                    LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

            case DLG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the background fetch with interruption,
                // clears the pending item and removes the dialog; with no task pending it does
                // nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;

                                pendingItem = null;

                                removeDialog(DLG_GETTING_TRACK_INFO);
                            }
                        }
                    });

                return progressDialog;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share item is pinned to the toolbar or removed according to shareMenuVisible. The
     * refresh item is kept only when needRefreshAction is set; if a refresh started before the
     * menu existed, its spinner starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater =
            getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, IS_TABBED);
    }

    /**
     * A swatch of -1 means none: the controls background stays, while the colors are still applied
     * from activeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int activeColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarTheme(activeColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A pending track info fetch is cancelled with interruption and the service reference is
     * dropped before the base class finishes.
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
     * Items that leave result false also go to the base class; the shuffle items do this after
     * changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Always answers with the "no current track" toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).
                    show();
                result = true;
                break;

            // The scroll position is saved before the expand rebuilds the list, so refreshList can
            // restore it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            // Repeat items need a local playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;

            // Share text priority: the service's now-playing text when it has a track, skipping
            // the "no track" text, plus the item's URI when shareable; otherwise text built from
            // the playlist's current item; if still empty, the source label.
            case R.id.share:
                {
                    String shareText = "";

                    if (audioService != null && audioService.hasTrack()) {
                        String text = audioService.getNowPlayingText();
                        if (text != null && text.length() > 0 && !text.equals(
                            getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, text);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null && audioItem.isShareable()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }

                            shareText += audioItem.uri;
                        }
                    }
                    else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, SourceLabels.getLabel(Audio350548.this, sourceLabelId));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                result = false;
                break;

            // The stop request goes to the service as an intent carrying the service's own stop
            // action.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio350548.this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown; any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu =
                shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int menuItemId = (getShuffleMode() == PlaylistMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem shuffleItem = shuffleSubMenu.findItem(menuItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu =
                repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Item ids carry the playlist position, because onCreateItemContextMenu passes it as the id,
     * and group ids select the action; id -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackNum = item.getItemId();
        if (trackNum == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm; without the
            // write-settings grant the request detours through requestWriteSettingsPermission and
            // resumes in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(1, trackNum);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackNum);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, trackNum);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackNum);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, trackNum);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackNum);
                    }
                }
                break;
            // Shares one row; an empty now-playing text falls back to the source label, and a
            // missing playlist or item shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, SourceLabels.getLabel(this, sourceLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                                show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                            show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // fetch for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null) {
                        audioItem.type.isLive();

                        pendingItem = audioItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads a remote, non-live track and plays it when done. The play intent is
            // wrapped in a PendingIntent for the download to fire later, with the playlist id,
            // manager prefix and a load PendingIntent attached. Each PendingIntent gets its own
            // RequestCodes.next() code so they do not replace one another.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackNum);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TRACK_INDEX", trackNum);
                        playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio350548_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio350548_PlaylistManager.createLoadIntent(this, EXTERNAL_PLAYLIST);
                        playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends here with an error toast, returning true so
                        // the item still counts as handled.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).
                                show();
                            return true;
                        }

                        // A bound cache service takes the download directly; otherwise a DOWNLOAD
                        // intent with the autoplay extras starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Downloads a remote, non-live track without auto-play, directly or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row through playTrack.
            case 14:
            case 15:
                playTrack(trackNum);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service plays; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackNum)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio350548.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackNum)) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio350548.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Restarts from 0: the playing row is sought to 0 and its cached progress reset; any
            // other row only has its cached progress reset, which needs the cache service. The
            // list redraws only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNum)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackNum), 0);
                        }
                        restarted = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackNum), 0);
                        restarted = true;
                    }

                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy of the row, directly or through a DELETE intent to the cache
            // service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Scroll position and playback state are saved on every pause, so refreshList can restore the
     * row after recreation or refresh.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        configChangePending = false;
    }

    /**
     * The track info dialog is filled only while showingTrackInfo is set and its view exists. Each
     * of artist, album, year, stream metadata and description shows its heading, divider and text
     * together when the value is non-empty, and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the "track has no title" text.
                String text = (trackInfoTitle != null &&
                    trackInfoTitle.length() > 0 ? trackInfoTitle :
                    getString(R.string.track_has_no_title));
                textView.setText(text);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null &&
                trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null &&
                trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text has been laid out; it
                    // uses the offset restored from the saved state or 0 for a new dialog.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DLG_GETTING_TRACK_INFO) {
            // Fetch routing: no item posts Audio350548UnableToastRunnable; a live item with a new
            // URI starts a metadata fetch; a live item whose URI equals lastHtml shows the dialog
            // with empty metadata; other items have their tags read from the asset or, through
            // FileInfoLoader, from the URI.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;

                        MetadataLoader metadataLoader = new MetadataLoader(new Audio350548FetchListener(this, audioItem));
                        pendingTask = metadataLoader;
                        metadataLoader.execute(new String[]{ audioItem.uri });
                    }
                    else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = audioItem;

                    // The listener copies the tag fields and clears the pending state first, then
                    // posts the dialog swap to the handler.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            final String fileTitle = info.title, fileArtist = info.artist, fileAlbum = info.album, fileYear = info.year;
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);

                                        // File tags win over playlist data. The item's title fills in when
                                        // the title tag is empty.
                                        trackInfoTitle = (fileTitle != null && fileTitle.length() > 0 ?
                                            fileTitle : audioItem.title);
                                        trackInfoArtist = fileArtist;
                                        trackInfoAlbum = fileAlbum;
                                        trackInfoYear = fileYear;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoLoader assetInfoLoader = new AssetInfoLoader(listener);
                        pendingTask = assetInfoLoader;

                        try {
                            // The playlist is still loading when a rotation brings this dialog back.
                            String folder = (playlist != null ? playlist.folder :
                                "Audio350548/playlist_816789_697570_350548");
                            // Example: folder "F" and URI "a.mp3" open "F/a.mp3"; a null or empty
                            // folder opens the URI as it is.
                            String uri = audioItem.uri;
                            String path = (folder != null && !"".equals(
                                folder) ? folder + "/" + uri : uri);
                            assetInfoLoader.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and
                            // Audio350548ShowTrackInfoRunnable is posted for this item.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio350548ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    }
                    else {
                        FileInfoLoader fileInfoLoader = new FileInfoLoader(listener);
                        pendingTask = fileInfoLoader;
                        fileInfoLoader.execute(new String[]{ audioItem.uri });
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Audio350548UnableToastRunnable(this));
                }
            }
        }
    }

    /**
     * Only expandable lists act here: an EXPANDED status expands again from the resources and a
     * SAVED status reloads the saved file with the 24-hour limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistManagerStatus status = Audio350548_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(CACHE_EXPIRATION_MILLISECS);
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

    /**
     * The scroll offset is read from the live view only while the dialog shows; otherwise no
     * offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once with BIND_AUTO_CREATE and registers the three local
     * receivers, each guarded by a null check so it is registered once until onStop clears it.
     * updateUi then draws the state known so far, and onServiceConnected draws again once bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.Valrotro.DJ.Aisyah.Super.Bass.audio.action.START", null, Audio350548.this, AudioService.class);
            intent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                    intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Valrotro.DJ.Aisyah.Super.Bass.Audio350548.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                    intentFilter);
            }
        }

        updateUi();
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is busy, cancels the cache
     * sync, unbinds, unregisters, and drops the cached seek bar and title views so they are looked
     * up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio350548_PlaylistManager.isBusy(Audio350548.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
        // onServiceConnected starts blinking again after the next bind.
        blinkHelper.stop();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play hands this screen's list to the service and starts from its current index. Previous and
     * next drive the service only while it plays this list; otherwise they move the local
     * selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = 0;
                if (playlist != null) {
                    startIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TRACK_INDEX", startIndex);
                playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent previousIntent =
                    new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio350548.this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                    show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent =
                    new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio350548.this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                    show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new mode
            // with a toast.
            PlaylistMode currentShuffleMode = getShuffleMode();
            if (currentShuffleMode == PlaylistMode.SEQUENTIAL) {
                setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, confirming each
            // step with a toast.
            RepeatMode currentRepeatMode = getRepeatMode();

            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Respond to user clicking on item in playlist.
     *
     * @param  position Playlist position
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; other positions play the row and are not range-checked
        // here.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Build the context menu for a playlist item.
     *
     * @param menu Context menu
     * @param position Playlist position
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the position as its id and the action as its group, which
        // onContextItemSelected reads back. The track info entry needs an item at the position,
        // and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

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
    }

    /**
     * Play item at position.
     *
     * @param  itemNum Playlist item number
     */
    private void playTrack(int itemNum) {
        // The item is read from the adapter, not the playlist; without an item or a service only
        // the current index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(itemNum);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(itemNum) : null);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Valrotro.DJ.Aisyah.Super.Bass.extra.TRACK_INDEX", itemNum);
            startService(playIntent);

            // Clearing titleView makes setTrackTitle look the view up again.
            titleView = null;

            // If the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected redraws; otherwise the UI updates now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateUi();
            }
        }
    }

    /**
     * Example: a duration of 180000 becomes the bar's max and is formatted for the total time, and
     * a position of -1 shows 0 and 0:00. The seek bar is looked up again on every call, and
     * nothing is drawn without it.
     */
    private void updateUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when no title view is cached, none has been set,
                    // or it reads "no track", so error text set by the ERROR broadcast stays.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    String totalTime = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    setTotalTime(totalTime);

                    // While playing, progressRunnable ticks after 1000 ms and reschedules itself
                    // from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this list; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                updatePlayControls(audioService.isPlaying());
            }
            else {
                // Not playing this list: the bar is disabled, both times read 0:00, the title
                // shows "no track", the blink stops and the list redraws.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayControls(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the service no longer plays or the seek bar reference is
            // dropped, so the ticks end with playback.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Brings the cache state of the playlist items in line with the files
     * on disk and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and recycler the task reads from its background
         * thread.
         */
        Audio350548 activity;

        /**
         * Runs on a worker thread and returns TRUE when any cache entry changed, so onPostExecute
         * redraws the list; cancellation is checked between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean tracksUpdated = false;

            if (playlist != null && activity.audioCacheService != null) {
                // keepLocal decides whether downloaded files stay locked in the cache;
                // autoDownload decides whether queued items start downloading.
                boolean keepLocal = CachePolicy.keepCached();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and isCurrentItem is used only together with samePlaylist below.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int size = activity.playlist.size();
                    tracksUpdated = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);

                                // Lock reconcile: a locked entry stays locked only while keepLocal
                                // is on and its file exists; an unlocked DOWNLOADED entry is
                                // locked under the same test, or reset to NONE.
                                if (item.locked) {
                                    if (!(keepLocal && activity.cacheFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemLocked(uri, false);
                                        tracksUpdated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepLocal && activity.cacheFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemLocked(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    tracksUpdated = true;
                                }

                                // newState is read from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState newState = item.state;
                                // When auto download is on, queued remote non-live items are
                                // handed to downloadFile.
                                if (autoDownload && newState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((newState == CacheItem.CacheState.PLAYING ||
                                    newState == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !isCurrentItem)) {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current item on this playlist is set to STOPPED.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    tracksUpdated = true;
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped service leaves the row
                            // unchanged.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemState(uri, newState);
                                tracksUpdated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the lock reconcile runs, and any cached item that
                    // reaches the end of the body counts as updated. Example: locked with
                    // keepLocal on and the file present is skipped; locked with the file missing
                    // is unlocked and counted.
                    int size = activity.playlist.size();
                    tracksUpdated = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);

                                if (item.locked) {
                                    if (keepLocal && activity.cacheFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemLocked(uri, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepLocal && activity.cacheFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemLocked(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                tracksUpdated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
            }

            // The result is never null, so the unboxing in onPostExecute is defined.
            return new Boolean(tracksUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled, something changed and the recycler still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isUpdated = (Boolean)result;

            if (!isCancelled() && isUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
