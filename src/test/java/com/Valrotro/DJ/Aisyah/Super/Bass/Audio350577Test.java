/*
 * Launches the Audio350577 screen through AppHost and drives its rows, controls, menus and
 * dialogs, checking the views and the AudioService the host hands back. Each action is followed by
 * host.run, or by idleFor to move the main looper's clock, so queued work and broadcasts land
 * before the asserts. setUp builds a fresh host and looks up the service per test, and tearDown
 * closes the host. The relaunch, restart and recreate tests check what a new screen keeps: the
 * scroll position, the shuffle and repeat modes, an open info dialog and the playing track.
 * Titles, row counts and times follow the stub content, in which the expanded playlist gives five
 * rows.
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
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

/** The jobs of the screen Audio350577, each from its launcher start through the app as it is joined. */
@RunWith(RobolectricTestRunner.class)
public class Audio350577Test {
    /**
     * Rebuilt per test; every launch, run and await goes through it, as does the application the
     * tests read system services from.
     */
    private AppHost host;
    /**
     * Looked up once per test and asserted on after screen actions, so the tests expect the screen
     * to drive this same instance.
     */
    private AudioService service;

    @Before
    public void setUp() {
        host = new AppHost();
        service = host.service(AudioService.class.getName());
    }

    /** Ends the screens, so their receivers leave the broadcast manager, which outlives the test. */
    @After
    public void tearDown() {
        AppHost.close();
    }

    /**
     * Casts the found view, so a missing id or a view that is not a TextView throws instead of
     * failing an assertion.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The info dialog appears only after background work, so this waits on it; the instanceof
     * check passes over any later dialog that is not a support AlertDialog, such as a progress
     * dialog.
     */
    private Dialog awaitInfo() {
        host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * host.run after the click lets the handler's queued work and the player's broadcasts reach
     * the views before the caller asserts.
     */
    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this uid and package through the AppOpsManager shadow;
     * the ringtone test denies it with MODE_ERRORED, then allows it.
     */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Moves the main looper's clock forward, which fires delayed posts such as the time ticks and
     * the blink, then runs whatever they queue.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void opensWithItsExpandedPlaylistAndKeepsTheScrollPosition() {
        ActivityController<Audio350577> controller = host.launch("Audio350577");
        Audio350577 screen = controller.get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // The playlist entry is expanded into the tones of the server's playlist file.
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Tone B", ((PlaylistAdapter) rows.getAdapter()).getItem(4).title);

        rows.scrollToPosition(4);
        // Idling lets the layout pass happen; before it the layout manager still reports the old
        // position.
        shadowOf(Looper.getMainLooper()).idle();
        int first = ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // Proves the scroll took effect, so the equality after the relaunch tests a restored
        // position rather than the default 0.
        assertTrue(first > 0);
        // A full destroy makes the next launch a new activity, so the position has to come from
        // kept state.
        controller.pause().stop().destroy();
        Activity again = host.launch("Audio350577").get();
        rows = again.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveThePlayer() {
        Activity screen = host.launch("Audio350577").get();
        // Row 1 is Tone A; its total reads 0:02, and one second of idling later the current time
        // reads 0:01.
        AppHost.row(screen, 1).performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(View.GONE, visibility(screen, R.id.play));
        idleFor(1000);
        assertEquals("0:01", text(screen, R.id.time_current));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. Progress 100 becomes
        // position 100, so bar and player share a millisecond scale here, and 100 ms shows as
        // 0:00.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
        host.run();
        assertEquals(100, service.getCurrentPosition());
        assertEquals("0:00", text(screen, R.id.time_current));

        // Paused, the current time blinks; play resumes and the blinking ends.
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        // Half a second into the pause the blink has hidden the current time.
        idleFor(500);
        assertEquals(View.INVISIBLE, visibility(screen, R.id.time_current));
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));

        // Next from row 1 reaches row 2, the live radio entry, and previous returns to Tone A.
        click(screen, R.id.next);
        assertEquals("Live Bass Radio", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone A", text(screen, R.id.track_title));
        // Stop lives in the options menu, so it is clicked through the activity shadow and not
        // through a view.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void thePlayersBroadcastsMoveTheControls() {
        Activity screen = host.launch("Audio350577").get();
        // Row 3 is the next-to-last row: one TRACK_LENGTH later row 4, Tone B, plays, and after
        // another the list has ended.
        AppHost.row(screen, 3).performClick();
        host.run();
        // The track ends: the next one starts, and after the last the player stops.
        idleFor(AppHost.TRACK_LENGTH);
        assertEquals("Tone B", text(screen, R.id.track_title));
        idleFor(AppHost.TRACK_LENGTH);
        assertTrue(service.isStopped());
        // Once stopped, the title is cleared and the time reset, and the play button is shown
        // again.
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));

        // A track the player cannot play: its error stays in the title over the stopped controls.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/tone-a.mp3"), new IOException("refused"));
        // The exception registered above is keyed to Tone A's data source, so this row's playback
        // fails.
        AppHost.row(screen, 1).performClick();
        host.run();
        assertEquals("Unable to play Tone A", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatAreShownAndKept() {
        ActivityController<Audio350577> controller = host.launch("Audio350577");
        Audio350577 screen = controller.get();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The tint in effect before the toggle; turning shuffle on must give the icon a different
        // color filter.
        ColorFilter off = shuffle.getColorFilter();
        click(screen, R.id.indicator_shuffle);
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getShuffleMode());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The menu items set the modes straight over what the indicator taps chose: repeat all and
        // shuffle off.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        controller.pause().stop().destroy();

        // A new screen shows the kept modes in its submenus.
        Activity again = host.launch("Audio350577").get();
        // A MenuBuilder run through onCreateOptionsMenu and onPrepareOptionsMenu shows the checked
        // states the new screen sets up itself.
        Menu menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesTheTrackFromTheOptionsAndTheContextMenu() {
        Activity screen = host.launch("Audio350577").get();
        // Item 4 of row 1's context menu shares the row. For a remote track the text carries the
        // title and the uri; the asset row 0 below gets the title alone.
        AppHost.pick(screen, AppHost.contextMenu(screen, 1), 4);
        Intent share = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A http://localhost:8765/tone-a.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        // Playing row 0 gives the options-menu share a current track.
        AppHost.row(screen, 0).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        share = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals("Listening to Bass Line", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() {
        Activity screen = host.launch("Audio350577").get();
        // The menu is taken before the click so the refresh item's action view can be read while
        // the refresh runs.
        Menu menu = shadowOf(screen).getOptionsMenu();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Before host.run the reload is still pending, so the item shows its expanded spinner;
        // once it finishes the view collapses and the list again holds five rows.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTagsThroughARotation() throws Exception {
        ActivityController<Audio350577> controller = host.launch("Audio350577");
        // Item 6 of row 2's context menu opens track info for the live stream, whose status text
        // begins with the online string.
        AppHost.pick(controller.get(), AppHost.contextMenu(controller.get(), 2), 6);
        String status = text(awaitInfo(), R.id.shoutcast_text);
        assertTrue(status.startsWith(controller.get().getString(R.string.metadata_status_online)));

        // Keys descriptor-based sources by their offset, so the key built here matches the one the
        // screen builds from its own descriptor; it must be set before toDataSource.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = host.app.getAssets().openFd("Audio350577/playlist_816789_697570_350577/bass-350577.mp3");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // Only the key is needed, so the descriptor is closed at once.
        asset.close();
        // The shadow retriever returns these tags for that key, and the dialog shows them.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Turned while the asset's tags are read: the new screen keeps the open dialog's text and the
        // track; Android shows its dialogs again before the playlist is loaded.
        AppHost.pick(controller.get(), AppHost.contextMenu(controller.get(), 0), 6);
        // recreate stands for the rotation; the fields read next are the ones the old screen
        // passed on to the new one.
        Audio350577 screen = controller.recreate().get();
        assertTrue(screen.showingTrackInfo);
        assertEquals(status, screen.trackInfoShoutcast);
        // Shows the progress dialog by hand, as Android would on recreation, so the tag read
        // completes and the tags dialog follows.
        screen.showDialog(Audio350577.DIALOG_TRACK_INFO_PROGRESS);
        Dialog tags = awaitInfo();
        assertEquals("Bass Line", text(tags, R.id.title_text));
        assertEquals("Sox", text(tags, R.id.artist_text));
        assertEquals("2024", text(tags, R.id.year_text));
    }

    @Test
    public void aRowBecomesARingtoneThroughTheWriteSettingsAndStoragePermissions() {
        // External storage is mounted but the storage permission is denied and the settings app-op
        // errored, so both permission steps must run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        Activity screen = host.launch("Audio350577").get();
        AppHost.pick(screen, AppHost.contextMenu(screen, 0), 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings intent names this package as data, so only this app's switch is shown.
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Allowed first and then the result delivered, so the screen goes on to request the
        // storage permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result is fed by hand, as the shadow does not answer the permission request
        // itself.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Both granted, the alarm is set at once; a live stream is refused.
        AppHost.pick(screen, AppHost.contextMenu(screen, 1), 3);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        // Item 2 on the live stream row is refused, and the toast names the notification sound
        // type.
        AppHost.pick(screen, AppHost.contextMenu(screen, 2), 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRestartReloadsTheSavedPlaylist() {
        ActivityController<Audio350577> controller = host.launch("Audio350577");
        // Holds the first screen's adapter and item; after the restart the same adapter serves a
        // reloaded item object for the same row.
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
        AudioItem shown = rows.getItem(4);
        AppHost.row(controller.get(), 4).performClick();
        host.run();
        // Stopped but not destroyed, so restart brings back the same activity and makes it reload
        // the saved playlist.
        controller.pause().stop();
        host.run();
        controller.restart().start().resume();
        host.run();
        // The reloaded list is the one the player plays, at the same track.
        assertNotSame(shown, rows.getItem(4));
        assertEquals("Tone B", rows.getItem(4).title);
        // The state marker on row 4 shows which row is playing, so the reloaded list is still tied
        // to the player.
        assertEquals(View.VISIBLE, AppHost.row(controller.get(), 4).findViewById(R.id.audio_row_state).getVisibility());
        assertEquals("Tone B", text(controller.get(), R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void theTrackNamedByTheLaunchPlays() {
        // Built with Robolectric directly, not through host.launch; setup runs create, start and
        // resume, and the AutoPlayTrack extra names row 4.
        ActivityController<Audio350577> controller =
                Robolectric.buildActivity(Audio350577.class, new Intent().putExtra("AutoPlayTrack", 4)).setup();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getNowPlayingText());
        // Ended in the test itself, before tearDown closes the host.
        controller.pause().stop().destroy();
    }
}
