/*
 * Drives the Audio338510 screen under Robolectric through an AppHost, which launches it, supplies
 * its AudioService and runs the work each interaction posts. The helpers that click, tap, pick a
 * menu entry or let time pass all end with host.run(), so assertions see the settled state. Each
 * test starts from a fresh screen in launch() and destroys it in leave(). relaunch() does the same
 * partway through a test to check what outlives the screen, such as scroll position and the repeat
 * and shuffle modes. Assertions read views by id, the service's playlist, toasts, started intents
 * and the latest dialog, with rows numbered 0 to 4 in the class comment's order.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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

/**
 * The screen Audio338510 as the launcher opens it, with the host's services and stand-in server.
 * Its playlist: the asset, Tone A, the live stream, and the server's playlist file expanded into
 * Tone A and Tone B.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio338510Test {
    /**
     * Kept for the whole test, so relaunch() launches again through the same host and player()
     * looks the service up there.
     */
    private AppHost host;
    private ActivityController<Audio338510> controller;
    private Audio338510 screen;

    @Before
    public void launch() {
        host = new AppHost();
        controller = host.launch("Audio338510");
        screen = controller.get();
    }

    /** The screen leaves: its receivers are off the app-wide broadcast manager before the next test. */
    @After
    public void leave() {
        controller.pause().stop().destroy();
    }

    /**
     * Destroys the screen fully and runs the host before launching again, so the new screen can
     * only show what was saved, not what the old instance held.
     */
    private void relaunch() {
        controller.pause().stop().destroy();
        host.run();
        controller = host.launch("Audio338510");
        screen = controller.get();
    }

    /**
     * Recreates the screen as a configuration change does, then shows the given dialog id on the
     * new instance. It does not run the host, so the caller decides when pending loading finishes.
     */
    private void rotateShowing(int dialog) {
        controller.recreate();
        screen = controller.get();
        screen.showDialog(dialog);
    }

    /**
     * Fetched through the host at each call instead of being held in a field, so it goes through
     * the same lookup after relaunch().
     */
    private AudioService player() {
        return host.service(AudioService.class.getName());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void tapRow(int index) {
        AppHost.row(screen, index).performClick();
        host.run();
    }

    /**
     * Advances the main looper's clock by the given time so timed work fires, such as position
     * updates and the paused-time blink, then runs the host for whatever that work posted.
     */
    private void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private Menu options() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Goes through the toolbar menu's performIdentifierAction, as a tap on the item would, instead
     * of calling onOptionsItemSelected directly.
     */
    private void choose(int optionId) {
        options().performIdentifierAction(optionId, 0);
        host.run();
    }

    private TextView dialogText(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Opens the long-press menu of the row at index and picks the entry in the given group. The
     * tests below show group 4 sharing, 6 opening track info, and 2 and 3 setting the notification
     * and alarm sound.
     */
    private void contextEntry(int index, int group) {
        AppHost.pick(screen, AppHost.contextMenu(screen, index), group);
        host.run();
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package. With MODE_ERRORED the screen
     * sends the user to the write-settings screen; with MODE_ALLOWED it goes on to the storage
     * permission.
     */
    private static void setCanWriteSettings(Context context, boolean canWrite) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * A screen only 320dp tall cannot fit all five rows, so scrolling to row 4 moves the first
     * fully visible row past 0, and the relaunched screen must land on that same row.
     */
    @Test
    @Config(qualifiers = "h320dp")
    public void opensWithItsExpandedPlaylistAtTheKeptScrollPosition() {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Five rows: the asset, Tone A, the stream, and the two tracks the server's playlist file
        // expands into. The status reads SAVED once that expansion is stored.
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals(PlaylistManagerStatus.SAVED, Audio338510_PlaylistManager.readStatus(screen));
        assertEquals("No track", text(R.id.track_title));
        // Nothing is playing yet, so the title is the placeholder and the seek bar is disabled.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        rows.scrollToPosition(4);
        // Lets the scroll lay out before the visible position is read.
        shadowOf(Looper.getMainLooper()).idle();
        int first = ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        // The position is compared after a full destroy and launch, not a recreate, so it must
        // come from what the screen saved.
        relaunch();
        rows = screen.findViewById(R.id.recycler);
        assertEquals("Tone B", ((TextView) AppHost.row(screen, 4).findViewById(R.id.audio_row_title)).getText());
        assertEquals(first, ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void tappingARowPlaysItWithTitleTimesAndSeekBar() {
        tapRow(1);
        assertTrue(player().isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        // Tone A is 2 seconds long, matching the seek bar max of 2000 checked below. After
        // pass(1000) the current time reads 0:01.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        pass(1000);
        assertEquals("0:01", text(R.id.time_current));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        // Only a user-made change seeks the player. 300 ms is under one second, so the current
        // time still reads 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
        host.run();
        assertEquals(300, player().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(1);
        pass(1000);
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shows(R.id.play));
        // While paused the current time toggles every 500 ms: it is hidden after the first half
        // second and shown again after the next.
        pass(500);
        assertFalse(shows(R.id.time_current));
        pass(500);
        assertTrue(shows(R.id.time_current));

        click(R.id.play);
        assertTrue(player().isPlaying());
        // Resuming keeps Tone A at index 1 instead of starting the playlist over.
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        pass(1500);
        assertTrue(shows(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        tapRow(1);
        click(R.id.next);
        assertEquals("Live Bass Radio", text(R.id.track_title));
        // The live stream has no known length, so its total time reads 0:00.
        assertEquals("0:00", text(R.id.time_total));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void showsThePlayersError() {
        // Makes the shadow player throw when Tone A's URL is set as its data source. Tapping that
        // row then leaves the service stopped, with an error title and the play button shown.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/tone-a.mp3"), new IOException("refused"));
        tapRow(1);
        assertTrue(player().isStopped());
        assertEquals("Unable to play Tone A", text(R.id.track_title));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void shuffleAndRepeatAreSetFromIndicatorsAndSubmenusAndKept() {
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getShuffleMode());

        choose(R.id.repeat_mode_all);
        // Called by hand so the checkable items take their checks from the player's current modes:
        // repeat-all set from the submenu and shuffle set earlier from its indicator.
        screen.onPrepareOptionsMenu(options());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());

        // Both modes survive the destroy and relaunch. Shuffle toggles from the kept value, so the
        // next tap turns it off.
        relaunch();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheOptionsAndTheContextMenu() {
        // With nothing playing, the share text names only the app. Once Tone A plays it adds the
        // title and URL, and a context-menu share on row 0 names that row's own track.
        choose(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Super Bass", shared.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(1);
        choose(R.id.share);
        assertEquals("Listening to Tone A http://localhost:8765/tone-a.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        contextEntry(0, 4);
        assertEquals("Listening to Bass Boost", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() {
        tapRow(1);
        // While the reload is pending, the refresh item's action view is expanded; it collapses
        // once host.run() completes the reload. The player then holds the manager's current
        // playlist and keeps index 1.
        MenuItem refresh = options().findItem(R.id.refresh);
        options().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistManagerStatus.SAVED, Audio338510_PlaylistManager.readStatus(screen));
        assertSame(Audio338510_PlaylistManager.getCurrentPlaylist(), player().getPlaylist());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoShowsTheStreamStatus() {
        contextEntry(2, 6);
        // Track info is loaded in the background, so the test waits for the screen's
        // showingTrackInfo flag before reading the dialog.
        host.await(() -> screen.showingTrackInfo);
        assertEquals("Live Bass Radio\n\nTone Stream", dialogText(R.id.title_text).getText().toString());
        // Only the start is compared, because the listener count follows it.
        assertTrue(dialogText(R.id.shoutcast_text).getText().toString().startsWith("The stream is online\nListeners: "));
        assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
        assertEquals("A live stream from the media server.", dialogText(R.id.description_text).getText());
    }

    @Test
    public void trackInfoShowsTheAssetTagsThroughRotations() {
        // Gives asset file descriptors a data source keyed by offset, so the tags registered here
        // match the source the screen's retriever opens for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The descriptor is only needed to build the source key and is closed by the try block.
        try (AssetFileDescriptor asset = screen.getAssets().openFd("Audio338510/playlist_816789_697570_338510/bass-338510.mp3")) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bass Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Turned while the tags are read; Android shows the screen's dialogs again, Robolectric leaves it to the host.
        AppHost.pick(screen, AppHost.contextMenu(screen, 0), 6);
        // Dialog id 3 is shown while the tags load. Once they arrive the dialog shows artist and
        // year, and hides the album and the stream status, which this asset lacks.
        rotateShowing(3);
        host.await(() -> screen.showingTrackInfo);
        assertEquals("Bass Band", dialogText(R.id.artist_text).getText());
        assertEquals("2019", dialogText(R.id.year_text).getText());
        assertEquals(View.GONE, dialogText(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());

        // A second rotation, now showing dialog id 2, is filled at once from the tags already
        // loaded. Running the host afterwards still leaves all five rows.
        rotateShowing(2);
        assertEquals("Bass Boost", dialogText(R.id.title_text).getText());
        assertEquals("Bass Band", dialogText(R.id.artist_text).getText());
        assertEquals("A one-second bass tone kept on the device.", dialogText(R.id.description_text).getText());
        host.run();
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void setsANotificationSoundThroughWriteSettingsAndStoragePermission() {
        // External storage must be mounted before the screen will set a sound from the asset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(screen, false);
        contextEntry(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the prompt opens the system write-settings screen for this package and waits
        // for its result.
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.Valrotro.DJ.Aisyah.Super.Bass", settings.intent.getDataString());

        setCanWriteSettings(screen, true);
        // Returning from settings with the op now allowed makes the screen request
        // WRITE_EXTERNAL_STORAGE. Granting it starts SetRingtoneService with the notification type
        // and row 0's item.
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        assertEquals("bass-338510.mp3", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);

        // A live stream is refused with a toast, and no service is started.
        contextEntry(2, 3);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());
    }

    @Test
    public void restartReloadsTheSavedPlaylist() {
        tapRow(1);
        Playlist before = player().getPlaylist();
        // Stopped and restarted without being destroyed, the screen reloads the saved playlist as
        // a new object but keeps Tone A at index 1 playing.
        controller.pause().stop();
        host.run();
        controller.restart().start().resume();
        host.run();
        assertNotSame(before, player().getPlaylist());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
    }

    @Test
    public void launchExtrasPlayATrack() {
        controller.pause().stop().destroy();
        host.run();
        // Built directly with an AutoPlayTrack extra of 4 instead of through the launcher, so
        // start-up plays row 4, Tone B.
        controller = Robolectric.buildActivity(Audio338510.class,
                new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 4)).setup();
        screen = controller.get();
        host.run();
        assertTrue(player().isPlaying());
        assertEquals("Tone B", text(R.id.track_title));
    }
}
