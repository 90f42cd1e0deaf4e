package com.rennonex.asodfiaweradfzsdfs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of {@link AudioItem}s, with the track that is current, the repeat and shuffle
 * modes that move it on, and the playback state of the service that plays it.
 * <p>
 * The items keep the order of the screen's resource arrays. Shuffling changes the order in which
 * {@link #advance(AdvanceReason)} and {@link #previous()} visit them, not the list itself.
 */
public class Playlist {

    /** What happens when a track ends. */
    public enum RepeatMode {
        /** Go on to the next track, and stop after the last one. */
        OFF,
        /** Play the current track again. */
        ONE_TRACK,
        /** Go on to the next track, and start again after the last one. */
        ALL_TRACKS
    }

    /** The order in which the tracks are played. */
    public enum ShuffleMode {
        /** The order of the list. */
        SEQUENTIAL,
        /** A random order, made by {@link Playlist#shuffle()}. */
        SHUFFLE
    }

    /** Why the playlist moves on to another track. */
    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track has ended. */
        AUTOMATIC
    }

    /** Where a playlist's tracks come from. */
    public enum PlaylistSource {
        /** From the screen's resource arrays, expanded by the app. */
        AUTOMATIC
    }

    /** The playlist's id; it is also the asset folder of its asset tracks. */
    public String id;

    /** The playlist's name. */
    public String name;

    /** Title, description, author and category of the playlist, as its feed or screen gives them. */
    public String title;
    public String description;
    public String author;
    public String category;

    /** The asset folder: an asset track is opened as folder + "/" + uri when this is not empty. */
    public String folder;

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /** The state of the service's playback of this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** The class name of the screen that shows this playlist. */
    String className;

    /** Where the tracks come from. */
    PlaylistSource source = PlaylistSource.AUTOMATIC;

    /** The time, in milliseconds since the epoch, when the tracks were last refreshed. */
    long refreshedMillis;

    private final List<AudioItem> items = new ArrayList<AudioItem>();

    /** The shuffled order: positions in {@link #items}, in the order they are played. */
    private int[] shuffledOrder = new int[0];

    private int currentIndex = -1;

    private static final Random random = new Random();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        this.folder = id;
    }

    /**
     * @return The number of tracks.
     */
    public int size() {
        return items.size();
    }

    /**
     * @param index Position in the list.
     * @return The track at that position, or <tt>null</tt> if there is none.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @param index Position in the list.
     * @return The URI of the track at that position, or <tt>null</tt> if there is none.
     */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * @return <b><tt>true</tt></b> if there is a track at that position.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return The position of the current track, or -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes the track at that position current; an invalid position leaves no track current.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * @return The current track, or <tt>null</tt> when no track is current.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return <b><tt>true</tt></b> if the track at that position is the current one.
     */
    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && index == currentIndex;
    }

    /**
     * @param item A track.
     * @return The position of the first track that {@link AudioItem#matches(AudioItem) matches}
     * it, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param uri A track's URI.
     * @return The position of the first track with that URI, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            String itemUri = items.get(i).uri;
            if (itemUri == null ? uri == null : itemUri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order (the shuffled order in {@link ShuffleMode#SHUFFLE}).
     * A track that ends in {@link RepeatMode#ONE_TRACK} stays current. After the last track, the
     * first one follows in {@link RepeatMode#ALL_TRACKS} and when the user asks; a track that
     * ends otherwise leaves no track current. With no current track, the first one becomes current.
     *
     * @param reason Why the playlist moves on.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (currentIndex == -1) {
            currentIndex = playOrder()[0];
            return;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        int[] order = playOrder();
        int position = positionInOrder(order) + 1;
        if (position < order.length) {
            currentIndex = order[position];
        }
        else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        }
        else {
            currentIndex = -1;
        }
    }

    /**
     * Moves to the previous track in play order; before the first track comes the last one. With
     * no current track, the first one becomes current.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int[] order = playOrder();
        if (currentIndex == -1) {
            currentIndex = order[0];
            return;
        }
        int position = positionInOrder(order) - 1;
        currentIndex = order[position >= 0 ? position : order.length - 1];
    }

    /**
     * Makes a new random play order, used in {@link ShuffleMode#SHUFFLE}. The current track comes
     * first in it, so that the rest of the tracks follow it.
     */
    public void shuffle() {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                positions.add(i);
            }
        }
        Collections.shuffle(positions, random);
        if (currentIndex != -1) {
            positions.add(0, currentIndex);
        }
        shuffledOrder = new int[positions.size()];
        for (int i = 0; i < shuffledOrder.length; i++) {
            shuffledOrder[i] = positions.get(i);
        }
    }

    /**
     * @param other Another playlist, or <tt>null</tt>.
     * @return <b><tt>true</tt></b> if it is the same list: the same id and the same tracks, in
     * any order (a reloaded copy of this playlist matches it).
     */
    public boolean matches(Playlist other) {
        if (other == null || other.items.size() != items.size()
                || !(id == null ? other.id == null : id.equals(other.id))) {
            return false;
        }
        List<String> uris = uris(this);
        List<String> otherUris = uris(other);
        Collections.sort(uris);
        Collections.sort(otherUris);
        return uris.equals(otherUris);
    }

    /**
     * @param other Another playlist, or <tt>null</tt>.
     * @return <b><tt>true</tt></b> if it is the same list with its tracks in the same play order,
     * so that it needs no shuffling of its own.
     */
    public boolean hasSameOrder(Playlist other) {
        if (!matches(other)) {
            return false;
        }
        int[] order = playOrder();
        int[] otherOrder = other.playOrder();
        for (int i = 0; i < order.length; i++) {
            if (!items.get(order[i]).matches(other.items.get(otherOrder[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param other Another object, or <tt>null</tt>.
     * @return <b><tt>true</tt></b> if it is this very playlist object.
     */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /**
     * Tells whether a screen's arrays hold an entry that has to be expanded at run time: a
     * podcast feed with an address.
     *
     * @param context Context to read the resources with.
     * @param typesId Id of the track types array.
     * @param filesId Id of the track files array.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PODCAST
                    && files[i] != null && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The positions of the items in the order they are played. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledOrder.length != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private int positionInOrder(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for (AudioItem item : playlist.items) {
            uris.add(String.valueOf(item.uri));
        }
        return uris;
    }

    /**
     * Builds a {@link Playlist} from a screen's four resource arrays (track files, titles,
     * descriptions and types), and expands the entries that need it: each podcast feed is fetched
     * and replaced by its episodes. Expanding is network work, done on a manager's worker thread;
     * {@link #cancel()} stops it from another thread.
     */
    public static class PlaylistExpander {

        private enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /** The id of the playlist to build; also the asset folder of its asset tracks. */
        public String playlistId;

        /** The name of the playlist to build. */
        public String name;

        public String title;
        public String description;
        public String author;
        public String category;

        /** The class name of the screen that shows the playlist. */
        public String className;

        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private volatile State state = State.PENDING;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        private long refreshedMillis = System.currentTimeMillis();

        /**
         * An expander for a screen, which then names the playlist's id and settings.
         */
        public PlaylistExpander(Context context) {
            this.className = context.getClass().getName();
        }

        /**
         * An expander for the playlist of that id and name.
         */
        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Adds the tracks of a screen's four resource arrays as they are, without expanding any.
         *
         * @return This expander.
         */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], AudioItem.TrackType.of(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of a screen's four arrays, replacing each podcast feed by its episodes.
         * Runs on the calling thread; a cancel stops it between entries and between episodes, and
         * an entry that cannot be expanded marks the expander failed.
         *
         * @return This expander.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            for (int i = 0; files != null && i < files.length && state != State.CANCELLED; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(entry(types, i));
                if (type == AudioItem.TrackType.PODCAST) {
                    try {
                        items.addAll(readFeed(files[i]));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        state = State.FAILED;
                    }
                }
                else {
                    items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
                }
            }
            refreshedMillis = System.currentTimeMillis();
            synchronized (this) {
                if (state == State.RUNNING) {
                    state = State.FINISHED;
                }
            }
            return this;
        }

        /**
         * @return The playlist of the tracks added so far, with this expander's settings; or
         * <tt>null</tt> if expanding failed or was cancelled.
         */
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, name);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.className = className;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.refreshedMillis = refreshedMillis;
            playlist.items.addAll(items);
            return playlist;
        }

        /** Stops expanding: the expansion under way ends and builds nothing. */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** @return <b><tt>true</tt></b> before expanding has started. */
        public boolean isPending() {
            return state == State.PENDING;
        }

        /** @return <b><tt>true</tt></b> while expanding. */
        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private static String entry(String[] array, int i) {
            return array != null && i < array.length && array[i] != null ? array[i] : "";
        }

        /**
         * Fetches a podcast feed (RSS) and makes a remote file track of each episode's enclosure.
         */
        private List<AudioItem> readFeed(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                InputStream in = connection.getInputStream();
                try {
                    return parseFeed(in);
                }
                catch (XmlPullParserException e) {
                    throw new IOException("Bad feed " + address, e);
                }
                finally {
                    in.close();
                }
            }
            finally {
                connection.disconnect();
            }
        }

        private List<AudioItem> parseFeed(InputStream in) throws XmlPullParserException, IOException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            String channelTitle = "";
            String channelAuthor = "";
            String itemTitle = null;
            String itemDescription = null;
            String itemUri = null;
            String itemAuthor = null;
            String itemYear = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state != State.CANCELLED; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        inItem = true;
                        itemTitle = itemDescription = itemUri = itemAuthor = itemYear = null;
                    }
                    else if ("enclosure".equals(tag)) {
                        itemUri = parser.getAttributeValue(null, "url");
                    }
                    else if ("title".equals(tag)) {
                        String text = parser.nextText().trim();
                        if (inItem) {
                            itemTitle = text;
                        }
                        else if (channelTitle.length() == 0) {
                            channelTitle = text;
                        }
                    }
                    else if ("description".equals(tag) && inItem) {
                        itemDescription = parser.nextText().trim();
                    }
                    else if ("itunes:author".equals(tag)) {
                        String text = parser.nextText().trim();
                        if (inItem) {
                            itemAuthor = text;
                        }
                        else {
                            channelAuthor = text;
                        }
                    }
                    else if ("pubDate".equals(tag) && inItem) {
                        itemYear = year(parser.nextText());
                    }
                }
                else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    if (itemUri != null && itemUri.length() > 0) {
                        AudioItem episode = new AudioItem(itemTitle == null ? "" : itemTitle,
                                itemDescription == null ? "" : itemDescription, itemUri, AudioItem.TrackType.REMOTE_FILE);
                        episode.album = channelTitle;
                        episode.artist = itemAuthor != null ? itemAuthor : channelAuthor;
                        episode.year = itemYear == null ? "" : itemYear;
                        episodes.add(episode);
                    }
                }
            }
            return episodes;
        }

        /** The year of an RSS date such as "Tue, 10 Jun 2003 04:00:00 GMT", or "". */
        private static String year(String date) {
            for (String part : date.trim().split("\\s+")) {
                if (part.matches("\\d{4}")) {
                    return part;
                }
            }
            return "";
        }
    }

    /**
     * Saves a playlist to a file in the app's files folder, and loads it back together with the
     * time its tracks were last refreshed, so that a manager can tell a fresh file from a stale
     * one. Runs on a manager's worker thread; setting {@link #state} to
     * {@link LoaderState#CANCELLED} from another thread stops it.
     */
    public static class PlaylistLoader {

        /** The stages of a load or save. */
        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * After {@link #load(Context, String)}: the time, in milliseconds since the epoch, when
         * the loaded playlist's tracks were last refreshed.
         */
        public long timestamp;

        private Playlist playlist;

        private JSONObject loaded;

        /** A loader that loads a saved playlist. */
        public PlaylistLoader() {
        }

        /** A loader that saves that playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the saved file and its refresh time ({@link #timestamp}). The playlist itself is
         * then made by {@link #getPlaylist(Context)}.
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         * @throws IOException if it cannot be read.
         */
        public void load(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            FileInputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                loaded = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = loaded.getLong("timestamp");
                finish();
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finally {
                in.close();
            }
        }

        /**
         * @return The playlist read by {@link #load(Context, String)}, or <tt>null</tt> if none was
         * read.
         */
        public Playlist getPlaylist(Context context) {
            if (loaded == null || state == LoaderState.CANCELLED) {
                return null;
            }
            try {
                Playlist result = new Playlist(loaded.optString("id", null), loaded.optString("name", null));
                result.title = loaded.optString("title", null);
                result.description = loaded.optString("description", null);
                result.author = loaded.optString("author", null);
                result.category = loaded.optString("category", null);
                result.folder = loaded.optString("folder", null);
                result.className = loaded.optString("className", null);
                result.repeatMode = RepeatMode.valueOf(loaded.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(loaded.getString("shuffleMode"));
                result.refreshedMillis = timestamp;
                JSONArray tracks = loaded.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("title"), track.getString("description"),
                            track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.album = track.optString("album", "");
                    item.artist = track.optString("artist", "");
                    item.year = track.optString("year", "");
                    result.items.add(item);
                }
                return result;
            }
            catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor, with the time its tracks were refreshed.
         *
         * @throws IOException if it cannot be written.
         */
        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", playlist.refreshedMillis);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("folder", playlist.folder);
                json.put("className", playlist.className);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                json.put("items", tracks);
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finally {
                    out.close();
                }
                finish();
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** @return <b><tt>true</tt></b> before loading or saving has started. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** @return <b><tt>true</tt></b> while loading or saving. */
        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** Moves from PENDING (or a finished earlier run) to RUNNING, unless cancelled. */
        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }
    }
}
