/*
 * Exercises the Audio350548 screen under Robolectric, one job per test: playing rows, the
 * transport controls and blinking time, player errors, shuffle and repeat, sharing, refresh, track
 * info, sounds, rotation, restart and launch extras. setUp() takes the AudioService from the
 * AppHost once and holds it. start() pairs each new controller with its screen, so tearDown()
 * destroys the latest one. The helpers that click, tap, pick or select end with host.run();
 * idleFor() only advances the main looper's clock.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.PlaylistMode;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The screen Audio350548 from its launcher entry (rows: asset, Tone A, stream, Tone A, Tone B), job by job. */
@RunWith(RobolectricTestRunner.class)
public class Audio350548Test {
    private AppHost host;
    private ActivityController<Audio350548> controller;
    private Audio350548 screen;
    /**
     * Held from setUp() for the whole test. Assertions after relaunch() read this same object, so
     * that is where the playlist and modes must persist.
     */
    private AudioService service;

    @Before
    public void setUp() {
        host = new AppHost();
        service = host.service(AudioService.class.getName());
        start(host.launch("Audio350548"));
    }

    /** Closes the screen, so its receivers leave the broadcast manager, which outlives the test. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Every new controller goes through here, so controller and screen never refer to different
     * instances.
     */
    private void start(ActivityController<Audio350548> started) {
        controller = started;
        screen = controller.get();
    }

    /**
     * Destroys the old screen before launching again, so only saved state carries over. It does
     * not run the host; callers that need settled layout idle the looper.
     */
    private void relaunch() {
        controller.pause().stop().destroy();
        start(host.launch("Audio350548"));
    }

    private CharSequence text(int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }

    /**
     * Reads a view from a dialog rather than from the screen, for the track-info checks.
     */
    private static CharSequence text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void tap(int row) {
        AppHost.row(screen, row).performClick();
        host.run();
    }

    private void pick(int row, int group) {
        AppHost.pick(screen, AppHost.contextMenu(screen, row), group);
        host.run();
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Calls onOptionsItemSelected directly with the toolbar's item, bypassing the menu's own
     * dispatch.
     */
    private void select(int itemId) {
        screen.onOptionsItemSelected(menu().findItem(itemId));
        host.run();
    }

    /**
     * Does not run the host afterwards, so only looper-timed work such as position updates and the
     * blink takes effect.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Track info loads in the background, so this waits until the newest dialog is a showing
     * AlertDialog and returns it.
     */
    private Dialog awaitTrackInfo() {
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The tags the decoder reads from the screen's asset track. */
    private void tagAsset() throws IOException {
        // Data sources for asset descriptors are keyed by offset, so the tags registered below
        // match the source the screen's retriever opens for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = screen.getAssets().openFd("Audio350548/playlist_816789_697570_350548/bass-350548.mp3");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // Closed once the source is built; only its descriptor, offset and length were needed.
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    /**
     * A 320dp-square screen cannot show all five rows, so scrolling to row 4 leaves a first fully
     * visible row above 0 to compare after relaunch.
     */
    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void opensWithItsExpandedPlaylistAndKeepsItsScrollPosition() {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("No track", text(R.id.track_title));

        rows.scrollToPosition(4);
        // Lets the scroll settle before the position is read; the same wait after relaunch lets
        // the restored layout settle.
        idleFor(100);
        int first = ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        relaunch();
        idleFor(100);
        rows = screen.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals("Tone B", ((TextView) AppHost.row(screen, 4).findViewById(R.id.audio_row_title)).getText());
    }

    @Test
    public void tappingARowPlaysIt() {
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        assertEquals(View.VISIBLE, AppHost.row(screen, 1).findViewById(R.id.audio_row_state).getVisibility());
    }

    @Test
    public void controlsPlayPauseBlinkSeekAndSkip() {
        // Play with no track chosen starts at index 0, the asset; next then moves to Tone A.
        click(R.id.play);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Tone A", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user change of 1000 seeks the service to 1000 ms, which the current time shows as
        // 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.run();
        assertEquals(1000, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        // Paused, the time blinks; play resumes where it was.
        click(R.id.pause);
        // The position at pause is recorded so resuming can be shown not to go back before it.
        int pausedAt = service.getCurrentPosition();
        assertTrue(shows(R.id.play));
        idleFor(500);
        assertFalse(shows(R.id.time_current));
        idleFor(500);
        assertTrue(shows(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= pausedAt);
        click(R.id.prev);
        // Previous from Tone A at row 1 returns to row 0, the asset titled Bass Pulse.
        assertEquals("Bass Pulse", text(R.id.track_title));
    }

    @Test
    public void showsWhatThePlayerBroadcasts() {
        // Row 3 is the expanded Tone A, 2000 ms long. After 1000 ms it reads 0:01; 1100 ms more
        // brings it to 2100, past its end, so the player moves on to row 4, Tone B, whose URL is
        // set to throw.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/tone-b.mp3"), new IOException("refused"));
        tap(3);
        idleFor(1000);
        assertEquals("0:01", text(R.id.time_current));
        // Tone A ends and Tone B, which cannot play, comes next: the title tells so.
        idleFor(1100);
        assertEquals("Unable to play Tone B", text(R.id.track_title));
        assertTrue(shows(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetFromIndicatorsAndMenusAndKept() {
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The indicator's colour filter marks the mode: it changes when shuffle turns on, and
        // returns to this value when shuffle is turned off from the menu.
        Object off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        select(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());

        relaunch();
        // The held service keeps both modes across the relaunch, and the rebuilt menu checks the
        // matching items.
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        select(R.id.shuffle_mode_off);
        assertEquals(off, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void sharesFromTheOptionsAndContextMenus() {
        tap(1);
        select(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Tone A http://localhost:8765/tone-a.mp3", shared.getStringExtra(Intent.EXTRA_TEXT));
        // A context-menu share names the picked row's track, not the one playing.
        pick(0, 4);
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Bass Pulse", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() {
        Playlist before = service.getPlaylist();
        // While the reload runs, the refresh item shows its expanded action view. Afterwards the
        // service holds a new playlist object with the same five tracks.
        screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertNotSame(before, service.getPlaylist());
        assertEquals(5, service.getPlaylist().size());
    }

    @Test
    public void trackInfoShowsAssetTags() throws IOException {
        tagAsset();
        // Opens track info for row 0; the dialog shows the registered artist and year, and hides
        // the album it has no tag for.
        pick(0, 6);
        Dialog info = awaitTrackInfo();
        assertEquals("Bass Pulse", text(info, R.id.title_text).toString());
        assertEquals("Sox", text(info, R.id.artist_text).toString());
        assertEquals("2024", text(info, R.id.year_text).toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A one-second bass tone kept on the device.", text(info, R.id.description_text).toString());
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStoragePermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // MODE_ERRORED on write-settings makes picking group 1 on row 0 prompt for the
        // write-settings screen; the op is allowed again before the result returns.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.Valrotro.DJ.Aisyah.Super.Bass", settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Once write-settings is allowed, the screen asks for storage with request code 1, the
        // code passed back to onRequestPermissionsResult below.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        // After the host runs the posted work, a default ringtone URI is set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void soundsRefuseALiveStreamOrNoStorage() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permission is granted but storage is not mounted, so the notification sound is refused.
        // Once storage is mounted, the live stream row is still refused as an alarm sound.
        pick(1, 2);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(2, 3);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndItsLoading() throws IOException {
        // The stream's info is loaded before the rotation, so the recreated screen's dialog 2
        // shows the title and status without running the host.
        pick(2, 6);
        awaitTrackInfo();
        controller.recreate();
        screen = controller.get();
        // Android shows again the dialogs the screen had up (Robolectric does not), then the screen loads.
        screen.showDialog(2);
        // Taken before host.run(), which shows the dialog was filled from the info already loaded.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live Bass Radio\n\nTone Stream", text(info, R.id.title_text).toString());
        assertTrue(text(info, R.id.shoutcast_text).toString().startsWith("The stream is online\n"));
        host.run();
        info.dismiss();

        // Turned while the asset's tags are read: the loading starts again and opens the dialog.
        tagAsset();
        // Picked without host.run(), so the tags are still loading when the screen is recreated.
        // Showing dialog id 3 and waiting yields the finished dialog with the asset's artist.
        AppHost.pick(screen, AppHost.contextMenu(screen, 0), 6);
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        info = awaitTrackInfo();
        assertEquals("Sox", text(info, R.id.artist_text).toString());
    }

    @Test
    public void restartReloadsTheSavedPlaylist() {
        tap(1);
        Playlist shown = service.getPlaylist();
        // Stopped and restarted without being destroyed, the screen reloads the saved playlist as
        // a new object, keeping index 1 and its row's state marker.
        controller.pause().stop();
        host.run();
        controller.restart().start().resume();
        host.run();
        assertNotSame(shown, service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, AppHost.row(screen, 1).findViewById(R.id.audio_row_state).getVisibility());
    }

    @Test
    public void launchExtrasPlayATrack() {
        controller.pause().stop().destroy();
        // An explicit intent with an AutoPlayTrack extra of 4 plays row 4, Tone B, on start-up,
        // which the held service then reports.
        start(Robolectric.buildActivity(Audio350548.class,
                new Intent(host.app, Audio350548.class).putExtra("AutoPlayTrack", 4)).setup());
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Tone B", text(R.id.track_title));
    }
}
