/*
 * Runs the same checks on Audio338508 and Audio338509, each launched through AppHost in turn
 * within one test. The one host and its single AudioService serve both screens, so the second
 * screen starts with whatever the first left in the service. The checks cover the playlist
 * manager's status on first and later starts, a row tap with Play and Pause, the row markers
 * through a rotation and a return, and the track-info dialog for the stream row and for an asset
 * row.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The screens Audio338508 and Audio338509, each through its own manager and track-info helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio338508And338509Test {

    /**
     * Each test loops over both screen names in this order.
     */
    private static final String[] SCREENS = {"Audio338508", "Audio338509"};

    private final AppHost host = new AppHost();

    /**
     * The two screens keep their playlist state in their own manager classes, so the status is
     * read from the one that matches the screen's type.
     */
    private static PlaylistManagerStatus status(Activity screen) {
        return screen instanceof Audio338508 ? Audio338508_PlaylistManager.getStatus(screen)
                : Audio338509_PlaylistManager.getStatus(screen);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Asks the row's track info from its context menu; the info dialog's views once it shows. */
    private View trackInfo(Activity screen, int row) {
        // Group 6 of a row's context menu asks for track info; the wait ends once the alert
        // dialog, not the progress one, is showing.
        AppHost.pick(screen, AppHost.contextMenu(screen, row), 6);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Each row's state marker shows whether that row is the one the player is on.
     */
    private static int stateVisibility(Activity screen, int row) {
        return AppHost.row(screen, row).findViewById(R.id.audio_row_state).getVisibility();
    }

    @Test
    public void playlistIsExpandedOnFirstStartAndLoadedBack() {
        for (String name : SCREENS) {
            ActivityController<Activity> first = host.launch(name);
            // On a first start the playlist is expanded and saved (SAVED); after the screen is
            // destroyed, the relaunch loads it back (FRESH) with the same five rows.
            assertEquals(PlaylistManagerStatus.SAVED, status(first.get()));
            assertEquals(5, ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
            // The playlist file's entry is expanded to its two tones.
            assertEquals("Tone B", text(AppHost.row(first.get(), 4), R.id.audio_row_title));
            first.pause().stop().destroy();
            host.run();

            Activity second = host.launch(name).get();
            assertEquals(PlaylistManagerStatus.FRESH, status(second));
            assertEquals(5, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
        }
    }

    @Test
    public void tappedRowPlaysThatTrackAndPauseButtonPausesIt() {
        AudioService service = host.service(AudioService.class.getName());
        for (String name : SCREENS) {
            Activity screen = host.launch(name).get();
            AppHost.row(screen, 0).performClick();
            host.run();
            // The service's now-playing text must match row 0's displayed title, and with the
            // player running, Play is gone.
            assertEquals(text(AppHost.row(screen, 0), R.id.audio_row_title), service.getNowPlayingText());
            assertTrue(service.isPlaying());
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

            screen.findViewById(R.id.pause).performClick();
            host.run();
            assertTrue(service.isPaused());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        }
    }

    @Test
    public void rowsAndPlayFollowThePlayerThroughARotationAndAReturn() {
        AudioService service = host.service(AudioService.class.getName());
        for (String name : SCREENS) {
            ActivityController<Activity> controller = host.launch(name);
            AppHost.row(controller.get(), 1).performClick();
            host.run();
            // Rotating right after the tap must keep row 1 marked on the new instance.
            controller.recreate();
            host.run();
            Activity screen = controller.get();
            assertEquals(View.VISIBLE, stateVisibility(screen, 1));
            // Tone A ends and the stream plays: its row shows it, and Play after Pause resumes it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_LENGTH + 100));
            host.run();
            assertEquals(View.VISIBLE, stateVisibility(screen, 2));
            screen.findViewById(R.id.pause).performClick();
            host.run();
            screen.findViewById(R.id.play).performClick();
            host.run();
            assertEquals("http://localhost:8765/stream", service.getCurrentItem().uri);
            assertTrue(service.isPlaying());

            // Left while the player moves on from row 3 to Tone B, the screen shows Tone B on return.
            AppHost.row(screen, 3).performClick();
            host.run();
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_LENGTH + 100));
            host.run();
            screen = host.launch(name).get();
            assertEquals(Typeface.BOLD, ((TextView) AppHost.row(screen, 4).findViewById(R.id.audio_row_title)).getTypeface().getStyle());
            assertEquals(View.VISIBLE, stateVisibility(screen, 4));
            assertEquals(View.INVISIBLE, stateVisibility(screen, 3));
        }
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusAlsoAfterARotation() {
        for (String name : SCREENS) {
            ActivityController<Activity> controller = host.launch(name);
            View dialog = trackInfo(controller.get(), 2);
            // The stream has no artist tag, so the artist line is hidden.
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
            controller.recreate();
            // Android shows again the dialogs the screen had up (Robolectric does not).
            controller.get().showDialog(2);
            dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("Live Bass Radio\n\nTone Stream", text(dialog, R.id.title_text));
            assertTrue(text(dialog, R.id.shoutcast_text).startsWith("The stream is online\nListeners: "));
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());
            // Dismissed, so the next screen's wait cannot end on this dialog still showing.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // Every asset the screens open reads as this source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        for (String name : SCREENS) {
            Activity screen = host.launch(name).get();
            View dialog = trackInfo(screen, 0);
            assertEquals(text(AppHost.row(screen, 0), R.id.audio_row_title), text(dialog, R.id.title_text));
            assertEquals("Sox", text(dialog, R.id.artist_text));
            assertEquals("2024", text(dialog, R.id.year_text));
            // Tags the source lacks (album) and the stream status hide their lines.
            assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            ShadowDialog.getLatestDialog().dismiss();
        }
    }
}
