/*
 * Checks Playlist on its own. The first tests cover how advance, previous and shuffle move the
 * current index under each repeat and shuffle mode. The last checks that PlaylistFile writes and
 * reads back every field, and that an AudioItem survives a Parcel. Each test builds its own list
 * from parallel arrays of files, titles, descriptions and types, so the tests share no state.
 */
package com.fenvania.bestpopularsongs_fenvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The rules the player and the managers rest on: moving through a list, and saving it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Three asset tracks at indexes 0 to 2; the four arrays are parallel, with entry i of each
     * describing track i.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistBuilder("id", "title").addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "asset"}).build();
    }

    @Test
    public void repeatModesDecideWhereAnEndedTrackGoes() {
        Playlist playlist = threeTracks();
        // In the default mode, a new list's first TRACK_ENDED lands on index 0. At the last index
        // TRACK_ENDED returns false and the index stays, while MANUAL wraps from 2 to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK replays on TRACK_ENDED, so the index stays 0, but a MANUAL advance still moves
        // on, to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps from 2 to 0 at a track's end, and previous from 0 wraps back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    /** Shuffled, the current track leads and every other track plays once before the list ends. */
    @Test
    public void shuffleAdvancePlaysEachTrackOnce() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index is set before shuffle, which keeps that track first.
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // HashSet.add returns false on a repeat, so a track played twice fails here; the loop
        // stops once advance reports the end, and all three indexes must have been seen.
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
    }

    @Test
    public void savedFileKeepsEveryField() throws Exception {
        // Every builder field gets a distinct value, so a field lost or swapped in the file shows
        // up in describe's text.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio523698", "Top songs");
        builder.path = "Audio523698/list";
        builder.description = "d";
        builder.author = "au";
        builder.genre = "g";
        builder.imageUrl = "http://i.example.com/logo.png";
        builder.website = "w";
        builder.created = "c";
        builder.version = "v";
        builder.baseUri = "b";
        builder.analyticsUri = "an";
        builder.filters = "f";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.addTracks(new String[] {"a.mp3", "http://x.example.com/b.mp3", "http://r.example.com/"},
                new String[] {"A", "B", "R"}, new String[] {"da", "db", "dr"},
                new String[] {"asset", "file", "stream"}).build();
        // artist, album and year are set on the built item, not on the builder, and must be saved
        // too.
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).album = "Album";
        playlist.getItem(1).year = "1999";

        // The saved timestamp must lie between the times taken before and after write.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).write(context, "t.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(context, "t.json");
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist read = file.readPlaylist(context);

        // describe covers the list's fields and each track's, and hasSameOrder checks the play
        // order separately; the stream-typed third track must come back live.
        assertEquals(describe(playlist), describe(read));
        assertTrue(read.hasSameOrder(playlist));
        assertTrue(read.getItem(2).source.isLive());

        // The screens keep an item in a Bundle and send it in an intent.
        Parcel parcel = Parcel.obtain();
        // setDataPosition(0) rewinds the parcel so the read starts at what was written.
        parcel.writeParcelable(playlist.getItem(1), 0);
        parcel.setDataPosition(0);
        AudioItem item = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(item.matches(playlist.getItem(1)));
        assertEquals("Artist|Album|1999|db", String.join("|", item.artist, item.album, item.year, item.description));
    }

    private static String describe(Playlist p) {
        // Includes folder, source and the two modes, which the test never sets, so their defaults
        // must round-trip too; a null field joins as the text null on both sides.
        StringBuilder text = new StringBuilder(String.join("|", p.id, p.title, p.description, p.author, p.genre,
                p.imageUrl, p.website, p.created, p.version, p.baseUri, p.analyticsUri, p.filters, p.folder,
                p.source.name(), p.repeatMode.name(), p.shuffleMode.name()));
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            text.append('\n').append(String.join("|", item.title, item.description, item.url, item.artist,
                    item.album, item.year, item.source.name()));
        }
        return text.toString();
    }
}
