/*
 * Holds a screen's tracks and a cursor over them, and moves that cursor in play order: the list
 * order, or under SHUFFLE a permutation that is built when first needed and kept in order. advance
 * and previous turn the current index into a position in play order, step it under the repeat mode
 * and turn it back into an index. PlaylistExpander builds new playlists from resource arrays and
 * podcast feeds, and PlaylistLoader stores one as JSON and rebuilds it. The track list never
 * changes after construction.
 */
package com.mivorio.dev783800.app1072122;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of a screen and its play cursor: the current index, moved on in play order (the
 * shuffled order while shuffleMode is SHUFFLE) under the repeat mode. AudioService keeps the index
 * and the play state on the instance it was handed, so a screen sharing it sees both.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the cursor moves on: the user skipped, or the track came to its end. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /** How the playlist came about. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /** The track type of an entry that is a podcast feed: expanding turns it into its episodes. */
    private static final String FEED = "feed";

    /** Identity of the playlist (two playlists "match" when their ids are equal). */
    public String id;
    /** Class name of the screen that shows the playlist. */
    public String ownerClassName;
    /** Asset folder of the ASSET tracks. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String name;
    public String artist;
    public String imageUrl;
    public String album;
    public String genre;
    public String description;
    public String copyright;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Never null: screens store its name. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Set once at construction; the cursor and the shuffled order both hold indexes into this
     * list.
     */
    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The shuffled play order: track indexes. */
    private int[] order;

    /**
     * Private, so playlists come only from PlaylistExpander.build and PlaylistLoader.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Whether any of the entries is a feed, which only expanding turns into tracks. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        int files = res.getStringArray(trackFilesRes).length;
        // Only entries that also have a file count: with types {"remote", "feed"} and one file,
        // the feed type is never looked at and the answer is false.
        for (int i = 0; i < types.length && i < files; i++) {
            if (FEED.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Readies a comparison: nothing is cached between comparisons, so there is nothing to do. */
    public static void prepareCompare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at the index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index with no track leaves no current track. */
    public void setCurrentIndex(int index) {
        // On a three-track list, 5 and -2 both leave the cursor at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while there is no current track.
        return index != -1 && index == currentIndex;
    }

    /** The key under which the track's cache record and saved position are kept: its url. */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** The index of this very item, -1 when it is not in the playlist. */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares identity rather than equality, so an equal copy of a track is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this url, -1 when there is none. */
    public int indexOfUri(String url) {
        // A null url ends the loop at once, which gives -1.
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other is the same playlist (the same id), whatever its tracks. */
    public boolean matches(Playlist other) {
        // Two playlists without ids never match, not even each other.
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether the other is the same playlist with the same tracks in the same order and the same current track. */
    public boolean isEqualTo(Object other) {
        // Shuffle order, modes and metadata are not compared; tracks are compared pair by pair
        // with isSameAs and by their titles.
        if (!(other instanceof Playlist) || !matches((Playlist) other) || ((Playlist) other).currentIndex != currentIndex) {
            return false;
        }
        List<AudioItem> otherItems = ((Playlist) other).items;
        if (otherItems.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(otherItems.get(i))
                    || !TextUtils.equals(items.get(i).title, otherItems.get(i).title)) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameShuffle(Playlist other) {
        // Two playlists that were never shuffled both have a null order, so they count as the
        // same.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order, starting with the current track. */
    public void shuffle() {
        // The array is sized before positionOf runs below, so playOrder finds the right length and
        // does not shuffle again.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Random random = new Random();
        // Fisher-Yates shuffle: each slot from the end swaps with a random slot at or before it,
        // which gives every permutation the same chance.
        for (int i = order.length - 1; i > 0; i--) {
            swap(i, random.nextInt(i + 1));
        }
        if (isValidIndex(currentIndex)) {
            // Puts the current track first so play goes on from it in the new order. With order
            // {2, 0, 1} and current track 1 under SHUFFLE, positionOf gives 2 and the swap yields
            // {1, 0, 2}.
            swap(0, positionOf(currentIndex));
        }
    }

    /**
     * Moves the cursor to the next track in play order. A track that ended plays again under
     * ONE_TRACK; after the last track the order starts over under ALL_TRACKS, else the cursor stays.
     *
     * @return whether the cursor is on a track to play
     */
    public boolean advance(AdvanceReason reason) {
        // Only a track that ended repeats; a manual skip under ONE_TRACK moves on like any other
        // skip.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        // With no current track positionOf gives -1, so the cursor goes to the first track in play
        // order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Example: with three tracks and the cursor at position 2, position 3 is past the end,
            // so ALL_TRACKS wraps to position 0, while OFF and ONE_TRACK return false and leave
            // the cursor where it was.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves the cursor back in play order; before the first track it wraps under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track this is -2, which is handled like stepping back from the first
        // track.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // Without ALL_TRACKS the cursor stays on the first track in play order instead of
            // going past it.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * null stands for the list order, in which positions and indexes are the same. A missing
     * order, or one built for a different number of tracks, is rebuilt on first use.
     */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private int positionOf(int index) {
        int[] playOrder = playOrder();
        // Without a shuffle, and for -1, the position is the index itself.
        if (playOrder == null || index < 0) {
            return index;
        }
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == index) {
                return position;
            }
        }
        // Reached only for an index that is not in the permutation, that is, one with no track.
        return -1;
    }

    private int indexAt(int position) {
        int[] playOrder = playOrder();
        // The position must lie in 0 to size - 1; advance and previous keep it in that range
        // before calling.
        return playOrder == null ? position : playOrder[position];
    }

    private void swap(int i, int j) {
        int index = order[i];
        order[i] = order[j];
        order[j] = index;
    }

    private static String at(String[] array, int i, String fallback) {
        // Lets the parallel arrays differ in length: with two titles, i = 3 gets the fallback.
        return array != null && i < array.length ? array[i] : fallback;
    }

    /**
     * Builds a playlist from the four parallel arrays of a screen (files, titles, descriptions,
     * track types): {@link #addTracks} at once from resources, {@link #expand} on a worker thread,
     * where feed entries are fetched and replaced by their episodes. cancel() may come from
     * another thread.
     */
    public static class PlaylistExpander {

        /**
         * PENDING becomes EXPANDING when expand starts, then DONE, or FAILED at the first feed
         * that can't be read.
         */
        private enum State {
            PENDING,
            EXPANDING,
            DONE,
            FAILED
        }

        public String id;
        public String ownerClassName;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String name;
        public String artist;
        public String imageUrl;
        public String album;
        public String genre;
        public String description;
        public String copyright;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because expand runs on a worker thread while other threads read the state and
         * set cancelled.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        /** A builder for the screen given, which owns the playlist. */
        public PlaylistExpander(Context context) {
            // The screen's full class name becomes the playlist's owner; id and name stay null.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the resource arrays. Feed entries are left to {@link #expand}. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                          int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // Walks the files array. Missing titles, descriptions or types get fallbacks, and an
            // entry with no type is never treated as a feed.
            for (int i = 0; i < files.length; i++) {
                if (!FEED.equals(at(types, i, ""))) {
                    addTrack(files, titles, descriptions, types, i);
                }
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, fetching each feed entry and adding one REMOTE track per
         * episode enclosure. Blocks; a feed that can't be read fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.EXPANDING;
            // Checked before each entry, so a cancel or a failed feed stops the remaining entries;
            // tracks already added stay in items.
            for (int i = 0; i < files.length && !cancelled && state == State.EXPANDING; i++) {
                if (!FEED.equals(at(trackTypes, i, ""))) {
                    addTrack(files, titles, descriptions, trackTypes, i);
                    continue;
                }
                try {
                    readFeed(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    // Ends the loop; build then returns null, so a feed that was only partly read
                    // never reaches a playlist.
                    state = State.FAILED;
                }
            }
            // A cancelled run also ends DONE here, but build still returns null because cancelled
            // is set.
            if (state == State.EXPANDING) {
                state = State.DONE;
            }
            return this;
        }

        private void addTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            // The type names an AudioItem.Source in upper case, so "remote" becomes REMOTE and a
            // missing type is read as "asset"; a name with no matching Source makes valueOf throw
            // IllegalArgumentException.
            items.add(new AudioItem(files[i], at(titles, i, ""), at(descriptions, i, ""),
                    AudioItem.Source.valueOf(at(types, i, "asset").toUpperCase(Locale.US))));
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection feed = (HttpURLConnection) new URL(url).openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // The feed is parsed straight from the response stream; with no encoding given,
                // the parser takes it from the document.
                parser.setInput(feed.getInputStream(), null);
                boolean inItem = false;
                String title = "";
                String text = "";
                String enclosure = null;
                // cancelled is checked between parse events, so a cancelled read stops at the next
                // event without an error and keeps the episodes it already read.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        // Each new item clears the previous episode's fields, so nothing carries
                        // over to the next one.
                        inItem = true;
                        title = "";
                        text = "";
                        enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
                        String value = parser.nextText();
                        // Inside an item the title belongs to the episode; outside, the channel's
                        // first title names the playlist unless a name is already set, and
                        // descriptions work the same way.
                        title = inItem ? value : title;
                        name = inItem || name != null ? name : value;
                    } else if (event == XmlPullParser.START_TAG && "description".equals(tag)) {
                        String value = parser.nextText();
                        text = inItem ? value : text;
                        description = inItem || description != null ? description : value;
                    } else if (event == XmlPullParser.START_TAG && !inItem) {
                        // Other tags outside items can fill channel metadata; tags inside an item
                        // other than the four handled above are skipped.
                        readChannelTag(parser, tag);
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // An item without an enclosure url has nothing to play and is dropped.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, title, text, AudioItem.Source.REMOTE));
                        }
                    }
                }
            } finally {
                // Runs on errors and on cancellation too.
                feed.disconnect();
            }
        }

        /** Fills the playlist's metadata from the feed's channel where it has none. */
        private void readChannelTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
            // Each field is filled only while it is still null, so values the screen set are kept
            // and the first matching tag in the feed wins.
            if ("itunes:author".equals(tag) && artist == null) {
                artist = parser.nextText();
            } else if ("itunes:image".equals(tag) && imageUrl == null) {
                // The image url comes from the href attribute, not from the tag's text.
                imageUrl = parser.getAttributeValue(null, "href");
            } else if ("category".equals(tag) && genre == null) {
                genre = parser.nextText();
            } else if ("copyright".equals(tag) && copyright == null) {
                copyright = parser.nextText();
            }
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (cancelled || state == State.FAILED) {
                return null;
            }
            // Copies the list so a later addTracks or expand can't change the built playlist; the
            // new playlist has no current track and no shuffle order yet.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.ownerClassName = ownerClassName;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.name = name;
            playlist.artist = artist;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            playlist.genre = genre;
            playlist.description = description;
            playlist.copyright = copyright;
            return playlist;
        }

        public boolean isPending() {
            // A cancelled builder is neither pending nor expanding, whatever its state.
            return state == State.PENDING && !cancelled;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops a running expansion; a feed being read is left at its next element. */
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time it was saved, and loads
     * it back. state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so the next moveTo sees a CANCELLED written by another thread.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the saving constructor or by a successful load; null otherwise.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a file that is no playlist leaves the loader failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and leaves playlist as it was.
            if (!moveTo(LoaderState.LOADING)) {
                return;
            }
            // A missing file throws out of load and leaves the state at LOADING.
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                // savedAt is required; without it getLong throws JSONException and the load is
                // marked failed.
                timestamp = json.getLong("savedAt");
                // After a cancel that came during reading, the state stays CANCELLED even though
                // the playlist is set.
                moveTo(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
            }
        }

        /** The loaded playlist. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            // Unlike load, save ignores a cancel and still writes; the state then stays CANCELLED.
            moveTo(LoaderState.SAVING);
            // MODE_PRIVATE replaces any earlier file with this name.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // savedAt is stored next to the playlist fields, and load reads it back into
                // timestamp.
                out.write(toJson(playlist).put("savedAt", System.currentTimeMillis()).toString().getBytes("UTF-8"));
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                // The state is set to FAILED before the JSON error is rethrown as an IOException,
                // so callers handle a single exception type.
                throw new IOException(e.getMessage());
            } finally {
                out.close();
            }
        }

        /** Moves on unless cancelled. */
        private boolean moveTo(LoaderState next) {
            // CANCELLED is final: once it is set, no later step can leave it.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /**
         * org.json's put drops the key when the value is null, so null fields are simply absent
         * from the file. The cursor, the shuffle order and the player state are not stored.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("source", item.source.name()));
            }
            return new JSONObject().put("id", playlist.id).put("ownerClassName", playlist.ownerClassName)
                    .put("folder", playlist.folder).put("source", playlist.source.name()).put("name", playlist.name)
                    .put("artist", playlist.artist).put("imageUrl", playlist.imageUrl).put("album", playlist.album)
                    .put("genre", playlist.genre).put("description", playlist.description)
                    .put("copyright", playlist.copyright).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // url and source are required and throw JSONException when absent. optString
                // without a fallback turns an absent title, description, artist, album or year
                // into an empty string, so a null track field comes back as "".
                AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
                        track.optString("description"), AudioItem.Source.valueOf(track.getString("source")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            // The null fallback here keeps absent playlist fields null, as they were before
            // saving.
            playlist.id = json.optString("id", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.folder = json.optString("folder", null);
            // The three enum fields are required, and a name that matches no constant throws
            // IllegalArgumentException, which load also treats as a failure.
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.name = json.optString("name", null);
            playlist.artist = json.optString("artist", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.album = json.optString("album", null);
            playlist.genre = json.optString("genre", null);
            playlist.description = json.optString("description", null);
            playlist.copyright = json.optString("copyright", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // The loaded playlist has no current track and no shuffle order, and its player state
            // is the default, Stopped.
            return playlist;
        }
    }
}
