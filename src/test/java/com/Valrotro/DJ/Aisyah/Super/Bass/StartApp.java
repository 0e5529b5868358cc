/*
 * Launches one screen in Robolectric through AppHost, chosen by the screen system property, prints
 * a text picture of it and checks that its list has at least three rows. describe walks the
 * recycler's rows, marking with "> " those whose state view is visible, then adds the track title,
 * current and total time, a note when the seek bar is off and which of the play and pause buttons
 * show.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: opens a screen from its launcher entry (-Dscreen=Audio338507 by default) with
 * the stand-in server running, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppHost host = new AppHost();
        Activity screen = host.launch(System.getProperty("screen", "Audio338507")).get();
        System.out.println(describe(screen));
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertTrue(rows.getAdapter().getItemCount() >= 3);
        AppHost.close();
    }

    static String describe(Activity screen) {
        StringBuilder out = new StringBuilder("== " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")\n");
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out as child views are listed, so a long list can
        // print fewer rows than the adapter count checked in start.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView title = row.findViewById(R.id.audio_row_title);
            View state = row.findViewById(R.id.audio_row_state);
            out.append("  ").append(state.getVisibility() == View.VISIBLE ? "> " : "  ").append(title.getText()).append('\n');
        }
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        out.append("  [").append(text(screen, R.id.track_title)).append("] ")
                .append(text(screen, R.id.time_current)).append(" / ").append(text(screen, R.id.time_total))
                .append(seekBar.isEnabled() ? "" : " (seek bar off)")
                .append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "  play" : "")
                .append(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  pause" : "");
        return out.toString();
    }

    /**
     * The id must name a TextView; any other view type throws ClassCastException on the cast.
     */
    private static CharSequence text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
