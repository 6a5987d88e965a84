/*
 * Keeps tracks in an ArrayList with a separate current index. next() and previous() walk that
 * index either in list order or through a shuffle permutation made lazily, and the repeat and
 * advance modes only change what happens when a track completes or the end is reached.
 * PlaylistBuilder turns resource arrays into a Playlist, fetching and parsing .pls and .m3u files
 * in place of PLAYLIST entries, and it can be cancelled from another thread through volatile
 * fields and a disconnect. PlaylistFile writes a list's fields, modes, items and current index to
 * a private JSON file and reads them back into a new Playlist.
 */
package com.mivorio.dev137436.app443710;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, and the modes that decide which item comes
 * next. The screens build one from their station arrays, the playlist managers load, expand and
 * save it, and AudioService plays from it. All of them use it on the main thread, except the
 * managers' worker, which only builds and writes lists that no one else holds yet.
 */
public class Playlist {

    /**
     * Log tag for the warning in verify().
     */
    private static final String TAG = "Playlist";
    /**
     * Fetched playlist files are decoded, and saved JSON is read and written, with this charset,
     * so a non-ASCII title survives a save and a load unchanged.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public enum PlayMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Whether the list moves on by itself when a track completes (AUTOMATIC), or only when asked
     * (MANUAL).
     */
    public enum AdvanceMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Why next() is called: a track completed (AUTOMATIC), or the listener asked (MANUAL).
     */
    public enum AdvanceReason {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Same id means the same list, even when its tracks were expanded or reloaded since.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    public String link;
    /**
     * The assets sub-folder that asset uris are relative to; null or empty for the assets root.
     */
    public String folder;
    /**
     * The class name of the activity that owns the list.
     */
    public String activityClassName;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    /**
     * The player's state while it plays this list, for the list icons.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Only build() and fromJson() add to this list, each on a new Playlist, and nothing here
     * removes from it, so a shuffle order made for one size stays valid.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 when the list is empty.
     */
    private int currentIndex = -1;
    /**
     * The shuffled play order, a permutation of the indexes. Made when first needed and remade
     * when the size changes or a repeat of all tracks starts over.
     */
    private int[] shuffleOrder;

    /**
     * Package-private, so only code in this package creates lists; build() and fromJson() fill
     * items and currentIndex directly.
     */
    Playlist() {
    }

    /**
     * Checks that it runs on the main thread, where the service's list may be touched. Logs a
     * warning otherwise.
     *
     * @return true on the main thread
     */
    static boolean verify() {
        // Compares the calling thread's looper with the main one; a worker thread without a looper
        // gets null and counts as off the main thread.
        boolean mainThread = Looper.myLooper() == Looper.getMainLooper();
        if (!mainThread)
            Log.w(TAG, "playlist used off the main thread");
        return mainThread;
    }

    /**
     * True when the station arrays hold a playlist file (.pls or .m3u) that EXPAND can read into
     * its streams.
     *
     * @param typesId the string-array of AudioItem.Type names
     * @param filesId the parallel string-array of uris
     */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        // The loop stops at the shorter array, so extra types or uris are ignored. A type string
        // that is not an AudioItem.Type constant makes valueOf throw IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.PLAYLIST && isPlaylistFile(files[i]))
                return true;
        }
        return false;
    }

    /**
     * A .pls, .m3u or .m3u8 address, ignoring any query.
     */
    static boolean isPlaylistFile(String uri) {
        if (uri == null)
            return false;
        String path = uri.toLowerCase();
        int query = path.indexOf('?');
        if (query >= 0)
            path = path.substring(0, query);
        return path.endsWith(".pls") || path.endsWith(".m3u") || path.endsWith(".m3u8");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Every accessor goes through this bounds check, so an index of -1 or one past the end
        // reads as null instead of throwing.
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item, or null for an index outside the list
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return the item's uri, or null for an index outside the list
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves the current index as it was.
     */
    public void setCurrentIndex(int index) {
        // Since -1 is never accepted here, a non-empty list keeps a valid current index once it
        // has one; only an empty list holds -1.
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return the first index holding the same track (AudioItem.isSameTrack), or -1
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Stops at the first match, so a duplicate later in the list is never returned.
            if (AudioItem.areSame(items.get(i), item))
                return i;
        }
        return -1;
    }

    /**
     * @return the first index whose item has this uri, or -1
     */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                // Calling equals on the argument means an item with a null uri cannot throw; a
                // null argument returns -1 at once.
                if (uri.equals(items.get(i).uri))
                    return i;
            }
        }
        return -1;
    }

    /**
     * The same list by id, whatever its tracks and position are now.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two different objects are the same list only when both have ids and the ids are equal,
        // so a list with a null id matches only itself.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Stricter than isSamePlaylist: also the same tracks in the same order and the same current
     * index, so nothing needs carrying over from one to the other.
     */
    public boolean matches(Playlist other) {
        if (!isSamePlaylist(other))
            return false;
        if (other == this)
            return true;
        // Size and current index reject cheaply before the item-by-item check. For example, the
        // same three tracks at index 1 and at index 2 do not match.
        if (other.size() != size() || other.currentIndex != currentIndex)
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Moves the current index to the next track, in list order or in the shuffled order. When a
     * track completes (AUTOMATIC), a MANUAL advance mode stops and ONE_TRACK repeats the track.
     * At the end of the list the listener's request and ALL_TRACKS start over; a completed track
     * stops there otherwise.
     *
     * @return false when the list does not move on (empty, or stopped at the end)
     */
    public boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0)
            return false;
        // A completed track is handled first. A MANUAL advance mode returns false with the index
        // unchanged, and ONE_TRACK returns true with the index unchanged, so the caller plays the
        // same track again; a listener's skip ignores both settings.
        if (reason == AdvanceReason.AUTOMATIC) {
            if (advanceMode == AdvanceMode.MANUAL)
                return false;
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
                return true;
        }
        // startOver matters only at the end of the list: a skip always wraps, while a completion
        // wraps only under ALL_TRACKS.
        boolean startOver = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS;

        if (playMode == PlayMode.SHUFFLE) {
            int[] order = getShuffleOrder();
            // Example: with order [2,0,1] and current index 0, the position is 1, so the next
            // track is index 1. With current index 1, the position is 2, the last one, and the
            // round is over.
            int position = positionOf(order, currentIndex);
            if (position + 1 < count) {
                currentIndex = order[position + 1];
                return true;
            }
            // A completion at the end of the round under OFF returns false and keeps the last
            // index.
            if (!startOver)
                return false;
            // A new order for the next round, not starting with the track just played.
            int last = currentIndex;
            // Swapping the first two entries keeps the new order a permutation while preventing
            // the wrap from replaying the last track at once: a new order [1,2,0] after track 1
            // becomes [2,1,0]. With a single track there is nothing to swap, and it replays.
            shuffleOrder = order = newShuffleOrder(count);
            if (count > 1 && order[0] == last) {
                order[0] = order[1];
                order[1] = last;
            }
            currentIndex = order[0];
            return true;
        }

        // Sequential example with 3 tracks: index 0 or 1 steps forward. At index 2, a skip or
        // ALL_TRACKS goes to 0, while a completion under OFF returns false and leaves the index at
        // 2.
        if (currentIndex + 1 < count) {
            currentIndex++;
            return true;
        }
        if (!startOver)
            return false;
        currentIndex = 0;
        return true;
    }

    /**
     * Moves the current index one track back, in list order or in the shuffled order. The first
     * track goes back to the last.
     *
     * @return false when the list is empty
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0)
            return false;
        if (playMode == PlayMode.SHUFFLE) {
            int[] order = getShuffleOrder();
            int position = positionOf(order, currentIndex);
            // Position 0 wraps to the last entry of the shuffle order, not to the last list index;
            // going backward never renews the order.
            currentIndex = position > 0 ? order[position - 1] : order[count - 1];
        }
        else {
            // Sequential: index 0 wraps to count - 1, for example 0 to 2 in a three-track list.
            // Repeat and advance modes play no part in going back.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : count - 1;
        }
        return true;
    }

    private int[] getShuffleOrder() {
        // The order is made on the first shuffled step and then kept, so switching playMode away
        // and back reuses the same permutation while the size is unchanged.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffleOrder = newShuffleOrder(items.size());
            // The current track opens the order, so the whole round follows it.
            int position = positionOf(shuffleOrder, currentIndex);
            if (position > 0) {
                shuffleOrder[position] = shuffleOrder[0];
                shuffleOrder[0] = currentIndex;
            }
        }
        return shuffleOrder;
    }

    private static int[] newShuffleOrder(int count) {
        List<Integer> indexes = new ArrayList<Integer>(count);
        for (int i = 0; i < count; i++)
            indexes.add(i);
        // Uses Collections.shuffle with its default random source; a count of 0 gives an empty
        // array.
        Collections.shuffle(indexes);
        int[] order = new int[count];
        for (int i = 0; i < count; i++)
            order[i] = indexes.get(i);
        return order;
    }

    /**
     * @return the position of index in order, or -1
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    /**
     * Collects the list's properties and tracks, then builds it. Entries of type PLAYLIST that
     * name a .pls or .m3u file are fetched while building and replaced by the streams they list,
     * so build() runs off the main thread when there are such entries. cancel() may come from
     * another thread while it builds; build() then returns null.
     */
    static class PlaylistBuilder {

        private enum BuildState {
            PENDING,
            RUNNING,
            FINISHED
        }

        /**
         * Limits for each playlist file fetch: 10 s to connect and 15 s between reads, so a silent
         * server ends the build with an IOException and a null result.
         */
        private static final int CONNECT_TIMEOUT_MS = 10000;
        private static final int READ_TIMEOUT_MS = 15000;

        public String playlistId;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public String link;
        public String activityClassName;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;

        /**
         * Holds the tracks in the order they were added. build() reads them but never changes
         * them, so a builder keeps its input after a build.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * volatile because another thread may poll isPending() or isRunning() while build() runs;
         * cancelled and connection are volatile for the same reason, since cancel() crosses
         * threads.
         */
        private volatile BuildState state = BuildState.PENDING;
        private volatile boolean cancelled;
        /**
         * The playlist file being fetched, so cancel() can close it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Adds the tracks of four parallel string-arrays.
         */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds one track per uri. The arrays are parallel; types holds AudioItem.Type names.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The loop runs over files only, so the other arrays must be at least as long, and
            // each type must name an AudioItem.Type constant or valueOf throws.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Not started yet.
         */
        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Stops a build in progress (closing a playlist file being fetched), or one not started.
         */
        public void cancel() {
            // The flag is set before the disconnect, so a build that finds its connection closed
            // also sees cancelled and returns null without logging or rethrowing.
            cancelled = true;
            // Read once into a local because expand() clears the field from the building thread;
            // the local cannot become null between the check and the call.
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        /**
         * @return the playlist, or null when cancelled or when a playlist file could not be read
         */
        public Playlist build() {
            // A cancel before the start returns null without ever entering RUNNING, so isPending()
            // stays true.
            if (cancelled)
                return null;
            state = BuildState.RUNNING;
            try {
                // Results go into a new list, so tracks keeps the unexpanded entries. An entry
                // whose file lists no streams contributes nothing. Example: [stream A, playlist
                // B.pls listing two streams] builds three items.
                List<AudioItem> built = new ArrayList<AudioItem>();
                for (AudioItem track : tracks) {
                    // Checked before each entry, so a cancel between two playlist fetches stops
                    // before the next request is made.
                    if (cancelled)
                        return null;
                    // Only a PLAYLIST entry with a .pls, .m3u or .m3u8 address is fetched; a
                    // PLAYLIST entry with any other uri is kept as it is.
                    if (track.type == AudioItem.Type.PLAYLIST && isPlaylistFile(track.uri))
                        built.addAll(expand(track));
                    else
                        built.add(track);
                }
                // Catches a cancel during the last fetch, where the readers stop early and hand
                // back a partial list.
                if (cancelled)
                    return null;

                Playlist playlist = new Playlist();
                playlist.id = playlistId;
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.category = category;
                playlist.link = link;
                playlist.activityClassName = activityClassName;
                playlist.playMode = playMode;
                playlist.repeatMode = repeatMode;
                playlist.advanceMode = advanceMode;
                // The built items are copied in, so the new list never shares a List object with
                // the builder.
                playlist.items.addAll(built);
                // A built list starts at its first item, and only an empty build gets -1.
                // playerState and folder keep their defaults.
                playlist.currentIndex = built.isEmpty() ? -1 : 0;
                return playlist;
            }
            catch (IOException e) {
                // A cancel is expected to break the fetch, so only failures without one are
                // printed; both cases return null.
                if (!cancelled)
                    e.printStackTrace();
                return null;
            }
            catch (RuntimeException e) {
                // A connection that cancel() disconnects from another thread mid-request may fail
                // this way instead of with an IOException.
                if (!cancelled)
                    throw e;
                return null;
            }
            finally {
                // Runs on every exit, including the cancelled returns inside the try, so
                // isRunning() is never left true after build() returns or throws.
                state = BuildState.FINISHED;
            }
        }

        /**
         * Fetches a .pls or .m3u file and returns its streams. Each takes the title the file
         * gives it, else the entry's title, and the entry's description.
         */
        private List<AudioItem> expand(AudioItem entry) throws IOException {
            List<AudioItem> streams = new ArrayList<AudioItem>();
            // openConnection only creates the object; nothing goes over the network until
            // getResponseCode().
            HttpURLConnection c = (HttpURLConnection) new URL(entry.uri).openConnection();
            // Published before the cancelled check. A cancel() that came earlier is caught by the
            // flag, and one that comes later finds c to disconnect, so no request can start
            // unnoticed.
            connection = c;
            try {
                if (cancelled)
                    throw new IOException("cancelled");
                c.setConnectTimeout(CONNECT_TIMEOUT_MS);
                c.setReadTimeout(READ_TIMEOUT_MS);
                // getResponseCode() connects and sends the request. Any status other than 200
                // fails the whole build, because build() turns the IOException into null.
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + entry.uri);

                InputStream in = c.getInputStream();
                // The body is decoded as UTF-8 whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF8));
                try {
                    // Uses the same case-insensitive, query-stripped test as isPlaylistFile. Only
                    // .pls goes to readPls, so .m3u and .m3u8 both take the line-per-uri reader.
                    if (entry.uri.toLowerCase().split("\\?")[0].endsWith(".pls"))
                        readPls(reader, entry, streams);
                    else
                        readM3u(reader, entry, streams);
                }
                finally {
                    reader.close();
                }
            }
            finally {
                // Cleared before the disconnect, so a later cancel() does not act on a connection
                // this fetch has finished with.
                connection = null;
                c.disconnect();
            }
            return streams;
        }

        /**
         * [playlist] with FileN=, TitleN= lines; the streams follow N.
         */
        private void readPls(BufferedReader reader, AudioItem entry, List<AudioItem> streams) throws IOException {
            // Indexed by the number N in each key; every slot is a {file, title} pair whose
            // missing parts stay null.
            List<String[]> byNumber = new ArrayList<String[]>();
            String line;
            // A cancel stops reading at the next line. The entries read so far still become
            // streams, but build() then discards them.
            while ((line = reader.readLine()) != null && !cancelled) {
                line = line.trim();
                int eq = line.indexOf('=');
                // Lines with no '=' or nothing before it, such as the [playlist] header or blank
                // lines, are skipped.
                if (eq <= 0)
                    continue;
                // Keys are lower-cased so File1 and file1 both count; other keys such as
                // NumberOfEntries, Length1 or Version are skipped just below.
                String key = line.substring(0, eq).trim().toLowerCase();
                String value = line.substring(eq + 1).trim();
                boolean isFile = key.startsWith("file");
                boolean isTitle = key.startsWith("title");
                if (!isFile && !isTitle)
                    continue;
                int n;
                try {
                    // The digits after "file" or "title" give N, so "File3" gives 3. A key with no
                    // number or with other text after the prefix, such as "filename", throws
                    // NumberFormatException and is skipped.
                    n = Integer.parseInt(key.substring(isFile ? 4 : 5));
                }
                catch (NumberFormatException e) {
                    continue;
                }
                // Grows the list until index n exists, so entries may come in any order: Title2
                // before File2 fills the same slot.
                while (byNumber.size() <= n)
                    byNumber.add(new String[2]);
                byNumber.get(n)[isFile ? 0 : 1] = value;
            }
            // Streams follow N, not the order in the file: File2=b then File1=a gives a, then b. A
            // title without a file, and slot 0 when there is no File0, add nothing.
            for (String[] fileAndTitle : byNumber) {
                if (fileAndTitle[0] != null && fileAndTitle[0].length() > 0)
                    streams.add(stream(fileAndTitle[0], fileAndTitle[1], entry));
            }
        }

        /**
         * One uri a line; #EXTINF:length,title names the next one. Other # lines are comments.
         */
        private void readM3u(BufferedReader reader, AudioItem entry, List<AudioItem> streams) throws IOException {
            // Holds the title from the last #EXTINF line until the uri it describes arrives.
            String pendingTitle = null;
            String line;
            while ((line = reader.readLine()) != null && !cancelled) {
                line = line.trim();
                if (line.length() == 0)
                    continue;
                if (line.startsWith("#")) {
                    // Matched case-insensitively, so "#extinf:" counts too; any other # line,
                    // including #EXTM3U, is skipped.
                    if (line.toUpperCase().startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio One" gives "Radio One", and the length before the
                        // comma is ignored. An #EXTINF line with no comma leaves no title.
                        pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    continue;
                }
                // Every other non-blank line is taken as a stream uri exactly as written; a
                // relative path is not resolved against the playlist's address.
                streams.add(stream(line, pendingTitle, entry));
                // Reset so that the next uri without its own #EXTINF does not inherit this title.
                pendingTitle = null;
            }
        }

        private static AudioItem stream(String uri, String title, AudioItem entry) {
            // An empty or missing title from the file falls back to the entry's title. Every
            // expanded stream is typed LIVE_STREAM, whatever it points to.
            return new AudioItem(title != null && title.length() > 0 ? title : entry.title, uri,
                    entry.description, AudioItem.Type.LIVE_STREAM);
        }
    }

    /**
     * A playlist saved as JSON in the app's files dir, with the time it was saved. load() and
     * save() run on the manager's worker thread; state may be set to CANCELLED from the main
     * thread meanwhile.
     */
    static class PlaylistFile {

        enum FileState {
            NONE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLED,
            ERROR
        }

        /**
         * volatile so a CANCELLED state set on the main thread is seen by load()'s read loop on
         * the worker.
         */
        volatile FileState state = FileState.NONE;
        /**
         * When the file was saved, in ms since the epoch.
         */
        long savedTime;
        /**
         * Either the list to save or the one load() produced; for a file being loaded it stays
         * null until load() succeeds.
         */
        private Playlist playlist;

        /**
         * For loading.
         */
        PlaylistFile() {
        }

        /**
         * For saving this playlist.
         */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return state == FileState.LOADING;
        }

        boolean isSaving() {
            return state == FileState.SAVING;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * The file was read but is not a saved playlist.
         */
        boolean hasError() {
            return state == FileState.ERROR;
        }

        /**
         * Reads the file and its savedTime. A cancel stops the reading; a file that is not a
         * saved playlist ends with hasError().
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            // openFileInput reads from the app's private files dir, and the name must not contain
            // a path separator.
            FileInputStream in = context.openFileInput(filename);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF8));
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    // Checked after each read of up to 4096 chars. A cancel returns at once with
                    // playlist and savedTime untouched, so createPlaylist() still gives null for a
                    // new file.
                    if (state == FileState.CANCELLED)
                        return;
                    text.append(buffer, 0, n);
                }
                JSONObject json = new JSONObject(text.toString());
                // savedTime is required: a file without it, or with a value that cannot be read as
                // a long, throws JSONException and ends in ERROR.
                savedTime = json.getLong("savedTime");
                // Assigned only after fromJson() has parsed everything, so a broken file never
                // leaves a half-read list behind.
                playlist = fromJson(json);
                // Only moves LOADING to LOADED, so a cancel that arrived during parsing is not
                // overwritten.
                if (state == FileState.LOADING)
                    state = FileState.LOADED;
            }
            catch (JSONException e) {
                e.printStackTrace();
                // A cancel wins over a parse error here too.
                if (state != FileState.CANCELLED)
                    state = FileState.ERROR;
            }
            finally {
                in.close();
            }
        }

        /**
         * Writes the playlist with the current time as its savedTime, replacing the file.
         */
        void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            long now = System.currentTimeMillis();
            String text;
            try {
                // The whole JSON is built in memory first, so a JSONException fails before the
                // file is opened and any old file stays as it was.
                text = toJson(playlist, now).toString();
            }
            catch (JSONException e) {
                state = FileState.ERROR;
                throw new IOException(e);
            }
            // MODE_PRIVATE opens the file for this app only and replaces any earlier content.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            Writer writer = new OutputStreamWriter(out, UTF8);
            try {
                writer.write(text);
            }
            finally {
                writer.close();
            }
            // Set only after the writer closed without throwing, so the in-memory savedTime
            // matches the one written.
            savedTime = now;
            state = FileState.SAVED;
        }

        /**
         * The loaded playlist, or null if nothing was loaded.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist, long savedTime) throws JSONException {
            JSONObject json = new JSONObject();
            // Written beside the list fields; load() reads it back as savedTime.
            json.put("savedTime", savedTime);
            // org.json's put with a null value removes the key instead of storing null, so unset
            // fields are simply absent, and fromJson's optString(..., null) reads an absent key
            // back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("category", playlist.category);
            json.put("link", playlist.link);
            json.put("folder", playlist.folder);
            json.put("activityClassName", playlist.activityClassName);
            // Enums are stored by name() and read back with valueOf, so renaming a constant makes
            // files saved earlier fail to load.
            json.put("playMode", playlist.playMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("advanceMode", playlist.advanceMode.name());
            // The raw index is saved; fromJson checks it against the restored items.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("uri", item.uri);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("description", item.description);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.category = json.optString("category", null);
            playlist.link = json.optString("link", null);
            playlist.folder = json.optString("folder", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            // The modes are read with getString, so a file missing any of them throws
            // JSONException and the load ends in ERROR.
            playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("uri", null),
                        entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                // album, artist and year are not constructor arguments, so they are set after the
                // item is created.
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                playlist.items.add(item);
            }
            int index = json.optInt("currentIndex", -1);
            // An index outside the restored items falls back to 0, or to -1 for an empty list. For
            // example, a saved index 5 with 3 items loads at index 0.
            playlist.currentIndex = playlist.isValidIndex(index) ? index : (items.length() > 0 ? 0 : -1);
            return playlist;
        }
    }
}
