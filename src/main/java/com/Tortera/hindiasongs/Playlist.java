/*
 * Models a playlist as an item list plus a current index, with the play order derived on demand
 * from the shuffle and repeat modes. PlaylistExpander builds one from resource arrays, expanding
 * M3U entries inline from HTTP or assets, and PlaylistLoader stores it as JSON, including the
 * shuffled order and current index. advance and previous both walk the array from playOrder,
 * mapping between positions in that order and list indexes through positionOf. The fields are
 * public and unsynchronized, except the volatile flags the builders share with the main thread.
 */
package com.Tortera.hindiasongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks and its play position. An index is the position in the list, in the
 * adapter and in the TRACK_INDEX extra; shuffling never reorders the items, it only changes the
 * order advance and previous walk them in.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** COMPLETED is the end of a track in AudioService; a user's next is MANUAL. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    private static final Random RANDOM = new Random();

    public String id;
    public String name = "";
    public String description;
    public String language;
    public String category;
    /** The asset folder the ASSET urls are relative to, derived from the id by build(). */
    public String folder = "";
    /** The activity the AudioService notification opens. */
    public String ownerClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Holds -1 or a valid index only while the items do not change: setCurrentIndex ignores
     * out-of-range values, and the walks store only entries of the play order.
     */
    private int currentIndex = -1;
    /** The shuffled play order, a permutation of the indexes; null until the first shuffle. */
    private int[] order;

    private Playlist() {
    }

    /** True when a track type is playlist, so the tracks are known only after the list is read. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesArrayId);
        final String[] files = resources.getStringArray(filesArrayId);
        // Stops at the first playlist-type entry; files is read through cell, so a shorter files
        // array gives "" rather than an exception.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i], cell(files, i)) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The screens call this before comparing lists; nothing needs preparing. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // A linear scan with isSameAs, so among duplicates the first match wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches nothing, so the result is -1.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list: equal ids. */
    public boolean isSameAs(Playlist playlist) {
        return playlist != null && id != null && id.equals(playlist.id);
    }

    /** The same instance. */
    public boolean isIdenticalTo(Object object) {
        return this == object;
    }

    /** The same instance, or the same list that plays in the same order. */
    public boolean hasSameOrder(Playlist playlist) {
        // Under SEQUENTIAL both orders are 0..n-1, so two same-id lists of equal size match; under
        // SHUFFLE the drawn permutations must be equal, and playOrder may draw one first as a side
        // effect.
        return this == playlist || (isSameAs(playlist) && Arrays.equals(playOrder(), playlist.playOrder()));
    }

    /** Draws a new shuffled play order; the current index stays. */
    public void shuffle() {
        order = new int[items.size()];
        // Each i is placed at a random j in 0..i and the old occupant of j moves to i. For 3 items
        // with draws 0, 0, 1 the array grows as [0], then [1,0], then [1,2,0].
        for (int i = 0; i < order.length; i++) {
            final int j = RANDOM.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
    }

    /** Steps back in the play order, wrapping only under ALL_TRACKS. With no current track it takes the first. */
    public boolean previous() {
        final int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        // With no current track the first entry of the play order is chosen, which under SHUFFLE
        // need not be index 0.
        if (!isValidIndex(currentIndex)) {
            currentIndex = playOrder[0];
            return true;
        }
        // With play order [2,0,1] and current index 0, position 1 minus one gives 0, so index 2
        // becomes current.
        int position = positionOf(playOrder, currentIndex) - 1;
        if (position < 0) {
            // At the start of the order, OFF and ONE_TRACK both stop and leave the current index
            // unchanged.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Moves to the next track in the play order and returns whether there is one to play. A
     * completed track under ONE_TRACK stays current, so it plays again; the end of the list wraps
     * only under ALL_TRACKS. With no current track it takes the first.
     */
    public boolean advance(AdvanceReason reason) {
        final int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = playOrder[0];
            return true;
        }
        // Only a completed track repeats; a MANUAL next under ONE_TRACK still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With order [2,0,1] and current index 1 at the last position, position 3 passes the end;
        // only ALL_TRACKS wraps it to 0, making index 2 current.
        int position = positionOf(playOrder, currentIndex) + 1;
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /** The indexes in play order: the shuffled order under SHUFFLE, redrawn when missing or stale. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order whose length differs from the item count, such as one read back by
            // fromJson, is redrawn instead of being used.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // SEQUENTIAL builds a fresh 0..n-1 array on each call and leaves any stored shuffle order
        // untouched, so switching back to SHUFFLE resumes that order.
        final int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Returns -1 when the index is absent, which advance turns into position 0 and previous into
     * the start-of-order case.
     */
    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** The id up to its last slash ("Audio483050/playlist_..." gives "Audio483050"), else "". */
    private static String folderOf(String id) {
        // A leading slash also gives "", since the substring up to index 0 is empty.
        final int slash = id == null ? -1 : id.lastIndexOf('/');
        return slash < 0 ? "" : id.substring(0, slash);
    }

    private static String cell(String[] cells, int i) {
        // Handles both short arrays and null entries, so parallel resource arrays of different
        // lengths do not throw.
        return cells != null && i < cells.length && cells[i] != null ? cells[i] : "";
    }

    /**
     * Builds a playlist from the track arrays. An entry of type playlist is an M3U list, read over
     * HTTP or from the assets, whose tracks take its place. The activities build with the
     * Context constructor and set key; the playlist managers expand with the id and name of the
     * list they hold, on their worker thread.
     */
    public static class PlaylistExpander {
        /** The playlist id; when set it wins over the constructor's id. */
        public String key;
        public String ownerClassName;
        public String description;
        public String language;
        public String category;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * started and running are read from other threads through isPending and isRunning;
         * cancelled is written by cancel and polled by the loops.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set by addListTracks on any IOException; it stops further entries and makes build return
         * null.
         */
        private volatile boolean failed;
        /**
         * The HTTP connection of the list being read, kept in a field so cancel can disconnect it
         * from another thread.
         */
        private volatile HttpURLConnection connection;

        /** The id comes from key; fromResources takes its own context. */
        public PlaylistExpander(Context context) {
            // Both id and name are null, so build takes its id from key and names the playlist "".
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Loads four parallel string arrays and runs addTracks synchronously on the calling
         * thread.
         */
        public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        /** Adds one track per file; a missing title, description or type is "". */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before any work, so isPending turns false even when files is empty.
            started = true;
            running = true;
            try {
                // Checked per entry, so a cancel or a failed list read skips the remaining
                // entries; tracks already added are kept.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    final AudioItem item = new AudioItem();
                    item.url = cell(files, i);
                    item.title = cell(titles, i);
                    item.description = cell(descriptions, i);
                    item.type = AudioItem.TrackType.parse(cell(types, i), item.url);
                    if (item.type == AudioItem.TrackType.PLAYLIST) {
                        // A list entry is replaced by its tracks at its own position, so entries
                        // keep their relative order.
                        addListTracks(item);
                    } else {
                        items.add(item);
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Adds the tracks of an M3U list. Each line that is neither blank nor a comment is a url,
         * titled by the #EXTINF line before it or else by the list's own title. A failed read
         * marks the expander failed.
         */
        private void addListTracks(AudioItem list) {
            InputStream in = null;
            try {
                if (list.isRemote()) {
                    // Both timeouts are 10 s; openConnection throws FileNotFoundException for
                    // codes of 400 or more, which the IOException handler below catches.
                    connection = HttpFileFetcher.openConnection(list.url, null, null, 10000, 10000);
                    in = connection.getInputStream();
                } else {
                    // An asset list is opened inside the playlist's folder: id
                    // "Audio483050/playlist_x" with url "a.m3u" opens "Audio483050/a.m3u". The
                    // context comes from NetworkUtils, so its init must have run.
                    final String folder = folderOf(key != null ? key : id);
                    in = NetworkUtils.getContext().getAssets().open(folder.isEmpty() ? list.url : folder + "/" + list.url);
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                String line;
                // cancelled is checked before each readLine, so a cancel takes effect before the
                // next line.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:123,Song" gives the title "Song"; an #EXTINF line with no comma
                        // clears any pending title.
                        final int comma = line.indexOf(',');
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        final AudioItem item = new AudioItem();
                        item.url = line;
                        item.title = title != null ? title : list.title;
                        item.description = list.description;
                        // Expanded tracks are never typed PLAYLIST, so lists do not nest.
                        item.type = item.isRemote() ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
                        items.add(item);
                        // Each #EXTINF title applies to the next url only.
                        title = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared after disconnecting, so a later cancel does not touch a finished
                // connection.
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        }

        /** A new playlist with no current track; null only after a failed read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            final Playlist playlist = new Playlist();
            // key wins over the constructor id, and folder is derived from whichever id is chosen.
            playlist.id = key != null ? key : id;
            playlist.name = name != null ? name : "";
            playlist.description = description;
            playlist.language = language;
            playlist.category = category;
            playlist.source = source;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.folder = folderOf(playlist.id);
            // Copies the references into the playlist's own list, so later additions to the
            // expander do not reach it; the AudioItem objects themselves are shared.
            playlist.items.addAll(items);
            return playlist;
        }

        /** Called on the main thread: stops between entries and lines, and aborts an open connection. */
        public void cancel() {
            cancelled = true;
            // The field is read once into a local because the worker thread may set it to null at
            // any moment.
            final HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** addTracks has not started. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as UTF-8 JSON in the app's private files. The playlist managers
     * run it on their worker thread; the main thread may set state to CANCELLED meanwhile.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so the main thread sees RUNNING, FINISHED or FAILED as written by the worker.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Set by the second constructor for save, or by load once parsing has fully succeeded.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException and a failed read IOException; a file that
         * does not parse sets FAILED.
         */
        public void load(Context context, String file) throws IOException {
            setState(LoaderState.RUNNING);
            // Opened outside the try, so the finally below only closes a stream that exists.
            final InputStream in = context.openFileInput(file);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // The whole file is decoded as one UTF-8 string before parsing, matching how save
                // writes it.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Playlist loaded = fromJson(json);
                // playlist and timestamp change only after fromJson succeeds, so a bad file keeps
                // the previous playlist; a missing timestamp key throws JSONException and leads to
                // FAILED.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                setState(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                setState(LoaderState.FAILED);
            } finally {
                in.close();
            }
        }

        /** Writes the playlist stamped with the current time; a failure sets FAILED and throws. */
        public void save(Context context, String file) throws IOException {
            setState(LoaderState.RUNNING);
            // The same time goes into the field and the file, so timestamp matches what load would
            // read back.
            timestamp = System.currentTimeMillis();
            try {
                final byte[] bytes = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                // The bytes are built first, so a JSON error never opens the file, and
                // MODE_PRIVATE overwrites any earlier copy.
                final OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            setState(LoaderState.FINISHED);
        }

        /** The loaded playlist, or null. The context is not needed: load has read it all. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** A CANCELLED set by the main thread is kept. */
        private void setState(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            final JSONObject json = new JSONObject();
            // put drops a key whose value is null
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("language", playlist.language);
            json.put("category", playlist.category);
            json.put("source", nameOf(playlist.source));
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            // A currentIndex of -1 is written as is; fromJson's setCurrentIndex ignores it,
            // leaving -1.
            json.put("currentIndex", playlist.currentIndex);
            json.put("playerState", nameOf(playlist.playerState));
            // The order is stored only once drawn, so a list that was never shuffled omits it.
            if (playlist.order != null) {
                final JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                final JSONObject itemJson = new JSONObject();
                itemJson.put("url", item.url);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("type", nameOf(item.type));
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            // optString with a null fallback returns null for keys that toJson dropped, restoring
            // the null fields.
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", "");
            playlist.description = json.optString("description", null);
            playlist.language = json.optString("language", null);
            playlist.category = json.optString("category", null);
            // valueOf throws IllegalArgumentException for an unknown name, which load turns into
            // FAILED.
            playlist.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
            playlist.folder = json.optString("folder", "");
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.playerState = AudioService.PlaybackState.valueOf(json.optString("playerState", AudioService.PlaybackState.Stopped.name()));
            // items is required: getJSONArray throws when it is absent.
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject itemJson = items.getJSONObject(i);
                final AudioItem item = new AudioItem();
                item.url = itemJson.optString("url", null);
                item.title = itemJson.optString("title", null);
                item.description = itemJson.optString("description", null);
                item.type = AudioItem.TrackType.parse(itemJson.optString("type", ""), item.url);
                item.artist = itemJson.optString("artist", null);
                item.album = itemJson.optString("album", null);
                item.year = itemJson.optString("year", null);
                playlist.items.add(item);
            }
            // The stored order is taken as is; playOrder redraws it if its length does not match
            // the items.
            final JSONArray order = json.optJSONArray("order");
            if (order != null) {
                playlist.order = new int[order.length()];
                for (int i = 0; i < playlist.order.length; i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            // Set last, after the items are added, because setCurrentIndex accepts only an index
            // inside the list.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            return value == null ? null : value.name();
        }
    }
}
