/*
 * Checks how a Playlist moves between tracks, with no device involved: a four-track list of
 * bundled files built through PlaylistExpander is stepped with next and previous under each repeat
 * mode and advance reason, then shuffled, to check the order in which its tracks come.
 */
package com.telririo.slowrockmalaysiamantap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static Playlist fourTracks()
    {
        String[] files = { "a.ogg", "b.ogg", "c.ogg", "d.ogg" };
        // The file names also serve as the titles and the descriptions, and all four tracks are of
        // type asset.
        return new Playlist.PlaylistExpander("Folder/list", "List").expand(files, files, files, new String[] { "asset", "asset", "asset", "asset" }).build();
    }


    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        Playlist list = fourTracks();
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(3);
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, list.getCurrentIndex());
        // With repeat off, a manual next at the last track stays on it, while a completed one ends
        // the list with index -1.
        list.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(3);
        list.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(3, list.getCurrentIndex());

        // ONE_TRACK repeats only when a track completes: at 3 it stays on 3, but a manual next
        // from 1 still moves on to 2.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(3, list.getCurrentIndex());
        list.setCurrentIndex(1);
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());
    }


    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne()
    {
        Playlist list = fourTracks();
        list.setCurrentIndex(2);
        list.playbackMode = Playlist.PlaylistMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        // Starting from 2 in a shuffled list of four, three nexts reach the other three tracks;
        // under ALL_TRACKS the fourth wraps back to 2, and previous goes back to the last track
        // reached before that.
        for (int i = 0; i < 3; i++)
        {
            list.next(Playlist.AdvanceReason.MANUAL);
            played.add(list.getCurrentIndex());
        }
        assertEquals(3, played.size());
        assertFalse(played.contains(2));
        int last = list.getCurrentIndex();
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());
        list.previous();
        assertEquals(last, list.getCurrentIndex());
    }
}
