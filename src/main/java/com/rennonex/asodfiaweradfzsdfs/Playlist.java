/*
 * Keeps a screen's tracks and the position of the current one, and moves that position through a
 * play order that is either the list's own order or a shuffled permutation of positions made on
 * demand. PlaylistExpander builds a Playlist from resource arrays, fetching each podcast feed and
 * parsing its RSS into tracks; PlaylistLoader writes a Playlist to a private JSON file and reads
 * it back. Both helpers keep a volatile state that another thread may set to cancelled, which
 * their loops check between steps, and both copy settings by reflection over public fields, so a
 * field's name and type decide whether it is carried over.
 */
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
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
public class Playlist extends PlaylistInfo {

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

    /** The playlist's id; it is also its {@link #folder} unless the expander names another. */
    public String id;

    /** The playlist's name. */
    public String name;


    /** The asset folder: an asset track is opened as folder + "/" + uri when this is not empty. */
    public String folder;

    /** The class name of the screen that shows this playlist. */
    public String className;

    /** Where the tracks come from. */
    public PlaylistSource source = PlaylistSource.AUTOMATIC;

    /**
     * Both modes are read by advance, previous and playOrder on each call, so a change applies to
     * the next move; switching to SHUFFLE reuses the last shuffled order while its length still
     * equals the number of tracks.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /** The state of the service's playback of this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** The tracks, in the order of the screen's arrays. */
    List<AudioItem> entries = new ArrayList<AudioItem>();

    /** The shuffled order: positions in {@link #entries}, in the order they are played. */
    private int[] shuffledOrder = new int[0];

    /**
     * -1 means none current; setCurrentIndex keeps it within the list, and advance and previous
     * take it from the play order.
     */
    private int currentIndex = -1;

    /**
     * Shared by all playlists; shuffle draws every permutation from it.
     */
    private static final Random random = new Random();

    /**
     * Playlists are made by PlaylistExpander.build and PlaylistLoader.getPlaylist; the folder
     * starts as the id, which build may replace.
     */
    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        this.folder = id;
    }

    /**
     * @return The number of tracks.
     */
    public int size() {
        return entries.size();
    }

    /**
     * @param index Position in the list.
     * @return The track at that position, or <tt>null</tt> if there is none.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? entries.get(index) : null;
    }

    /**
     * @param index Position in the list.
     * @return The URI of the track at that position, or <tt>null</tt> if there is none.
     */
    public String getUri(int index) {
        return isValidIndex(index) ? entries.get(index).uri : null;
    }

    /**
     * @return <b><tt>true</tt></b> if there is a track at that position.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < entries.size();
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
        // E.g. with three tracks, setCurrentIndex(5) and setCurrentIndex(-7) both leave no track
        // current.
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
        // The -1 check keeps isCurrentIndex(-1) false while no track is current.
        return currentIndex != -1 && index == currentIndex;
    }

    /**
     * @param item A track.
     * @return The position of the first track that {@link AudioItem#matches(AudioItem) matches}
     * it, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).matches(item)) {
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
        for (int i = 0; i < entries.size(); i++) {
            String itemUri = entries.get(i).uri;
            // Null-aware, so indexOf(null) finds the first track without a URI.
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
        if (entries.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (currentIndex == -1) {
            // The head of the play order, which in SHUFFLE is the shuffled order's first position
            // and not always 0.
            currentIndex = playOrder()[0];
            return;
        }
        // Only a track that ends by itself repeats; a manual next still moves on in ONE_TRACK.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        int[] order = playOrder();
        // If the current position is not in the order, positionInOrder gives -1 and the move goes
        // to the order's head.
        int position = positionInOrder(order) + 1;
        // E.g. SEQUENTIAL with three tracks and 2 current: the order is [0,1,2] and position 3 is
        // past the end, so a manual next or ALL_TRACKS wraps to 0, while an automatic end with OFF
        // leaves -1.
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
        if (entries.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int[] order = playOrder();
        if (currentIndex == -1) {
            // previous ignores the repeat mode; with no current track it starts at the order's
            // head, as advance does.
            currentIndex = order[0];
            return;
        }
        int position = positionInOrder(order) - 1;
        // E.g. order [2,0,1] with 2 current: position -1 wraps to the last place, so 1 becomes
        // current.
        currentIndex = order[position >= 0 ? position : order.length - 1];
    }

    /**
     * Makes a new random play order, used in {@link ShuffleMode#SHUFFLE}. The current track comes
     * first in it, so that the rest of the tracks follow it.
     */
    public void shuffle() {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < entries.size(); i++) {
            // The current track is kept out of the shuffle and put at the head afterwards, so the
            // rest follow it. E.g. four tracks with 2 current: [0,1,3] shuffles to, say, [3,0,1],
            // and the order becomes [2,3,0,1]. With none current all positions are shuffled; the
            // current index itself never changes here.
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
        // The cheap size and id checks come first; only then are the URIs copied and sorted.
        if (other == null || other.entries.size() != entries.size()
                || !(id == null ? other.id == null : id.equals(other.id))) {
            return false;
        }
        List<String> uris = uris(this);
        List<String> otherUris = uris(other);
        // Sorting makes the comparison ignore order while still counting duplicates: [a,a,b] does
        // not match [a,b,b].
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
        // playOrder may call shuffle on either playlist when its shuffled order is out of date, so
        // this check can change a play order.
        int[] order = playOrder();
        int[] otherOrder = other.playOrder();
        // matches has made both lists the same size, so the two orders have the same length.
        for (int i = 0; i < order.length; i++) {
            if (!entries.get(order[i]).matches(other.entries.get(otherOrder[i]))) {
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
     * Called by the screens before they compare their playlist with the service's, to hand a
     * newly loaded playlist over. Playlists share no state that a comparison would need, so
     * there is nothing to do.
     */
    public static void prepare() {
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
        // Only positions present in both arrays are checked; an entry counts when its type is
        // PODCAST and its address is not blank.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PODCAST
                    && files[i] != null && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The positions of the entries in the order they are played. */
    private int[] playOrder() {
        // In SHUFFLE an order whose length no longer equals the number of tracks, such as the
        // empty one a new playlist starts with, is remade here; the array itself is returned, so
        // callers only read it.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledOrder.length != entries.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        // SEQUENTIAL builds a fresh identity order on each call, e.g. [0,1,2] for three tracks.
        int[] order = new int[entries.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * A linear search; -1 when the current position is not in the order, which includes no track
     * being current.
     */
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
        for (AudioItem item : playlist.entries) {
            // String.valueOf turns a null URI into "null", so the sort in matches never meets
            // null; a null URI and the text "null" then compare equal.
            uris.add(String.valueOf(item.uri));
        }
        return uris;
    }

    /**
     * Builds a {@link Playlist} from a screen's four resource arrays (track files, titles,
     * descriptions and types), and expands the entries that need it: each podcast feed is fetched
     * and replaced by its episodes. Expanding is network work, done on a manager's worker thread;
     * {@link #cancel()} stops it from another thread.
     * <p>
     * The public fields are the settings of the playlist to build; {@link #build()} hands each of
     * them to the {@link Playlist} field of the same name.
     */
    public static class PlaylistExpander extends PlaylistInfo {

        /**
         * PENDING moves to RUNNING when expand starts, then to FINISHED or FAILED; cancel sets
         * CANCELLED from any state, and since fail and the end of expand change only RUNNING, a
         * cancel is never overwritten.
         */
        private enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /** The id of the playlist to build; also its asset folder unless {@link #folder} is set. */
        public String playlistId;

        /** The name of the playlist to build. */
        public String name;

        /** The asset folder of the playlist to build, when it is not its id. */
        public String folder;

        /** The class name of the screen that shows the playlist. */
        public String className;

        /**
         * Copied by build into the Playlist fields of the same names.
         */
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /** The position of the track to make current in the playlist to build, or -1. */
        public int currentTrack = -1;


        /** The tracks added so far. */
        List<AudioItem> entries = new ArrayList<AudioItem>();

        /**
         * Volatile because the worker's loops read it without the lock while cancel writes it from
         * another thread; the writes that must not race with a cancel hold the expander's lock.
         */
        private volatile State state = State.PENDING;

        /** The feed being fetched, which a cancel disconnects. */
        private volatile HttpURLConnection connection;

        /**
         * An expander for a screen, which then names the playlist's id and settings.
         */
        public PlaylistExpander(Context context) {
            // The class of the given context, e.g. the screen's own activity subclass; the id and
            // name stay null until set.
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
         * Adds the tracks of a screen's four resource arrays as they are, without expanding any:
         * for a playlist that {@link Playlist#isExpandable(Context, int, int)} says needs no
         * expanding.
         *
         * @return This expander.
         */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            // Bounded by the files array; titles, descriptions or types that run short give ""
            // through entry.
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], AudioItem.TrackType.of(entry(types, i))));
            }
            // Stamped with now; the state is left alone, so build still works on a PENDING
            // expander filled this way.
            lastModified = System.currentTimeMillis();
            return this;
        }

        /**
         * Adds the tracks of a screen's four arrays, replacing each podcast feed by its episodes,
         * and sets {@link #lastModified} to now. Runs on the calling thread. A cancel stops it
         * between entries and between episodes; a feed that cannot be read makes it fail. Either
         * way {@link #build()} then builds nothing.
         *
         * @return This expander.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The check and the move to RUNNING hold the lock together, so a cancel cannot fall
            // between them and be replaced by RUNNING.
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return this;
                }
                state = State.RUNNING;
            }
            // The loop ends once the state leaves RUNNING, after a cancel or a failure, leaving
            // the entries partial; build then returns null for either.
            for (int i = 0; files != null && i < files.length && state == State.RUNNING; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(entry(types, i));
                // A PODCAST entry with a blank address is added as an ordinary track and not
                // fetched.
                if (type == AudioItem.TrackType.PODCAST && entry(files, i).trim().length() > 0) {
                    try {
                        entries.addAll(readFeed(files[i]));
                    }
                    catch (IOException | RuntimeException e) {
                        // A cancel closes the connection, which the JDK's HTTP client reports as
                        // either, depending on where the read was; only another cause is worth a
                        // trace.
                        if (state == State.RUNNING) {
                            e.printStackTrace();
                        }
                        // fail changes only RUNNING, so after a cancel the state stays CANCELLED.
                        fail();
                    }
                }
                else {
                    entries.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
                }
            }
            // Set even when the expansion failed or was cancelled.
            lastModified = System.currentTimeMillis();
            synchronized (this) {
                // Only a run that neither failed nor was cancelled ends FINISHED.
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
            // Only FAILED and CANCELLED build nothing; a PENDING expander filled by fromResources
            // builds normally.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, name);
            // getFields includes inherited public fields, so each public field of the expander is
            // tried against the Playlist field of the same name: name, folder, className, source,
            // repeatMode and shuffleMode among them.
            for (Field field : PlaylistExpander.class.getFields()) {
                try {
                    Field target = Playlist.class.getField(field.getName());
                    // A field of another type, or a static one, is left alone, since set would
                    // otherwise reject the value or change a class-wide one.
                    if (target.getType() == field.getType() && !Modifier.isStatic(field.getModifiers())) {
                        target.set(playlist, field.get(this));
                    }
                }
                catch (NoSuchFieldException e) {
                    // playlistId and currentTrack are set below.
                }
                catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            playlist.id = playlistId;
            // A null folder falls back to the id, e.g. playlistId "jazz" with no folder gives
            // folder "jazz"; this also replaces the null copied above.
            playlist.folder = (folder != null ? folder : playlistId);
            // addAll adds the same AudioItem objects, so the playlist and the expander share them.
            playlist.entries.addAll(entries);
            // An out-of-range currentTrack, such as the default -1, leaves no track current.
            playlist.setCurrentIndex(currentTrack);
            return playlist;
        }

        /** Stops expanding: a feed being fetched is dropped, and nothing is built. */
        public void cancel() {
            synchronized (this) {
                // The state is set before the disconnect, so the worker whose read then fails
                // finds CANCELLED and prints no trace.
                state = State.CANCELLED;
            }
            // Read once into a local, since readFeed may clear the field between the check and the
            // disconnect.
            HttpURLConnection fetching = connection;
            if (fetching != null) {
                fetching.disconnect();
            }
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

        /**
         * Shares the expander's lock with expand and cancel; leaves CANCELLED untouched.
         */
        private synchronized void fail() {
            if (state == State.RUNNING) {
                state = State.FAILED;
            }
        }

        private static String entry(String[] array, int i) {
            // E.g. entry(titles, 5) with three titles, a null array or a null element all give "".
            return array != null && i < array.length && array[i] != null ? array[i] : "";
        }

        /**
         * Fetches a podcast feed (RSS) and makes a remote file track of each episode's enclosure.
         */
        private List<AudioItem> readFeed(String address) throws IOException {
            HttpURLConnection feed = (HttpURLConnection) new URL(address).openConnection();
            // Fifteen-second connect and read limits; running past either throws and fails the
            // expansion.
            feed.setConnectTimeout(15000);
            feed.setReadTimeout(15000);
            // Kept before the state check below, so a cancel after this line finds the connection
            // to disconnect and one before it is seen by the check.
            connection = feed;
            try {
                // A cancel that came before the connection was kept has nothing to disconnect.
                if (state != State.RUNNING) {
                    return new ArrayList<AudioItem>();
                }
                // Any status but 200 is an IOException, which makes expand fail.
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + feed.getResponseCode() + " for " + address);
                }
                InputStream in = feed.getInputStream();
                try {
                    return parseFeed(in);
                }
                catch (XmlPullParserException e) {
                    // A malformed feed is reported as IOException, the type that expand handles.
                    throw new IOException("Bad feed " + address, e);
                }
                finally {
                    in.close();
                }
            }
            finally {
                // Cleared before the disconnect, so a later cancel does not touch a connection
                // that is done.
                connection = null;
                feed.disconnect();
            }
        }

        /**
         * Reads an RSS feed's items: title, description, enclosure URL, author (itunes:author, else
         * the channel's) and the year of pubDate; the channel's title is each episode's album.
         */
        private List<AudioItem> parseFeed(InputStream in) throws XmlPullParserException, IOException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, itunes:author comes through as one name with its prefix, which
            // is what the tag comparisons below expect.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration or the bytes.
            parser.setInput(in, null);
            String channelTitle = "";
            String channelAuthor = "";
            AudioItem episode = null;
            // A cancel is noticed at the next event; the episodes parsed so far are returned and
            // build then drops them.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        // An item start begins a new episode; tags seen while no episode is open
                        // describe the channel.
                        episode = new AudioItem("", "", "", AudioItem.TrackType.REMOTE_FILE);
                    }
                    else if ("enclosure".equals(tag) && episode != null) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    }
                    else if ("title".equals(tag)) {
                        // Only the first title outside an item is kept, so a later one, such as an
                        // image's title inside the channel, does not replace the channel's.
                        String text = parser.nextText().trim();
                        if (episode != null) {
                            episode.title = text;
                        }
                        else if (channelTitle.length() == 0) {
                            channelTitle = text;
                        }
                    }
                    else if ("description".equals(tag) && episode != null) {
                        episode.description = parser.nextText().trim();
                    }
                    else if ("itunes:author".equals(tag)) {
                        String text = parser.nextText().trim();
                        if (episode != null) {
                            episode.artist = text;
                        }
                        else {
                            channelAuthor = text;
                        }
                    }
                    else if ("pubDate".equals(tag) && episode != null) {
                        episode.year = year(parser.nextText());
                    }
                }
                else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
                    // Items without an enclosure URL are dropped. Album and author are filled at
                    // the item's end with the channel values read so far, so a channel title that
                    // came after the items would reach none of them.
                    if (episode.uri != null && episode.uri.length() > 0) {
                        episode.album = channelTitle;
                        if (episode.artist.length() == 0) {
                            episode.artist = channelAuthor;
                        }
                        episodes.add(episode);
                    }
                    episode = null;
                }
            }
            return episodes;
        }

        /** The year of an RSS date such as "Tue, 10 Jun 2003 04:00:00 GMT", or "". */
        private static String year(String date) {
            // The first token of exactly four digits wins; the time "04:00:00" and a two-digit day
            // never match, and a date without such a token gives "".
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
     * time its tracks were last refreshed ({@link Playlist#lastModified}), so that a manager can
     * tell a fresh file from a stale one. Runs on a manager's worker thread; setting
     * {@link #state} to {@link LoaderState#CANCELLED} from another thread stops it.
     */
    public static class PlaylistLoader {

        /** The stages of a load or a save. */
        public enum LoaderState {
            /**
             * A loader moves from PENDING to RUNNING at start, then to FINISHED or FAILED;
             * CANCELLED, set from outside, is kept by start, fail and finish.
             */
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED written by another thread is seen at the loops' next check.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * After {@link #load(Context, String)}: the time, in milliseconds since the epoch, when
         * the loaded playlist's tracks were last refreshed.
         */
        public long timestamp;

        /**
         * The playlist to save; null in a loader made to load.
         */
        private Playlist playlist;

        /**
         * The JSON read by load, held until getPlaylist turns it into a Playlist.
         */
        private JSONObject loaded;

        /** A loader that loads a saved playlist. */
        public PlaylistLoader() {
        }

        /** A loader that saves that playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the saved file and the time its tracks were last refreshed ({@link #timestamp}).
         * {@link #getPlaylist(Context)} then makes the playlist. A cancel stops it before it has
         * read the file.
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         * @throws IOException if it cannot be read.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader already cancelled reads nothing and keeps its state.
            if (!start()) {
                return;
            }
            try {
                FileInputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // The state is checked before each 8192-byte read; a cancel ends the loop and
                    // the method returns below without finishing, so loaded stays null.
                    for (int n; state == LoaderState.RUNNING && (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    if (state != LoaderState.RUNNING) {
                        return;
                    }
                    // Decoded as UTF-8, the encoding save writes with.
                    loaded = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    // A file without a lastModified number raises JSONException, reported as a bad
                    // playlist file.
                    timestamp = loaded.getLong("lastModified");
                }
                finally {
                    in.close();
                }
            }
            catch (JSONException e) {
                // Marked failed before the exception leaves, so a caller that catches it sees
                // isFailed.
                fail();
                throw new IOException("Bad playlist file " + filename, e);
            }
            catch (IOException e) {
                fail();
                throw e;
            }
            finish();
        }

        /**
         * @return The playlist read by {@link #load(Context, String)}, or <tt>null</tt> if none
         * was read or loading was cancelled.
         */
        public Playlist getPlaylist(Context context) {
            // loaded is null before a load, after one that failed, and after one cancelled before
            // parsing.
            if (loaded == null || state == LoaderState.CANCELLED) {
                return null;
            }
            try {
                // Starts with a null id, name and folder; stored values replace them, and any
                // field the file lacks keeps its default, e.g. repeatMode OFF.
                Playlist result = new Playlist(null, null);
                for (Field field : storedFields()) {
                    if (loaded.has(field.getName())) {
                        field.set(result, fromJson(field.getType(), loaded.get(field.getName())));
                    }
                }
                JSONArray tracks = loaded.getJSONArray("entries");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // A type name that is not a TrackType constant throws
                    // IllegalArgumentException, and a missing key JSONException; both end in a
                    // null result.
                    AudioItem item = new AudioItem(track.getString("title"), track.getString("description"),
                            track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.album = track.getString("album");
                    item.artist = track.getString("artist");
                    item.year = track.getString("year");
                    result.entries.add(item);
                }
                return result;
            }
            catch (JSONException | IllegalArgumentException | IllegalAccessException e) {
                e.printStackTrace();
                // After a finished load the state is FINISHED, which fail leaves alone, so a bad
                // file shows only as the null result.
                fail();
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor, with its settings and the time its tracks
         * were last refreshed. A cancel stops it before it writes.
         *
         * @throws IOException if it cannot be written.
         */
        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                JSONObject json = new JSONObject();
                for (Field field : storedFields()) {
                    // Null values are left out, and enums are written by name, e.g. repeatMode
                    // ALL_TRACKS as "ALL_TRACKS", which fromJson reads back with Enum.valueOf.
                    Object value = field.get(playlist);
                    if (value != null) {
                        json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
                    }
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.entries) {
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
                json.put("entries", tracks);
                // The cancel check comes after the JSON is built but before the file is opened, so
                // a cancelled save leaves an existing file as it was.
                if (state != LoaderState.RUNNING) {
                    return;
                }
                // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finally {
                    out.close();
                }
            }
            catch (JSONException | IllegalAccessException e) {
                fail();
                throw new IOException("Cannot write playlist " + filename, e);
            }
            catch (IOException e) {
                fail();
                throw e;
            }
            finish();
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

        /**
         * Refuses once cancelled; otherwise marks RUNNING, also on a second call. Holding the lock
         * makes the check and the set one step with respect to fail and finish.
         */
        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Only RUNNING becomes FAILED, so a cancel is not turned into a failure.
         */
        private synchronized void fail() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Only RUNNING becomes FINISHED, so a cancelled or failed run keeps its state.
         */
        private synchronized void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        /**
         * The playlist's fields that a file keeps: every public field of a text, number or mode
         * type; not the playback state, which a loaded playlist starts anew.
         */
        private static List<Field> storedFields() {
            // getFields gives inherited public fields too; entries is package-private and is
            // written separately, and the playback state is left out by its type.
            List<Field> fields = new ArrayList<Field>();
            for (Field field : Playlist.class.getFields()) {
                Class<?> type = field.getType();
                if (!Modifier.isStatic(field.getModifiers()) && field.getType() != AudioService.PlaybackState.class
                        && (type == String.class || type == int.class || type == long.class || type.isEnum())) {
                    fields.add(field);
                }
            }
            return fields;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        private static Object fromJson(Class<?> type, Object value) {
            // JSON numbers may come back as Integer, Long or Double, so each goes through Number
            // to the field's own primitive type, e.g. an Integer read for a long field becomes a
            // long.
            if (type == int.class) {
                return ((Number) value).intValue();
            }
            if (type == long.class) {
                return ((Number) value).longValue();
            }
            if (type.isEnum()) {
                // An enum is read back by name; an unknown name throws IllegalArgumentException,
                // which getPlaylist catches.
                return Enum.valueOf((Class<Enum>) type, (String) value);
            }
            return value;
        }
    }
}
