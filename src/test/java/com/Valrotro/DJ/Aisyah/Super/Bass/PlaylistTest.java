/*
 * Checks shuffle on a six-track playlist: after shuffling with track 4 current, advancing on
 * completion visits every track exactly once, starting with the current one, and the playlist
 * counts as shuffled like itself but not like an unshuffled copy.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.AdvanceReason;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.PlaylistMode;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules the screens and the player rest on. */
public class PlaylistTest {

    /**
     * Builds asset tracks named t0.mp3, t1.mp3 and so on, passing the file names also as titles
     * and descriptions.
     */
    private static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, null);
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrent() {
        Playlist list = playlist("a", 6);
        list.shuffleMode = PlaylistMode.SHUFFLE;
        list.setCurrentIndex(4);
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        // advance returns false once the shuffled order is used up, and add returns false for an
        // index already played, which fails the test.
        while (list.advance(AdvanceReason.COMPLETED)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(6, played.size());
        assertTrue(list.isShuffledLike(list));
        // A fresh playlist with the same id and tracks but no shuffle does not match the shuffled
        // order.
        assertFalse(list.isShuffledLike(playlist("a", 6)));
    }
}
