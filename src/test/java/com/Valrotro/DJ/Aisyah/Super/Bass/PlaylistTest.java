package com.Valrotro.DJ.Aisyah.Super.Bass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.AdvanceReason;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.PlaylistMode;
import com.Valrotro.DJ.Aisyah.Super.Bass.Playlist.RepeatMode;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules the screens and the player rest on. */
public class PlaylistTest {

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
    public void advancesByRepeatMode() {
        Playlist list = playlist("a", 3);
        list.setCurrentIndex(2);
        assertFalse(list.advance(AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.previous() && list.previous() && list.previous());

        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.advance(AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(list.advance(AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrent() {
        Playlist list = playlist("a", 6);
        list.shuffleMode = PlaylistMode.SHUFFLE;
        list.setCurrentIndex(4);
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        while (list.advance(AdvanceReason.COMPLETED)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(6, played.size());
        assertTrue(list.isShuffledLike(list));
        assertFalse(list.isShuffledLike(playlist("a", 6)));
    }

    @Test
    public void matchesByOwnerAndFindsItemsByIdentityThenAddress() {
        Playlist list = playlist("Audio1", 3);
        Playlist reloaded = playlist("Audio1", 3);
        assertTrue(list.matches(reloaded));
        assertFalse(list.matches(playlist("Audio2", 3)));
        assertFalse(list.isSameObject(reloaded));
        assertEquals(1, reloaded.indexOf(list.getItem(1)));
        assertEquals(2, reloaded.indexOfUri("t2.mp3"));
        assertEquals(-1, reloaded.indexOfUri("none.mp3"));
        assertEquals(null, list.getItem(3));
    }
}
