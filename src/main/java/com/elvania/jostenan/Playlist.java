package com.elvania.jostenan;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of tracks with a current position, the play modes that decide what comes after
 * a track, and the metadata of the feeds it was expanded from.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked, or the current track ended. */
    public enum AdvanceType { MANUAL, TRACK_END }

    public enum ExpandMode { AUTOMATIC }

    /** Track type of a resource entry that is a feed to expand into its episodes. */
    static final String FEED_TYPE = "feed";

    /**
     * Created by prepare() on first use and shared by all playlists.
     */
    private static Random random;

    String id;
    String name;
    String cacheDir;
    /** Asset folder of the playlist's asset tracks. */
    String folder;
    String ownerClass;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State playerState = AudioService.State.Stopped;
    /** Metadata of the feeds (keys such as "description", "category", "creator", "tags"). */
    Map<String, String> podcastMetadata = new HashMap<>();
    /** Metadata of the playlist itself. */
    Map<String, String> regularMetadata = new HashMap<>();
    /** Episode titles of each feed url, kept for when the feed can't be read. */
    Map<String, List<String>> trackTitles = new HashMap<>();
    /** Episode urls of each feed url, kept for when the feed can't be read. */
    Map<String, List<String>> urls = new HashMap<>();

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.name = id;
        this.folder = id;
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /** Readies what the playlists share before they are compared or shuffled. */
    static synchronized void prepare() {
        // prepare() is synchronized, so two threads calling it at once create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * @return true when one of the track types is a feed, so the playlist must be expanded.
     */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        // Stops at the shorter array; a feed type with no file entry doesn't count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (FEED_TYPE.equalsIgnoreCase(types[i])) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    List<AudioItem> getItems() {
        // A read-only view. It reflects a later shuffle, but callers can't change the list through
        // it.
        return Collections.unmodifiableList(items);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // An index out of range gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of a track: its uri. */
    String getEntry(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An index out of range clears the position to -1 instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrent(int index) {
        // Keeps -1 from ever counting as current, even while nothing is selected and currentIndex
        // is -1.
        return index != -1 && index == currentIndex;
    }

    /** True when the other playlist is this list, by id. */
    boolean isSameList(Playlist other) {
        // A playlist with a null id is never the same list, not even as itself.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isIdentical(Object other) {
        return this == other;
    }

    /** True when both playlists hold the same tracks in the same order. */
    boolean isSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.same(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.same(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Uris are compared exactly; a null uri argument finds nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. A manual move wraps to the first track; at a track end the repeat
     * mode decides: the same track again, the next with a wrap, or the next until the list ends.
     *
     * @return true when there is a track to play at the new position
     */
    boolean next(AdvanceType type) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        // ONE_TRACK repeats only at a track end; a manual next still moves on. With nothing
        // current, it starts at the first track.
        if (type == AdvanceType.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // From -1 (nothing current) this is 0.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            // At the last track with repeat off, the position stays on that track and false is
            // returned.
            if (type == AdvanceType.TRACK_END && repeatMode == RepeatMode.OFF) {
                return false;
            }
            // A manual move and ALL_TRACKS wrap to the first track.
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the previous track, wrapping to the last one from the first. */
    boolean previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        // From -1 or 0 this goes to the last track: with 5 tracks, 0 becomes 4.
        currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    void shuffle() {
        // Makes sure the shared Random exists before it is used.
        prepare();
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            // The current track is looked up again after the shuffle, so the position follows the
            // track, not the old index.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Builds a playlist from the four track arrays of the resources (files, titles, descriptions,
     * types). A "feed" entry is expanded into the episodes of its RSS feed, fetched over HTTP; when
     * the feed can't be read, the episodes saved for its url are used instead.
     */
    static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 10000;
        private static final int MAX_REDIRECTS = 5;
        /** Channel elements of a feed and the metadata keys they are kept under. */
        private static final Map<String, String> CHANNEL_KEYS = new HashMap<>();

        static {
            CHANNEL_KEYS.put("title", "title");
            CHANNEL_KEYS.put("description", "description");
            CHANNEL_KEYS.put("category", "category");
            // Both author elements map to "creator"; putFirst keeps whichever comes first in the
            // feed.
            CHANNEL_KEYS.put("itunes:author", "creator");
            CHANNEL_KEYS.put("dc:creator", "creator");
            CHANNEL_KEYS.put("itunes:keywords", "tags");
        }

        private final String id;
        private final String cacheDir;
        String name;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        Map<String, String> podcastMetadata = new HashMap<>();
        Map<String, String> regularMetadata = new HashMap<>();
        /** Episode titles of each feed url; read when a feed fails, updated when it is read. */
        Map<String, List<String>> savedTitles = new HashMap<>();
        /** Episode urls of each feed url; read when a feed fails, updated when it is read. */
        Map<String, List<String>> savedUrls = new HashMap<>();

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile, because cancel() and the state checks can run on a thread other than the one
         * running expand().
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /** An expander whose playlist takes its id from {@link #name}, cached in the app's cache folder. */
        PlaylistExpander(Context context) {
            // With a null id, build() uses name as the playlist's id.
            this(null, context.getCacheDir().getPath());
        }

        PlaylistExpander(String id, String cacheDir) {
            this.id = id;
            this.cacheDir = cacheDir;
        }

        /** Expands the four string arrays of the resources. */
        PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId,
                int typesId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds a track for each entry of a track type, and the episodes of each feed entry. Missing
         * titles and descriptions are empty; entries of an unknown type are skipped. Blocks while
         * feeds are fetched, so call it off the main thread when there are feeds.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // Cancellation is checked between entries. Entries after it are not added, and
                // build() then returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String type = at(types, i);
                    // The track types are tried before "feed", so fromType must give null for
                    // "feed" or the entry is never expanded.
                    AudioItem.Source source = AudioItem.Source.fromType(type);
                    if (source != null) {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
                    } else if (FEED_TYPE.equalsIgnoreCase(type)) {
                        addFeed(files[i]);
                    }
                }
            } finally {
                // running goes false even if an entry throws, so isRunning() can't stay true.
                running = false;
            }
            return this;
        }

        /**
         * @return the playlist, or null when cancelled or when expanding gave no track; an expander
         * that has expanded nothing yet builds an empty playlist that carries its id and modes;
         * in ShuffleMode.SHUFFLE the tracks come out shuffled
         */
        Playlist build() {
            // Reads as cancelled || (started && items.isEmpty()).
            if (cancelled || started && items.isEmpty()) {
                return null;
            }
            // Without an id, the name becomes the playlist's id, name and folder, and that may be
            // null.
            Playlist playlist = new Playlist(id != null ? id : name, items);
            if (name != null) {
                playlist.name = name;
            }
            playlist.cacheDir = cacheDir;
            playlist.ownerClass = ownerClass;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The maps are copied, so later changes to the expander don't reach the playlist. The
            // lists inside the saved maps are still shared.
            playlist.podcastMetadata = new HashMap<>(podcastMetadata);
            playlist.regularMetadata = new HashMap<>(regularMetadata);
            playlist.trackTitles = new HashMap<>(savedTitles);
            playlist.urls = new HashMap<>(savedUrls);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Nothing is current yet, so this only reorders the tracks.
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Stops expanding: between entries, and between the parts of a feed as they are read (a
         * stalled feed holds it up to the read timeout).
         */
        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        boolean isPending() {
            return !started && !cancelled;
        }

        private static String at(String[] array, int index) {
            // A missing array, a short array and a null entry all give "".
            return array != null && index < array.length && array[index] != null ? array[index] : "";
        }

        /** Adds the episodes of the feed at url, or those saved for it when it can't be read. */
        private void addFeed(String url) {
            List<AudioItem> episodes = new ArrayList<>();
            Map<String, String> metadata = new HashMap<>();
            try {
                readFeed(url, episodes, metadata);
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                List<String> titles = savedTitles.get(url);
                List<String> urls = savedUrls.get(url);
                // Also stops on cancel. A saved title missing for an index gives "", and saved
                // episodes come back as FILE tracks without descriptions.
                for (int i = 0; urls != null && i < urls.size() && !cancelled; i++) {
                    String title = titles != null && i < titles.size() ? titles.get(i) : "";
                    items.add(new AudioItem(urls.get(i), title, "", AudioItem.Source.FILE));
                }
                return;
            }
            // The feed title goes to the playlist's own metadata. With several feeds the last
            // title read wins, and putAll lets a later feed overwrite an earlier feed's keys.
            String title = metadata.remove("title");
            if (title != null) {
                regularMetadata.put("title", title);
            }
            podcastMetadata.putAll(metadata);
            List<String> titles = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            for (AudioItem episode : episodes) {
                titles.add(episode.title);
                urls.add(episode.uri);
            }
            // The saved lists are replaced only after a complete read, so a later failed read of
            // this url still falls back to these.
            savedTitles.put(url, titles);
            savedUrls.put(url, urls);
            items.addAll(episodes);
        }

        /**
         * Reads an RSS feed: each item with an enclosure becomes a FILE episode; the channel's
         * elements of {@link #CHANNEL_KEYS} (and the text of itunes:category) go into metadata. A
         * document without a closed channel is no feed.
         */
        private void readFeed(String url, List<AudioItem> episodes, Map<String, String> metadata)
                throws IOException, XmlPullParserException {
            HttpURLConnection feed = open(url);
            try (InputStream in = feed.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); // names keep prefixes
                // With a null encoding, the parser works out the encoding from the document
                // itself.
                parser.setInput(in, null);
                int channelDepth = -1;
                int itemDepth = -1;
                String title = "";
                String description = "";
                String enclosure = null;
                boolean complete = false; // the parser takes a cut-off document for a whole one
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Checked on every parser event. The InterruptedIOException sends addFeed to
                    // the saved episodes, and expand() then stops.
                    if (cancelled) {
                        throw new InterruptedIOException("Cancelled");
                    }
                    String tag = parser.getName();
                    int depth = parser.getDepth();
                    if (event == XmlPullParser.START_TAG && "channel".equals(tag)) {
                        channelDepth = depth;
                    } else if (event == XmlPullParser.END_TAG && "channel".equals(tag)) {
                        // The closing channel tag must come before the end of the document, or the
                        // feed is rejected below.
                        complete = true;
                    } else if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        itemDepth = depth;
                        title = "";
                        description = "";
                        enclosure = null;
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // An item without an enclosure url adds no episode.
                        if (enclosure != null && !enclosure.isEmpty()) {
                            episodes.add(new AudioItem(enclosure, title, description, AudioItem.Source.FILE));
                        }
                        itemDepth = -1;
                    } else if (event == XmlPullParser.START_TAG && itemDepth != -1 && depth == itemDepth + 1) {
                        if ("title".equals(tag)) {
                            // nextText() moves the parser to the closing tag. It throws when the
                            // element holds child elements, and the whole feed then falls back to
                            // its saved episodes.
                            title = stripTags(parser.nextText());
                        } else if ("description".equals(tag)) {
                            description = stripTags(parser.nextText());
                        } else if ("enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.START_TAG && itemDepth == -1 && channelDepth != -1
                            && depth == channelDepth + 1) {
                        if ("itunes:category".equals(tag)) {
                            // itunes:category keeps its name in the "text" attribute. It and a
                            // plain category share the key, and the first one found wins.
                            putFirst(metadata, "category", parser.getAttributeValue(null, "text"));
                        } else if (CHANNEL_KEYS.containsKey(tag)) {
                            putFirst(metadata, CHANNEL_KEYS.get(tag), stripTags(parser.nextText()));
                        }
                    }
                }
                // Nothing read from a cut-off feed is kept; addFeed uses the saved episodes
                // instead.
                if (!complete) {
                    throw new IOException("Not a whole RSS feed: " + url);
                }
            } finally {
                feed.disconnect();
            }
        }

        /** Connects to url, following up to {@link #MAX_REDIRECTS} redirects (also across http/https). */
        private HttpURLConnection open(String url) throws IOException {
            // With MAX_REDIRECTS 5, at most 6 requests are made; a 3xx answer to the sixth fails.
            for (int redirects = 0; ; redirects++) {
                if (cancelled) {
                    throw new InterruptedIOException("Cancelled");
                }
                URLConnection opened = new URL(url).openConnection();
                if (!(opened instanceof HttpURLConnection)) {
                    throw new IOException("Not an HTTP url: " + url);
                }
                HttpURLConnection http = (HttpURLConnection) opened;
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                // The connection follows redirects that keep the protocol by itself; this loop
                // follows the rest, such as http to https.
                http.setInstanceFollowRedirects(true);
                int code = http.getResponseCode();
                // Only 200 is taken; any other 2xx answer fails like an error.
                if (code == HttpURLConnection.HTTP_OK) {
                    return http;
                }
                String location = http.getHeaderField("Location");
                http.disconnect();
                // A 3xx without a Location header, any other non-200 code, or one redirect too
                // many fails the feed.
                if (code / 100 != 3 || location == null || redirects >= MAX_REDIRECTS) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                // A relative Location is resolved against the url that sent it.
                url = new URL(new URL(url), location).toString();
            }
        }

        private static void putFirst(Map<String, String> map, String key, String value) {
            // The first non-empty value of a key is kept; later values are ignored.
            if (value != null && !value.isEmpty() && !map.containsKey(key)) {
                map.put(key, value);
            }
        }

        /** The text without its HTML tags, whitespace runs made single spaces. */
        private static String stripTags(String html) {
            // Tags become spaces before whitespace is collapsed, so "a<br>b" gives "a b", not
            // "ab".
            return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        }
    }

    /**
     * A playlist saved as a JSON file in the app's files folder, with the time it was written.
     * Another thread may set {@link #state} to CANCELLED to stop a read or write.
     */
    static class PlaylistFile {
        enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED set on another thread is seen by the reading or writing thread.
         */
        volatile State state = State.IDLE;
        /** When the file was written, in ms since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        /** A file to write the playlist to. */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist and its timestamp from the file; stops, leaving CANCELLED, when
         * cancelled meanwhile.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or isn't a playlist (state FAILED)
         */
        void read(Context context, String fileName) throws IOException {
            // Once CANCELLED, setState changes nothing, so the state stays CANCELLED through the
            // rest of the read.
            setState(State.READING);
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
                char[] buffer = new char[8192];
                for (int n; (n = reader.read(buffer)) != -1; ) {
                    // Checked every 8192 chars. The read returns quietly, and the playlist held
                    // before is kept.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
            } catch (IOException e) {
                // A missing file also ends here: openFileInput's FileNotFoundException is an
                // IOException, so the state becomes FAILED and it is rethrown unchanged.
                setState(State.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist read = fromJson(json);
                // A file without a timestamp fails as no playlist.
                timestamp = json.getLong("timestamp");
                // A cancel during parsing drops the result; the state stays CANCELLED.
                if (!isCancelled()) {
                    playlist = read;
                    setState(State.DONE);
                }
            } catch (JSONException | IllegalArgumentException e) {
                setState(State.FAILED);
                throw new IOException("Not a playlist file: " + fileName, e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp: to a temporary file first,
         * renamed to fileName when complete, so a failed write leaves the old file whole.
         */
        void write(Context context, String fileName) throws IOException {
            setState(State.WRITING);
            // The temporary file sits beside the target in the files folder. openFileOutput takes
            // a bare file name, hence getName() below.
            File temp = new File(context.getFilesDir(), fileName + ".tmp");
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to write");
                }
                long now = System.currentTimeMillis();
                // The timestamp goes into the same JSON object as the playlist, and read()
                // requires it.
                String json = toJson(playlist).put("timestamp", now).toString();
                try (Writer writer = new OutputStreamWriter(
                        context.openFileOutput(temp.getName(), Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    writer.write(json);
                }
                // A cancel during the write throws away the temporary file and leaves the old file
                // in place; the state stays CANCELLED.
                if (isCancelled()) {
                    temp.delete();
                    return;
                }
                if (!temp.renameTo(new File(context.getFilesDir(), fileName))) {
                    throw new IOException("Can't rename " + temp + " to " + fileName);
                }
                timestamp = now;
                setState(State.DONE);
            } catch (IOException | JSONException e) {
                temp.delete();
                setState(State.FAILED);
                // JSONException is wrapped, so callers only ever see IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isReading() {
            return state == State.READING;
        }

        boolean isWriting() {
            return state == State.WRITING;
        }

        /** @return the playlist read (null before a successful read), cached in the app's cache folder if it names none */
        Playlist createPlaylist(Context context) {
            // The missing cacheDir is set on the playlist itself, not on a copy.
            if (playlist != null && playlist.cacheDir == null) {
                playlist.cacheDir = context.getCacheDir().getPath();
            }
            return playlist;
        }

        /** Moves to a new state unless cancelled. */
        private void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.getItems()) {
                // put() with a null value leaves the key out, and optString reads it back as "". A
                // null title, description, album, artist or year therefore comes back empty.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year).put("source", item.source.name()));
            }
            // A null cacheDir or ownerClass is left out and read back as null. A null id is left
            // out too, and such a file can't be read back.
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("folder", playlist.folder).put("cacheDir", playlist.cacheDir)
                    .put("ownerClass", playlist.ownerClass).put("expandMode", playlist.expandMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.getCurrentIndex()).put("items", items)
                    .put("podcastMetadata", new JSONObject(playlist.podcastMetadata))
                    .put("regularMetadata", new JSONObject(playlist.regularMetadata))
                    .put("trackTitles", new JSONObject(playlist.trackTitles))
                    .put("urls", new JSONObject(playlist.urls));
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
                        o.optString("description"), AudioItem.Source.valueOf(o.getString("source")));
                item.album = o.optString("album");
                item.artist = o.optString("artist");
                item.year = o.optString("year");
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), items);
            // A name or folder missing from the file falls back to the id, as in the constructor.
            playlist.name = json.optString("name", playlist.id);
            playlist.folder = json.optString("folder", playlist.id);
            playlist.cacheDir = json.optString("cacheDir", null);
            playlist.ownerClass = json.optString("ownerClass", null);
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // A saved index out of range for the tracks read becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            playlist.podcastMetadata = strings(json.optJSONObject("podcastMetadata"));
            playlist.regularMetadata = strings(json.optJSONObject("regularMetadata"));
            playlist.trackTitles = lists(json.optJSONObject("trackTitles"));
            playlist.urls = lists(json.optJSONObject("urls"));
            return playlist;
        }

        private static Map<String, String> strings(JSONObject json) throws JSONException {
            Map<String, String> map = new HashMap<>();
            // A missing object gives an empty map.
            for (Iterator<String> keys = json != null ? json.keys() : Collections.emptyIterator(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        }

        private static Map<String, List<String>> lists(JSONObject json) throws JSONException {
            Map<String, List<String>> map = new HashMap<>();
            for (Iterator<String> keys = json != null ? json.keys() : Collections.emptyIterator(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray array = json.getJSONArray(key);
                List<String> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
                map.put(key, list);
            }
            return map;
        }
    }
}
