/*
 * Checks the playlist model through its builder (PlaylistExpander), its JSON save and load
 * (PlaylistLoader), its advance and previous play order, and the AudioItem parcel round trip. The
 * tests run under Robolectric, so the app's resource arrays and private files exist. Two helpers
 * are shared: list() builds a plain list of n asset tracks, and urls() flattens a playlist into
 * one string, so a whole list is compared in a single assertEquals. Each test builds its own
 * playlists; nothing is shared between tests but the files the loader test writes.
 */
package com.Tortera.hindiasongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist model: building lists from the track arrays, their JSON file, the play
 * order and the AudioItem parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application, used to read the resource arrays and to write and read the JSON
     * files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds size tracks named track0.wav up to track(size-1).wav, with no titles, descriptions or
     * types, so list(3) gives track0.wav, track1.wav and track2.wav. The id's part before the
     * slash is expected to become the folder, as the loader test checks with Audio483710.
     */
    private static Playlist list(int size) {
        final String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
        }
        return new Playlist.PlaylistExpander("Audio483050/list", "List").addTracks(files, null, null, null).build();
    }

    /** Each item as url|title|description|type, one a line (PlaylistManagerTest uses it too). */
    static String urls(Playlist playlist) {
        // StringBuilder.append prints a null field as "null", so the empty fields in the expected
        // strings show that the builder stores empty strings.
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            final AudioItem item = playlist.getItem(i);
            // Each line has four fields in a fixed order, and each line ends in a newline, so two
            // lists match only if every item and its position match.
            text.append(item.url).append('|').append(item.title).append('|').append(item.description).append('|').append(item.type).append('\n');
        }
        return text.toString();
    }

    @Test
    public void onlyArraysWithAPlaylistEntryAreExpandable() {
        // The 483199 arrays hold a playlist entry (ScreenTest lists it among the screens that
        // expand more.m3u); the 483050 arrays hold none.
        assertTrue(Playlist.isExpandable(context, R.array.Audio483199_track_types, R.array.Audio483199_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio483050_track_types, R.array.Audio483050_track_files));
    }

    @Test
    public void trackWordsGiveTheTypesAndARemoteM3uIsFetchedOrFailsTheBuild() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The EXTINF title is everything after the first comma, so "Artist - Song, Live" keeps
            // its own comma. The blank line and the "# comment" line give no track. b.mp3 has no
            // EXTINF line, so it takes the entry's title "M", and both tracks take the entry's
            // description "m3u".
            final byte[] body = "#EXTM3U\n#EXTINF:12,Artist - Song, Live\nhttp://127.0.0.1/a.mp3\n\n# comment\nb.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort();
            final Playlist playlist = new Playlist.PlaylistExpander("id", "name").addTracks(
                    new String[] {"a.wav", "/sdcard/b.mp3", "http://127.0.0.1/c.mp3", "http://127.0.0.1/live", base + "/list.m3u", "http://127.0.0.1/d.mp3", "file:///e.mp3", "f.mp3"},
                    new String[] {"A", "B", "C", "D", "M"},
                    new String[] {"", "", "", "", "m3u"},
                    new String[] {"Asset", "file", "remote", "STREAM", "playlist", "", "other"}).build();

            assertEquals("a.wav|A||ASSET\n/sdcard/b.mp3|B||FILE\nhttp://127.0.0.1/c.mp3|C||REMOTE\nhttp://127.0.0.1/live|D||STREAM\n"
                    + "http://127.0.0.1/a.mp3|Artist - Song, Live|m3u|REMOTE\nb.mp3|M|m3u|ASSET\n"
                    + "http://127.0.0.1/d.mp3|||REMOTE\nfile:///e.mp3|||FILE\nf.mp3|||ASSET\n", urls(playlist));
            // The id "id" has no slash, so the folder is empty.
            assertEquals("", playlist.folder);

            // No context serves /missing.m3u, so the fetch fails and build() returns null instead
            // of a partial list.
            assertNull(new Playlist.PlaylistExpander("id", "name").addTracks(
                    new String[] {"a.wav", base + "/missing.m3u"}, null, null, new String[] {"asset", "playlist"}).build());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void loaderSavesAndLoadsEveryFieldAndReportsMissingAndBadFiles() throws Exception {
        // Every field is set away from its default, so a field the loader drops or mixes up shows
        // in the comparison below.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio483710/playlist_1", "Name");
        expander.description = "Description";
        expander.language = "hi";
        expander.category = "Songs";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.ownerClassName = "com.Tortera.hindiasongs.Audio483710";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        final Playlist saved = expander.addTracks(new String[] {"a.wav", "http://127.0.0.1/b.mp3", "c.wav"},
                new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"}, new String[] {"asset", "remote", "asset"}).build();
        // Current index, player state and item 1's metadata are set after build(), so the file
        // must carry them beyond what the expander gave.
        saved.setCurrentIndex(1);
        saved.playerState = AudioService.PlaybackState.Paused;
        saved.getItem(1).artist = "Artist";
        saved.getItem(1).album = "Album";
        saved.getItem(1).year = "2001";
        // Shuffling puts a play order into the saved file; hasSameOrder checks that the loaded
        // list gets it back.
        saved.shuffle();
        final Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
        saver.save(context, "list.json");

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        final Playlist loaded = loader.createPlaylist(context);
        // The loader reaches FINISHED, and the timestamp read from the file equals the one the
        // saver wrote.
        assertEquals(Playlist.PlaylistLoader.LoaderState.FINISHED, loader.state);
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals(urls(saved), urls(loaded));
        assertEquals("Artist|Album|2001", loaded.getItem(1).artist + "|" + loaded.getItem(1).album + "|" + loaded.getItem(1).year);
        // The folder "Audio483710" comes from the id's part before the slash, while ownerClassName
        // is kept whole.
        assertEquals(String.join("|", "Audio483710/playlist_1", "Name", "Description", "hi", "Songs", "AUTOMATIC", "Audio483710",
                        "com.Tortera.hindiasongs.Audio483710", "SHUFFLE", "ALL_TRACKS", "1", "Paused"),
                String.join("|", loaded.id, loaded.name, loaded.description, loaded.language, loaded.category, loaded.source.name(), loaded.folder,
                        loaded.ownerClassName, loaded.shuffleMode.name(), loaded.repeatMode.name(), "" + loaded.getCurrentIndex(), loaded.playerState.name()));
        assertTrue(loaded.hasSameOrder(saved));

        try {
            // A missing file throws FileNotFoundException out of load; fail() runs only if nothing
            // is thrown.
            new Playlist.PlaylistLoader().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // The truncated JSON is written with openFileOutput, in the store load reads from.
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
        }
        final Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        // Bad content does not throw: the loader marks itself failed, and createPlaylist returns
        // null.
        bad.load(context, "bad.json");
        assertTrue(bad.hasFailed());
        assertNull(bad.createPlaylist(context));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // A fresh list's first manual advance succeeds and lands on index 0. With repeat off,
        // previous() at 0 and a completed advance at the last index both return false and leave
        // the index unchanged.
        final Playlist playlist = list(3);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        // With ONE_TRACK, a completed advance replays index 2. previous() then succeeds, and a
        // manual advance lands back on 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // With ALL_TRACKS, a completed advance wraps from 2 to 0, and previous() wraps from 0 back
        // to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryIndexOncePerCycleWithoutReorderingTheItems() {
        final Playlist playlist = list(20);
        // other is never shuffled and serves as the reference for items and order.
        final Playlist other = list(20);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // 40 manual advances make two full cycles of 20.
        final int[] visits = new int[40];
        for (int i = 0; i < visits.length; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            visits[i] = playlist.getCurrentIndex();
        }
        final Set<Integer> cycle = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            cycle.add(visits[i]);
            // visits[i] equal to visits[i + 20] means that wrapping around repeats the same
            // shuffled order instead of drawing a new one.
            assertEquals(visits[i], visits[i + 20]);
        }
        // 20 distinct indexes in the first cycle means every track was visited exactly once.
        assertEquals(20, cycle.size());
        // Shuffling leaves the items in place and changes only the play order, so urls() still
        // matches while hasSameOrder does not.
        assertEquals(urls(other), urls(playlist));
        assertFalse(playlist.hasSameOrder(other));

        final int current = playlist.getCurrentIndex();
        // Reshuffling keeps the current track. Stepping back and then forward returns to it, so
        // the current track keeps its place in the new order.
        playlist.shuffle();
        assertEquals(current, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(current, playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesParcellingInABundle() {
        // The item's url is track0.wav, from list(1); every other field is overwritten below.
        final AudioItem item = list(1).getItem(0);
        item.title = "Title";
        item.description = "Description";
        item.type = AudioItem.TrackType.STREAM;
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        // The item goes through a Bundle written into a Parcel and read back from position 0 with
        // AudioItem's class loader, the path an item takes between components.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("GettingTrackInfo", item);
        final Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        parcel.setDataPosition(0);
        final AudioItem copy = parcel.readBundle(AudioItem.class.getClassLoader()).getParcelable("GettingTrackInfo");
        parcel.recycle();

        assertArrayEquals(new Object[] {"Title", "Description", "track0.wav", AudioItem.TrackType.STREAM, "Artist", "Album", "1999"},
                new Object[] {copy.title, copy.description, copy.url, copy.type, copy.artist, copy.album, copy.year});
        assertTrue(AudioItem.areSame(item, copy));
        // Two empty items never count as the same, so areSame cannot match on empty fields.
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
    }
}
