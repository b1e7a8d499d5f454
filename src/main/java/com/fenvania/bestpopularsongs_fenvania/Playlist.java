/*
 * Holds the tracks in a fixed list plus an order array that maps play positions to track indices
 * in SHUFFLE mode. advance() and previous() move currentIndex through play order via indexAt and
 * positionOf, which bypass order in SEQUENTIAL mode. PlaylistBuilder collects entries, and build()
 * expands playlist-type entries by downloading and parsing M3U files before copying its metadata
 * onto a new Playlist. PlaylistFile writes a Playlist's metadata and items to a JSON file under a
 * timestamp and rebuilds one from it. Both nested classes expose volatile flags so another thread
 * can watch or cancel them.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A track list with its current track, its repeat and shuffle modes and the metadata of the list.
 * Lists are made by a PlaylistBuilder (from the screens' four string arrays, expanding playlist
 * files on web servers) or read back by a PlaylistFile.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the list moves on: the user asked for the next track, or the playing one ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * shuffle() in every list shares this one generator, and java.util.Random is safe to call from
     * several threads.
     */
    private static final Random random = new Random();

    /**
     * These metadata strings are copied from the builder or from the saved file. Of the list's own
     * methods, only matches() reads any of them, and it reads only id.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String genre;
    public String imageUrl;
    public String website;
    public String created;
    public String version;
    public String baseUri;
    public String analyticsUri;
    public String filters;
    /** The assets folder of the list's asset tracks (the builder's path). */
    public String folder;
    /**
     * The modes are public and can change at any time. Switching shuffleMode changes how positions
     * are read but does not reshuffle, so order keeps whatever shuffle() last produced, or the
     * identity order.
     */
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state for this list, for the rows; not saved. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Never changed after construction. The builder and the file reader each pass in a newly made
     * list.
     */
    private final List<AudioItem> items;
    /** The play order in SHUFFLE mode: order[position] is an index into items. */
    private final int[] order;
    private int currentIndex = -1;

    /**
     * order starts as the identity 0..n-1, so a list put into SHUFFLE mode before any shuffle()
     * still plays in list order.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Called before a list handed over from a manager's worker thread is compared; the lists
     * keep no state that needs bringing up to date, so there is nothing to do.
     */
    public static void syncState() {
    }

    /** True when the types array names a playlist file to read, with its entry in the files array. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // The loop stops at the shorter array, so a type with no matching files entry is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A playlist type with a null or empty file entry does not count. A list whose only
            // playlist entries are blank therefore reads as not expandable.
            if (AudioItem.Source.of(types[i]) == AudioItem.Source.PLAYLIST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean hasIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null instead of throwing.
        return hasIndex(index) ? items.get(index) : null;
    }

    /** The url of the track at index (the cache key), or null. */
    public String getPathAt(int index) {
        return hasIndex(index) ? items.get(index).url : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not range-checked. An invalid value makes getCurrentItem() return null, and
        // the next advance() then starts from the first track in play order.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The -1 check keeps isCurrent(-1) false even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // This compares with AudioItem.matches, not equals, and returns the first hit when the
            // list has duplicates.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url finds the first item that
            // has no url.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), though perhaps another copy of it. */
    public boolean matches(Playlist other) {
        // Two lists that both have a null id match each other.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same object. */
    public boolean isSameAs(Object other) {
        return this == other;
    }

    /** Both lists play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            // Positions are compared in play order, so the same tracks shuffled differently give
            // false. A SHUFFLE list and a SEQUENTIAL list that end up playing the same sequence
            // give true.
            if (!items.get(indexAt(position)).matches(other.items.get(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order for SHUFFLE mode. The current track comes first, so the
     * others follow it.
     */
    public void shuffle() {
        // A Fisher-Yates shuffle: each position i swaps with a random j in 0..i, which gives every
        // permutation the same chance.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Moves the current track to the front. For example, order [2,0,1] with current track 0
        // finds it at position 1, puts 2 there and 0 first, giving [0,2,1].
        if (hasIndex(currentIndex)) {
            int position = orderPosition(currentIndex);
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Moves to the next track in play order. A track that ends under ONE_TRACK is played again;
     * the last track that ends wraps to the first under ALL_TRACKS and stops the list (false, the
     * current track is kept) under OFF. A manual move always wraps. With no current track, the
     * first in play order becomes current.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With no valid current track, the first track in play order becomes current whatever the
        // reason or repeat mode.
        if (!hasIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return true;
        }
        // Only a track that ended repeats; a manual next under ONE_TRACK still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example with 3 tracks in SEQUENTIAL mode and current track 2: position 3 equals size. A
        // TRACK_ENDED under OFF returns false and keeps 2 as current, while MANUAL, or ALL_TRACKS,
        // wraps to track 0.
        int position = positionOf(currentIndex) + 1;
        if (position == items.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the track before in play order; from the first (or none) to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Example in SHUFFLE with order [0,2,1] and current track 2: its position is 1, 1-1 gives
        // 0, and track 0 becomes current.
        int position = hasIndex(currentIndex) ? positionOf(currentIndex) - 1 : -1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
    }

    private int indexAt(int position) {
        // position must be in 0..size-1, because order has exactly one slot per item.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        // For a valid index this never gets -1 from orderPosition, because the constructor and
        // shuffle() keep order a permutation of 0..n-1.
        return shuffleMode == ShuffleMode.SHUFFLE ? orderPosition(index) : index;
    }

    private int orderPosition(int index) {
        // A linear search, run once for each advance, previous or shuffle.
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Builds a Playlist from tracks given as four parallel arrays: files (an asset path, a url),
     * titles, descriptions and types (the lower-case AudioItem.Source names). build() reads each
     * "playlist" entry over HTTP and puts its entries in its place; that can take a while, so
     * the managers run it on their worker thread and may cancel it from another.
     */
    public static class PlaylistBuilder {
        /**
         * The timeout applies both to connecting and to each read of a playlist file.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        /** The assets folder of the list (Playlist.folder). */
        public String path;
        public String description;
        public String author;
        public String genre;
        public String imageUrl;
        public String website;
        public String created;
        public String version;
        public String baseUri;
        public String analyticsUri;
        public String filters;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Holds the entries unexpanded, in the order they were added. build() reads this list but
         * never changes it.
         */
        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * The flags are volatile because cancel() and the is* queries run on threads other than
         * the one running build().
         */
        private volatile boolean pending;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Holds the connection currently reading a playlist file, published so cancel() can
         * disconnect it from another thread. It is null between reads.
         */
        private volatile HttpURLConnection connection;

        /** The screens' builder; they set id, path and modes, then add the tracks. */
        public PlaylistBuilder(Context context) {
        }

        /**
         * Leaves every other field at its default: null strings, AUTOMATIC, SEQUENTIAL and OFF.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of four string-array resources. */
        public PlaylistBuilder withResources(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayRes), resources.getStringArray(titlesArrayRes),
                    resources.getStringArray(descriptionsArrayRes), resources.getStringArray(typesArrayRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Every array is read by index up to files.length, so titles, descriptions and types
            // must be at least that long or this throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Source.of(types[i])));
            }
            // Set even when the arrays are empty.
            pending = true;
            return this;
        }

        /** Tracks are added and build() has not started yet. */
        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops build() from any thread; it then returns null. */
        public void cancel() {
            cancelled = true;
            // Copied to a local first because readPlaylistFile may set the field to null between
            // the null check and the disconnect.
            HttpURLConnection reading = connection;
            if (reading != null) {
                // Disconnecting from this thread makes the worker's blocked connect or read fail,
                // and build() then returns null because cancelled is already true.
                reading.disconnect();
            }
        }

        /** The list, or null when a playlist file could not be read or the build was cancelled. */
        public Playlist build() {
            pending = false;
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (AudioItem entry : entries) {
                    // Checked between entries, so a cancel that arrives during a non-playlist
                    // entry takes effect at the next one.
                    if (cancelled) {
                        return null;
                    }
                    if (entry.source == AudioItem.Source.PLAYLIST) {
                        // A playlist file that is empty, or whose read was cancelled, adds
                        // nothing. A cancelled read is then caught by the check after the loop.
                        items.addAll(readPlaylistFile(entry));
                    } else {
                        items.add(entry);
                    }
                }
                if (cancelled) {
                    return null;
                }
                // The Playlist gets the new expanded list, not the builder's entries.
                Playlist playlist = new Playlist(items);
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.genre = genre;
                playlist.imageUrl = imageUrl;
                playlist.website = website;
                playlist.created = created;
                playlist.version = version;
                playlist.baseUri = baseUri;
                playlist.analyticsUri = analyticsUri;
                playlist.filters = filters;
                playlist.folder = path;
                playlist.source = source;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // currentIndex is still -1 here, so the shuffle moves no track to the front.
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } catch (IOException e) {
                // After cancel(), the exception comes from the cut connection, so it is not
                // logged.
                if (!cancelled) {
                    e.printStackTrace();
                }
                return null;
            } catch (RuntimeException e) {
                // A connection cut by cancel() may throw anything, not only an IOException.
                if (cancelled) {
                    return null;
                }
                // A runtime failure without a cancel reaches the caller, after the finally block
                // has cleared running.
                throw e;
            } finally {
                // Cleared on every exit, including the cancel returns.
                running = false;
            }
        }

        /**
         * Reads an M3U file at the entry's url. Its entries become tracks: streams when
         * their length is -1, else files; a track with no title of its own takes the entry's.
         */
        private List<AudioItem> readPlaylistFile(AudioItem entry) throws IOException {
            URL base = new URL(entry.url);
            HttpURLConnection http = (HttpURLConnection) base.openConnection();
            // Published before connecting so that a cancel during the connect can still disconnect
            // it.
            connection = http;
            List<AudioItem> tracks = new ArrayList<>();
            try {
                // A cancel that arrived just before the publish found no connection to cut, so
                // cancellation is checked again here.
                if (cancelled) {
                    return tracks;
                }
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream(),
                        StandardCharsets.UTF_8));
                try {
                    List<String> lines = new ArrayList<>();
                    String line;
                    // Lines are trimmed and blank ones dropped. A cancel stops the reading, but
                    // the lines read so far are still parsed.
                    while (!cancelled && (line = in.readLine()) != null) {
                        line = line.trim();
                        if (line.length() > 0) {
                            lines.add(line);
                        }
                    }
                    readM3u(lines, base, entry, tracks);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before the disconnect so a later cancel() does not touch a connection
                // that has finished.
                connection = null;
                http.disconnect();
            }
            return tracks;
        }

        private static void readM3u(List<String> lines, URL base, AudioItem entry, List<AudioItem> tracks)
                throws IOException {
            String title = null;
            boolean live = false;
            for (String line : lines) {
                // #EXTINF:<length>,<title> sets the title and the live flag for the next URL line
                // only. For example, "#EXTINF:-1,Radio One" gives length "-1" and title "Radio
                // One", while "#EXTINF:215" has no comma, so its title is null.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                    // Any negative length counts as live.
                    live = length.trim().startsWith("-");
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.startsWith("#")) {
                    tracks.add(track(entry, new URL(base, line).toString(), title, live));
                    title = null;
                    live = false;
                }
            }
        }

        private static AudioItem track(AudioItem entry, String url, String title, boolean live) {
            // The description always comes from the playlist entry, even when the file gives the
            // track its own title.
            return new AudioItem(TextUtils.isEmpty(title) ? entry.title : title, entry.description, url,
                    live ? AudioItem.Source.STREAM : AudioItem.Source.FILE);
        }
    }

    /**
     * A list saved as JSON in the app's files directory, with the time it was saved. open() reads
     * the file, readPlaylist() makes the list of it; write() saves a list. A read can be
     * cancelled from another thread through cancelMode; a write always completes.
     */
    public static class PlaylistFile {
        public enum CancelMode { NONE, CANCELLED }

        /**
         * Set from another thread to stop open(); write() never checks it.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file was saved (System.currentTimeMillis()). */
        public long timestamp;

        /**
         * Null when the object was made for reading. write() reads from the list passed to the
         * constructor.
         */
        private final Playlist playlist;
        /**
         * Set by open() and read by readPlaylist(), so readPlaylist() belongs after an open() that
         * completed and was not cancelled.
         */
        private JSONObject json;
        private volatile boolean reading;
        private volatile boolean writing;
        /**
         * Reset at the start of each open or write.
         */
        private boolean failed;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        /** The last open or write ended in an error (it threw). */
        public boolean hasFailed() {
            return failed;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String name) throws IOException {
            reading = true;
            failed = false;
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                FileInputStream in = context.openFileInput(name);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each buffer is read. A cancel returns without an
                        // exception, leaving json and timestamp as they were, so the caller checks
                        // isCancelled() before calling readPlaylist().
                        if (isCancelled()) {
                            return;
                        }
                        text.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // The whole file is decoded at once as UTF-8, the same encoding write() uses.
                json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
                // getLong throws JSONException when timestamp is missing, and that becomes an
                // IOException with failed set.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
                // Wrapping the JSONException means callers handle only IOException.
                throw new IOException(e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                reading = false;
            }
        }

        /** The list of the file that open() read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject object = json.getJSONObject("playlist");
                JSONArray tracks = object.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // optString with a null fallback turns absent keys into null. source, by
                    // contrast, must be present, and AudioItem.Source.valueOf throws
                    // IllegalArgumentException, which is not turned into an IOException, for an
                    // unknown name.
                    AudioItem item = new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.optString("url", null),
                            AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist playlist = new Playlist(items);
                playlist.id = object.optString("id", null);
                playlist.title = object.optString("title", null);
                playlist.description = object.optString("description", null);
                playlist.author = object.optString("author", null);
                playlist.genre = object.optString("genre", null);
                playlist.imageUrl = object.optString("imageUrl", null);
                playlist.website = object.optString("website", null);
                playlist.created = object.optString("created", null);
                playlist.version = object.optString("version", null);
                playlist.baseUri = object.optString("baseUri", null);
                playlist.analyticsUri = object.optString("analyticsUri", null);
                playlist.filters = object.optString("filters", null);
                playlist.folder = object.optString("folder", null);
                // Unlike the strings, the three enum fields must be present and valid, or
                // readPlaylist throws.
                playlist.source = PlaylistSource.valueOf(object.getString("source"));
                playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
                // A restored SHUFFLE list gets a fresh order, not the one it had when saved.
                // currentIndex is not saved and starts at -1.
                if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Saves the list under name, stamped with the time now. */
        public void write(Context context, String name) throws IOException {
            writing = true;
            failed = false;
            try {
                JSONArray tracks = new JSONArray();
                // playlist.items is reachable from here because PlaylistFile is nested inside
                // Playlist.
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value removes the key, so null fields are left
                    // out of the file and read back as null through optString's fallback.
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("url", item.url)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("source", item.source.name()));
                }
                JSONObject object = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("genre", playlist.genre)
                        .put("imageUrl", playlist.imageUrl)
                        .put("website", playlist.website)
                        .put("created", playlist.created)
                        .put("version", playlist.version)
                        .put("baseUri", playlist.baseUri)
                        .put("analyticsUri", playlist.analyticsUri)
                        .put("filters", playlist.filters)
                        .put("folder", playlist.folder)
                        .put("source", playlist.source.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("tracks", tracks);
                // Stamped before the file is opened, so timestamp changes even if the write then
                // fails.
                timestamp = System.currentTimeMillis();
                // The top level holds only timestamp and playlist, the layout that open() and
                // readPlaylist() expect.
                byte[] text = new JSONObject().put("timestamp", timestamp).put("playlist", object).toString()
                        .getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any existing file of the same name instead of appending.
                FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                writing = false;
            }
        }
    }
}
