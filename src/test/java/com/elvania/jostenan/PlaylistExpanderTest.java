/*
 * Tests PlaylistExpander against a loopback HttpServer built by feedServer(). expand takes
 * parallel arrays of entries, titles, descriptions and types, and build() returns the Playlist or
 * null. The first test checks that a "feed" entry is replaced by the episodes of its RSS feed and
 * that the channel's metadata is kept. The second checks the fallback to saved episodes for a 404
 * or cut-off feed, a followed redirect, and when build() gives null or an empty list.
 */
package com.elvania.jostenan;

import static com.elvania.jostenan.PlaylistTest.EXPANDED;
import static com.elvania.jostenan.PlaylistTest.titles;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elvania.jostenan.AudioItem.Source;
import com.elvania.jostenan.Playlist.PlaylistExpander;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

/** Job 8, the expander: a feed entry becomes the episodes of its RSS feed, fetched over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {
    @Test
    public void expanderReadsRssFeedFromLocalServer() throws Exception {
        HttpServer server = feedServer();
        String base = base(server), feed = base + "/feed.xml";
        // Three entries typed asset, feed and stream. The feed entry becomes its two episodes with
        // enclosures, so the list reads Morning, Episode One, Episode Two, Live Radio.
        Playlist list = new PlaylistExpander("Audio591682/playlist_1", "cache").expand(
                new String[]{"morning.wav", feed, "https://radio.example.com:8000/live"},
                new String[]{"Morning", "Podcast", "Live Radio"}, null, new String[]{"asset", "feed", "stream"}).build();
        server.stop(0);
        assertEquals(EXPANDED, titles(list)); // the item without an enclosure is left out
        // Index 1 is the first episode, whose url is its enclosure.
        assertEquals(base + "/one.mp3", list.getEntry(1));
        // The CDATA description "<p>First <b>one</b></p>" comes through as plain text "First one".
        assertEquals("First one", list.getItem(1).description);
        // Episodes from a feed are file items.
        assertEquals(Source.FILE, list.getItem(2).source);
        // Podcast metadata comes from the channel description and the itunes category, author and
        // keywords tags.
        assertEquals(Map.of("description", "Talks & tones.", "category", "Music", "creator", "The Hosts",
                "tags", "tones, talk"), list.podcastMetadata);
        // The channel's own title, not the image's "Cover".
        assertEquals("Local Podcast", list.regularMetadata.get("title"));
        // Titles and urls are kept per feed url, in feed order.
        assertEquals(asList("Episode One", "Episode Two"), list.trackTitles.get(feed));
        assertEquals(asList(base + "/one.mp3", base + "/two.mp3"), list.urls.get(feed));
    }

    @Test
    public void expanderFallsBackOnUnreadableFeedsAndBuildsNullWithoutTracks() throws Exception {
        HttpServer server = feedServer();
        String missing = base(server) + "/gone.xml", cut = base(server) + "/cut.xml";
        PlaylistExpander expander = new PlaylistExpander("p", "c");
        // Saved episodes for two feeds, standing for what an earlier expansion kept.
        expander.savedTitles.put(missing, asList("Old"));
        expander.savedUrls.put(missing, asList("http://127.0.0.1/old.mp3"));
        expander.savedTitles.put(cut, asList("Older"));
        expander.savedUrls.put(cut, asList("http://127.0.0.1/older.mp3"));
        // All four entries are feeds; titles and descriptions are null.
        String[] feeds = {"feed", "feed", "feed", "feed"};
        Playlist list = expander.expand(new String[]{missing, cut, base(server) + "/moved", base(server) + "/none"},
                null, null, feeds).build();
        // 404 and a cut-off feed: their saved episodes; a redirect is followed; nothing saved: nothing.
        assertEquals(asList("Old", "Older", "Episode One", "Episode Two"), titles(list));
        // Index 1 is the cut feed's saved "Older" url, not an episode parsed from the cut text.
        assertEquals("http://127.0.0.1/older.mp3", list.getEntry(1));
        // Without saved episodes the 404 feed yields no tracks, so build() returns null.
        assertNull(new PlaylistExpander("p", "c").expand(new String[]{missing}, null, null, feeds).build());
        server.stop(0);
        PlaylistExpander cancelled = new PlaylistExpander("p", "c");
        // Cancelled before expanding: build() is null even for a plain asset entry.
        cancelled.cancel();
        assertNull(cancelled.expand(new String[]{"morning.wav"}, null, null, new String[]{"asset"}).build());
        // build() without expand gives an empty list with the id, not null.
        Playlist unexpanded = new PlaylistExpander("p", "c").build(); // what the screen hands over
        assertEquals(asList("p", 0), asList(unexpanded.id, unexpanded.size()));
    }

    /** Serves an RSS feed, a cut-off copy, a redirect to it, and 404 for the rest. */
    static HttpServer feedServer() throws IOException {
        // Loopback with port 0, so the system picks a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = base(server);
        // The second item, "Notes", has no enclosure and must not become a track.
        String feed = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Local Podcast</title><description>Talks &amp; tones.</description>"
                + "<itunes:author>The Hosts</itunes:author><itunes:keywords>tones, talk</itunes:keywords>"
                + "<itunes:category text=\"Music\"/><image><title>Cover</title></image>" // not the channel title
                + "<item><title>Episode One</title><description><![CDATA[<p>First <b>one</b></p>]]></description>"
                + "<enclosure url=\"" + base + "/one.mp3\"/></item><item><title>Notes</title></item>"
                + "<item><title>Episode Two</title><enclosure url=\"" + base + "/two.mp3\"/></item></channel></rss>";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The cut copy ends just before the "Notes" item, so the channel and rss tags are
            // never closed.
            byte[] body = (path.equals("/feed.xml") ? feed : path.equals("/cut.xml")
                    ? feed.substring(0, feed.indexOf("<item><title>Notes")) : "").getBytes(UTF_8);
            // The Location header is on every answer but only matters for the 302.
            exchange.getResponseHeaders().add("Location", "/feed.xml");
            // /moved gets 302 with no body, a non-empty body gets 200 with its length, and
            // anything else gets 404 with no body.
            exchange.sendResponseHeaders(path.equals("/moved") ? 302 : body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
