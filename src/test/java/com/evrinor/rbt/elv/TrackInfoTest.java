/*
 * Checks the three track-info lookups: PlaylistListener, which reads a stream host's status page,
 * AssetInfoTask, which reads tags from a bundled file, and InfoTask, which reads tags from a uri.
 * Each result, error or metadata, is appended to one list in the order it arrives, so tests can
 * check both what was reported and in what order. Tasks run on the calling thread, and the main
 * looper is idled so that results posted to it are delivered.
 */
package com.evrinor.rbt.elv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds metadata objects and errors as "uri code" strings, in arrival order.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Kept so that stopServer can shut down the host started by a test.
     */
    private HttpServer server;

    private final PlaylistListener.ItemListener itemListener = new PlaylistListener.ItemListener() {
        @Override public void onTrackResult(StreamMetadata result) { results.add(result); }
        @Override public void onTrackError(String uri, int errorCode) { results.add(uri + " " + errorCode); }
    };

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // Null when the test started no host.
        if (server != null)
            server.stop(0);
    }

    /** A stream host on 127.0.0.1 whose status page says the given text; returns the stream's uri. */
    private String streamHost(String statusPage) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only "/7.html" is served, while the uri handed out ends in "/stream", so the listener
        // finds the status page on the stream's host.
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Port 0 at creation gives a free port, read back here.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void lookUpStream(String uri) {
        new PlaylistListener(itemListener).execute(uri);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLiveStreamsStatusPageIsRead() throws Exception {
        // The title keeps its comma, so everything after the sixth field is taken as one title:
        // "Artist - Song, live".
        lookUpStream(streamHost("<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>"));
        StreamMetadata metadata = (StreamMetadata) results.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, live", metadata.getSongTitle());
    }

    @Test
    public void statusErrorsAreReportedThenEmpty() throws Exception {
        int closedPort;
        // Binds and then closes a socket, leaving a port number with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/stream";
        lookUpStream(unreachable);
        // An unreachable host gives code -1, followed by the shared empty metadata as a second
        // result.
        assertEquals(unreachable + " -1", results.get(0));
        assertSame(StreamMetadata.empty(), results.get(1));

        results.clear();
        String garbled = streamHost("<html><body>not a status</body></html>");
        lookUpStream(garbled);
        // A page that does not match the status format gives code -3, again followed by the empty
        // metadata.
        assertEquals(garbled + " -3", results.get(0));
        assertSame(StreamMetadata.empty(), results.get(1));
    }

    @Test
    public void aBundledTracksTagsAreRead() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio288125/playlist_772666_417767_288125/morning_tone.mp3");
        // The metadata below is keyed to this descriptor's data source, so AssetInfoTask reads the
        // same tags.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Generator");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Plain Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        new AssetInfoTask(results::add).execute(fd);
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Tone Generator", info.artist);
        assertEquals("Plain Tones", info.album);
        assertEquals("2026", info.year);
    }

    @Test
    public void aFileWhoseTagsCannotBeReadGivesNull() {
        String uri = "http://127.0.0.1:1/broken.mp3";
        // Makes the retriever throw for this uri, so the lookup fails without touching the
        // network.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new java.util.HashMap<>()),
                new IllegalArgumentException("not audio"));
        new InfoTask(results::add).execute(uri);
        shadowOf(Looper.getMainLooper()).idle();
        // A failure produces exactly one result, and that result is null.
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
