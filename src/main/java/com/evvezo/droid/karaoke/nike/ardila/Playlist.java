/*
 * Keeps a screen's tracks in fixed file order plus a current index, and maps steps in play order
 * (advance, previous) onto those indices through an optional shuffled permutation. Expander
 * assembles a Playlist from parallel resource arrays, fetching and parsing M3U or PLS lists over
 * HTTP for expandable entries, and build copies the collected items into a fresh Playlist.
 * PlaylistLoader writes a Playlist to a private JSON file and reads one back, reporting progress
 * through a volatile state that another thread may set to CANCELLED. Building or loading comes
 * first; the stepping methods then change only currentIndex and the shuffle order.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of a screen. Items stay in file order, so their indices (menu ids, TRACK_INDEX
 * extras) never move; shuffling only permutes the play order.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    public enum AdvanceReason {MANUAL, COMPLETED}

    /**
     * Path endings, compared after lower-casing, that make an expanded entry a REMOTE file rather
     * than a STREAM.
     */
    private static final String[] AUDIO_EXTENSIONS = {
            ".mp3", ".m4a", ".aac", ".ogg", ".oga", ".opus", ".wav", ".flac"};

    /**
     * Identity used by isSamePlaylist; Expander copies it from its path, and save and load carry
     * it.
     */
    public String id;
    public String name;
    /** Asset sub-folder of the asset tracks; empty for the assets' root. */
    public String folder = "";
    /**
     * Null unless set; save then leaves it out, and load restores it only when the key is present.
     */
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String activityClassName;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Filled only while building or loading and never reordered afterwards, so an index keeps
     * naming the same track.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Item indices in shuffled play order; null until shuffled. */
    private int[] order;
    /**
     * -1 means no current track. setCurrentIndex stores any value unchecked, and getItem turns an
     * out-of-range one into null.
     */
    private int currentIndex = -1;

    /** True when one of the tracks is a playlist that must be fetched and expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Returns at the first entry whose type is expandable; an empty types array gives false.
        for (String type : context.getResources().getStringArray(typesRes))
            if (AudioItem.TrackType.fromString(type).isExpandable())
                return true;
        return false;
    }

    /** Hook run before a playlist is handed to the service; there is nothing to check. */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * The >= 0 test keeps -1 (no current track) from matching an index of -1.
     */
    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Linear search with isSameAs; with duplicates the lowest index wins.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    /**
     * Exact String comparison on uri; the first match wins and -1 means absent.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only ids are compared, so separate instances built or loaded for the same id match,
        // while a null id never matches, not even the same object; isSameInstance is the identity
        // test.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** True when both lists play the same URIs in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Sizes must match first because the loop indexes both orders by the same position. Each
        // side uses its own playOrder, so items [a, b] shuffled to order [1, 0] match an
        // unshuffled list [b, a] but not [a, b].
        if (other == null || other.size() != size())
            return false;
        int[] mine = playOrder(), theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++)
            if (!getUri(mine[i]).equals(other.getUri(theirs[i])))
                return false;
        return true;
    }

    /** Draws a new play order that starts with the current item, so it stays current. */
    public void shuffle() {
        // Trace with 4 items and currentIndex 2: rest is [0, 1, 3], shuffled to say [3, 0, 1],
        // then 2 goes in front to give order [2, 3, 0, 1]. With no current track (-1) every index
        // is shuffled and nothing goes in front. The order is stored whatever the shuffle mode,
        // but playOrder only uses it under SHUFFLE.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (i != currentIndex)
                rest.add(i);
        Collections.shuffle(rest);
        if (isValidIndex(currentIndex))
            rest.add(0, currentIndex);
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = rest.get(i);
    }

    private int[] playOrder() {
        // A stored order whose length no longer equals the item count is ignored in favour of the
        // identity order 0..n-1, which SEQUENTIAL always uses.
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size())
            return order;
        int[] identity = new int[items.size()];
        for (int i = 0; i < identity.length; i++)
            identity[i] = i;
        return identity;
    }

    private int playPosition(int[] playOrder) {
        // Gives -1 when currentIndex is not in the order, as with -1 itself; advance then adds 1
        // and starts at position 0.
        for (int i = 0; i < playOrder.length; i++)
            if (playOrder[i] == currentIndex)
                return i;
        return -1;
    }

    /** Moves to the track before the current one in play order; ALL_TRACKS wraps to the last. */
    public void previous() {
        int[] playOrder = playOrder();
        // An empty list leaves the index unchanged.
        if (playOrder.length == 0)
            return;
        // Under order [2, 3, 0, 1] with current 2 the position becomes -1: OFF and ONE_TRACK stay
        // on 2, while ALL_TRACKS moves to 1. With no current track playPosition gives -1, so the
        // same clamp or wrap applies. previous never reshuffles.
        int position = playPosition(playOrder) - 1;
        if (position < 0)
            position = repeatMode == RepeatMode.ALL_TRACKS ? playOrder.length - 1 : 0;
        currentIndex = playOrder[position];
    }

    /**
     * Moves to the next track in play order. A completed track is played again under ONE_TRACK.
     * Past the end, ALL_TRACKS wraps; otherwise a completed list ends (index -1) and a manual
     * step stays on the last track.
     */
    public void advance(AdvanceReason reason) {
        // With nothing to move to, currentIndex is left as is.
        if (items.isEmpty())
            return;
        // Only a completed track repeats under ONE_TRACK; a manual step moves on, and with no
        // valid current track the repeat is skipped so playback can start.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex))
            return;
        // Switching to SHUFFLE without a fitting order draws one here; since shuffle puts the
        // current item first, the step below lands on the second item of the new order.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != items.size()))
            shuffle();
        int[] playOrder = playOrder();
        // With no current track the position is -1 + 1 = 0, the first item in play order.
        int position = playPosition(playOrder) + 1;
        // Trace with 3 items in order and current 2: position 3 is past the end, so a manual step
        // keeps 2 and a completion sets -1, unless ALL_TRACKS wraps to position 0.
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                if (reason == AdvanceReason.COMPLETED)
                    currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
    }

    /**
     * Decodes as UTF-8 and rejoins lines with '\n', so \r\n line ends come out as \n and the text
     * ends with '\n'. The caller closes the stream.
     */
    private static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = reader.readLine()) != null; )
            text.append(line).append('\n');
        return text.toString();
    }

    /**
     * Builds a playlist from the resource arrays; a {@code playlist} entry is an M3U or PLS list
     * fetched over HTTP and replaced by its entries. addTracks and cancel may run on two threads.
     */
    public static class Expander {
        /**
         * Matches PLS keys such as File2=... and Title2=... in any case; group 2 is the entry
         * number that pairs a file with its title, and group 3 is the value.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

        /**
         * Becomes the built playlist's id.
         */
        public String path;
        public String name;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        /**
         * Grows over every addTracks call; build copies it into the playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set by addTracks even when it adds nothing, so build can tell an empty result from an
         * Expander that was never filled.
         */
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Read between resource entries, so a cancel during a network fetch takes effect once that
         * fetch returns; build then gives null.
         */
        private volatile boolean cancelled;

        /**
         * Leaves path and name null; the caller fills the public fields.
         */
        public Expander(Context context) {
        }

        public Expander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public Expander addTracks(Context context, int files, int titles, int descriptions, int types) {
            // The four arrays are read in parallel by index, driven by the length of files, so the
            // others must be at least as long.
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Both flags are set before the loop, and the finally clears running even when an
            // entry throws.
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                    if (type.isExpandable())
                        expand(files[i], titles[i], descriptions[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** Adds one item per entry of the list at listUri; a list that fails adds nothing. */
        private void expand(String listUri, String title, String description) {
            // The fetch blocks the calling thread for up to 15 s to connect and 15 s between
            // reads; any I/O failure is logged and the list adds no items.
            String text;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(listUri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream()) {
                    text = readText(in);
                } finally {
                    // Runs after the stream is closed, whether or not reading succeeded.
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // Entries as {uri, title or null}: PLS by entry number, M3U in list order.
            Map<Integer, String[]> pls = new TreeMap<>();
            List<String[]> entries = new ArrayList<>();
            String pendingTitle = null;
            for (String line : text.split("\n")) {
                line = line.trim();
                // Each line is tried as a PLS key first, then as an M3U #EXTINF tag, then as a URI
                // line.
                Matcher m = PLS_LINE.matcher(line);
                if (m.matches()) {
                    String[] entry = pls.get(Integer.valueOf(m.group(2)));
                    // The first File or Title line for a number creates the pair, and a repeated
                    // key overwrites its slot.
                    if (entry == null)
                        pls.put(Integer.valueOf(m.group(2)), entry = new String[2]);
                    entry["file".equalsIgnoreCase(m.group(1)) ? 0 : 1] = m.group(3).trim();
                } else if (line.toUpperCase().startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    pendingTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")
                        && !line.matches("\\w+=.*")) {
                    entries.add(new String[]{line, pendingTitle});
                    pendingTitle = null;
                }
            }
            // PLS entries come after any M3U entries, in ascending entry number because of the
            // TreeMap.
            entries.addAll(pls.values());
            int n = 0;
            for (String[] entry : entries) {
                // A Title with no File leaves slot 0 null and is skipped without taking a number.
                if (entry[0] == null)
                    continue;
                // n counts entries that have a file, so untitled ones get the list title followed
                // by 1, 2 and so on; an entry whose URL fails still uses up its number.
                n++;
                try {
                    // A relative entry is resolved against the list's own URL, while an absolute
                    // one stands as is.
                    String uri = new URL(new URL(listUri), entry[0]).toString();
                    String itemTitle = entry[1] == null || entry[1].isEmpty() ? title + " " + n : entry[1];
                    items.add(new AudioItem(uri, itemTitle, description, isAudioFile(uri)
                            ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.STREAM));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private static boolean isAudioFile(String uri) throws IOException {
            // Only the URL path is tested, so a query string after the name doesn't hide the
            // extension, and an upper-case .MP3 counts too.
            String file = new URL(uri).getPath().toLowerCase();
            for (String extension : AUDIO_EXTENSIONS)
                if (file.endsWith(extension))
                    return true;
            return false;
        }

        /**
         * The playlist, or null when cancelled or when addTracks found no track at all. Without
         * addTracks it is an empty playlist carrying the id and the modes.
         */
        public Playlist build() {
            // Cancellation wins even after tracks were added. The built playlist has no current
            // track and no shuffle order yet, and it gets its own list holding the same items.
            if (cancelled || (started && items.isEmpty()))
                return null;
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.name = name;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            // Meant for another thread; addTracks sees the volatile write at its next entry.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Stays true until addTracks first runs, cancelled or not.
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files. The playlist
     * managers set state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {
        public enum LoadState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * load and save set RUNNING, then DONE or FAILED. A CANCELLED set during load survives a
         * successful finish, because the finally only replaces RUNNING, but a parse error still
         * turns it into FAILED; save sets DONE on success regardless.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** Save time of the loaded file, in epoch ms. */
        public long timestamp;
        /**
         * The playlist to save, or the result of the last successful load; a failed load leaves
         * the earlier value in place.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                String text;
                // Reads from the app's private files; an I/O error here passes through unwrapped.
                try (InputStream in = context.openFileInput(fileName)) {
                    text = readText(in);
                }
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                // save drops keys whose value is null, since JSONObject.put with null removes the
                // mapping, so these defaults bring the nulls back.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", "");
                if (json.has("expandMode"))
                    loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                // shuffleMode, repeatMode, items, index and timestamp are required: a missing key
                // throws JSONException and an unknown mode name throws IllegalArgumentException,
                // and both are handled below.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.activityClassName = json.optString("activityClassName", null);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"),
                            o.getString("description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    // optString with no default gives "" for a missing key, so a tag saved as null
                    // loads as an empty string.
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    loaded.items.add(item);
                }
                // Only the current index is restored, not the shuffle order, so a SHUFFLE list
                // draws a new order on its next advance.
                loaded.currentIndex = json.getInt("index");
                timestamp = json.getLong("timestamp");
                // Assigned last, so a load that throws part-way never exposes a half-built
                // playlist.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } finally {
                // On success playlist is set and RUNNING becomes DONE; a CANCELLED state is left
                // alone.
                if (state == LoadState.RUNNING)
                    state = playlist != null ? LoadState.DONE : LoadState.FAILED;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            // Needs a playlist, either from the constructor or from an earlier load.
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // The save time, which load reads back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                if (playlist.expandMode != null)
                    json.put("expandMode", playlist.expandMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("activityClassName", playlist.activityClassName);
                // Only the current index is kept; the shuffle order isn't written.
                json.put("index", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                json.put("items", array);
                // The file is opened only once the JSON is complete, so a JSONException leaves any
                // earlier file untouched; MODE_PRIVATE replaces an existing file of that name.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } finally {
                // Settles the state when writing threw an IOException, which passes through the
                // catch above.
                if (state == LoadState.RUNNING)
                    state = LoadState.FAILED;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
