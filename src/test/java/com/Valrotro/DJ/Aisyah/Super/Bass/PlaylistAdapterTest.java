package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTracksAndTapOrLongPressReachTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder(activity).addTracks(activity,
                R.array.Audio338507_track_files, R.array.Audio338507_track_titles,
                R.array.Audio338507_track_descriptions, R.array.Audio338507_track_types).build();
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        final List<Integer> clicks = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        PlaylistAdapter.ItemClickListener onClick = new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicks.add(position);
            }
        };
        PlaylistAdapter.ContextMenuListener onMenu = new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                menus.add(position);
                menu.add(6, position, 0, "info");
            }
        };
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        PlaylistAdapter adapter = new PlaylistAdapter(activity, onClick, onMenu, playlist,
                R.layout.audio_list_row_audio338507);
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(playlist.size(), recycler.getChildCount());
        assertNull(adapter.getItem(playlist.size()));
        View row0 = recycler.getChildAt(0);
        View row1 = recycler.getChildAt(1);
        TextView title1 = (TextView) row1.findViewById(R.id.audio_row_title);
        assertEquals(playlist.getItem(1).title, title1.getText().toString());
        assertEquals(Typeface.BOLD, title1.getTypeface().getStyle() & Typeface.BOLD);
        assertEquals(View.VISIBLE, row1.findViewById(R.id.audio_row_state).getVisibility());
        assertEquals(View.INVISIBLE, row0.findViewById(R.id.audio_row_state).getVisibility());

        row1.performClick();
        assertEquals(1, (int) clicks.get(0));
        assertTrue(row0.performLongClick());
        assertEquals(0, (int) menus.get(0));

        playlist.getItem(0).title = "";
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title0 = (TextView) recycler.getChildAt(0).findViewById(R.id.audio_row_title);
        assertEquals(playlist.getItem(0).uri, title0.getText().toString());
    }
}
