/*
 * Drives the Audio338507 screen end to end through AppHost. Each test launches the screen as the
 * launcher would, acts on its views, its toolbar menu or a row's context menu, and lets host.run
 * or host.await finish what that started. It then checks the playback service and the views. The
 * expanded playlist has five rows that the checks rely on: Deep Bass at 0, Tone A from the local
 * server at 1, the Live Bass Radio stream at 2, and Tone B at 4. The context menu groups used here
 * pick the job: 2 sets the notification sound, 3 the alarm, 4 shares, 6 shows track info.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.PlaylistMode;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The jobs of screen Audio338507, each from its own start through the screen as the app launches it. */
@RunWith(RobolectricTestRunner.class)
public class Audio338507Test {
    /**
     * Row 1's address; the screen shows it when the row's title is empty, and the player fails on
     * it in the error test.
     */
    private static final String TONE_A = "http://localhost:8765/tone-a.mp3";

    /**
     * Built before each test, the host closes screens left open by earlier tests and answers binds
     * with the one AudioService instance that service() returns.
     */
    private final AppHost host = new AppHost();
    private ActivityController<Audio338507> controller;

    // The screen's receivers stay with LocalBroadcastManager, which outlives a test: stop the screen.
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * Keeps the controller so that close() and the rotation tests reach the same screen.
     */
    private Audio338507 open() {
        controller = host.launch("Audio338507");
        return controller.get();
    }

    private AudioService service() {
        return host.service(AudioService.class.getName());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Moves the main looper's clock forward, so the screen's timed updates (position label,
     * blinking) run without real waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The track info dialog, once the lookup behind the progress dialog has ended. */
    private Dialog infoDialog() {
        // A non-alert dialog is shown while the lookup runs, so the wait ends only once an
        // AlertDialog is up and showing.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The short screen lets the five rows overflow, so the scroll below can leave a row other than
     * 0 at the top.
     */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void opensWithTheExpandedPlaylistPlaysTrackZeroAndKeepsTheScrollPosition() {
        Audio338507 screen = open();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Tone B", service().getPlaylist().getItem(4).title);
        assertTrue(service().isPlaying());
        assertEquals("Deep Bass", text(screen, R.id.track_title));
        // A track without a title shows its address.
        service().getPlaylist().getItem(1).title = "";
        rows.getAdapter().notifyItemChanged(1);
        host.run();
        assertEquals(TONE_A, ((TextView) AppHost.row(screen, 1).findViewById(R.id.audio_row_title)).getText().toString());

        LinearLayoutManager layout = (LinearLayoutManager) rows.getLayoutManager();
        // Row 3 is scrolled to the top, and idle(20) lets the layout pass run before the first
        // fully visible row is read.
        layout.scrollToPositionWithOffset(3, 0);
        idle(20);
        int top = layout.findFirstCompletelyVisibleItemPosition();
        assertTrue(top > 0);
        // Destroying the screen and running the host lets it save its position before the
        // relaunch, which must show the same top row.
        controller.pause().stop().destroy();
        host.run();
        screen = open();
        rows = screen.findViewById(R.id.recycler);
        assertEquals(top, ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowThePlayer() {
        Audio338507 screen = open();
        AudioService service = service();
        // A row click goes through the bound service; host.run delivers it before the current item
        // is read.
        AppHost.row(screen, 1).performClick();
        host.run();
        assertEquals(TONE_A, service.getCurrentItem().uri);
        assertEquals("Tone A", text(screen, R.id.track_title));
        // The simulated decoder gives every track 2000 ms, which formats as 0 hours, 2 seconds:
        // "0:02".
        assertEquals("0:02", text(screen, R.id.time_total));
        // One second of main-looper time advances the position label to 1000 ms, "0:01".
        idle(1000);
        assertEquals("0:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused the current time blinks: hidden after 500 ms, shown again at 1000 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user seek to progress 100 becomes a position of 100 ms, and 100 / 1000 = 0 s formats
        // as "0:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        host.run();
        assertEquals(100, service.getCurrentPosition());
        assertEquals("0:00", text(screen, R.id.time_current));

        // From row 1, Next goes to row 2 (the stream), and two Prev clicks come back from row 2 to
        // row 0.
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Live Bass Radio", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("Deep Bass", text(screen, R.id.track_title));
    }

    @Test
    public void theStopFromTheMenuAndThePlayersErrorShowOnTheControls() {
        // Opening TONE_A now throws, so the row 1 click below ends in the player's error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TONE_A), new IOException("refused"));
        Audio338507 screen = open();
        // Stop from the menu empties the title and brings back the Play button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service().isStopped());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        AppHost.row(screen, 1).performClick();
        host.run();
        assertEquals("Unable to play Tone A", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndSubmenusAndAreKept() {
        Audio338507 screen = open();
        // The repeat indicator click both toasts the new mode and changes the service's repeat
        // mode right away, with no host.run.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, service().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, service().getShuffleMode());

        // The recreated screen is a new instance; building its menu by hand shows whether the
        // checked items come from the service's modes.
        controller.recreate();
        host.run();
        screen = controller.get();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // The shuffle indicator toggles shuffle from on to off.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, service().getShuffleMode());
    }

    @Test
    public void sharesThePlayingTrackAndAPickedOne() {
        Audio338507 screen = open();
        // Sharing the playing track puts only its title in the text, while a picked row (group 4)
        // adds its address after the title.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Deep Bass", shared.getStringExtra(Intent.EXTRA_TEXT));

        AppHost.pick(screen, AppHost.contextMenu(screen, 1), 4);
        shared = shadowOf(host.app).getNextStartedActivity();
        assertEquals("Listening to Tone A " + TONE_A, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerOnTheActionItem() {
        Audio338507 screen = open();
        Playlist before = service().getPlaylist();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item's action view is expanded while the playlist reloads and collapses once
        // host.run finishes it; the reload yields a new Playlist with five rows and index 0.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, service().getPlaylist());
        assertEquals(5, service().getPlaylist().size());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTagsAndIsRestoredAfterRotation() {
        // The decoder knows the tags of every opened file, so of the asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        Audio338507 screen = open();
        // Track info (group 6) on the stream row shows its title with the stream name and the
        // server's status.
        AppHost.pick(screen, AppHost.contextMenu(screen, 2), 6);
        Dialog dialog = infoDialog();
        assertEquals("Live Bass Radio\n\nTone Stream", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("The stream is online"));

        controller.recreate();
        host.run();
        screen = controller.get();
        // Robolectric neither saves nor restores managed dialogs: show it again as the platform does.
        screen.showDialog(2);
        assertEquals(text(dialog, R.id.shoutcast_text), text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        // Turned while the asset's tags are read: the progress dialog comes back before the playlist.
        AppHost.pick(screen, AppHost.contextMenu(screen, 0), 6);
        // Here the screen turns before host.run, so the tag lookup is still pending, and showing
        // dialog 3 stands for the platform re-showing the dialog that was up.
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        dialog = infoDialog();
        assertEquals("Deep Bass", text(dialog, R.id.title_text));
        assertEquals("Sox", text(dialog, R.id.artist_text));
    }

    @Test
    public void setsAnAlarmThroughTheWriteSettingsAndStoragePermissionsButNoLiveStream() {
        // Storage is mounted and the write-settings op is refused, so asking for an alarm (group 3
        // on row 1) first brings up a question dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio338507 screen = open();
        AppHost.pick(screen, AppHost.contextMenu(screen, 1), 3);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the question opens the system's write-settings screen for this package, with a
        // result expected.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());

        // With the op now allowed, an OK result makes the screen go on to ask for storage.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once storage is granted, the start of the ringtone service is read from the queue before
        // any host.run would hand it to the service; it carries the alarm type and row 1's item.
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals(TONE_A, ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage already granted, asking for the notification sound (group 2) on the stream
        // row ends in a toast, and no service is started.
        AppHost.pick(screen, AppHost.contextMenu(screen, 2), 2);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reloadsTheSavedPlaylistOnRestart() {
        open();
        Playlist before = service().getPlaylist();
        // Stopping and then restarting the same screen must load a fresh copy of the saved
        // playlist while playback goes on.
        controller.pause().stop();
        host.run();
        controller.restart().start().resume();
        host.run();
        assertNotSame(before, service().getPlaylist());
        assertEquals(5, service().getPlaylist().size());
        assertTrue(service().isPlaying());
    }

    @Test
    public void playsTheTrackTheLaunchAsksFor() {
        // The launch extra names row 1, so the service plays TONE_A; this screen is built
        // directly, so @After is what destroys it.
        Intent intent = new Intent(host.app, Audio338507.class).putExtra("AutoPlayTrack", 1);
        controller = Robolectric.buildActivity(Audio338507.class, intent).setup();
        host.run();
        assertEquals(TONE_A, service().getCurrentItem().uri);
    }
}
