package com.evrinor.rbt.elv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.evrinor.rbt.elv.AudioCache.broadcast.";
    /**
     * Every response declares 20000 bytes but writes them in two halves of 10000.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            // .html paths are served as text/html, which the cache must reject as a page instead
            // of audio.
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths starting with /missing answer 500, though a full body is still sent.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 500 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 10000);
                out.flush();
                // /slow paths hold after the first half until slowGate opens or 10 s pass, keeping
                // the item in DOWNLOADING.
                if (path.startsWith("/slow"))
                    slowGate.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 10000, 10000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Downloads need mounted external storage; one test unmounts it to see a refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = host.service(AudioCacheService.class.getName());
    }

    @After
    public void tearDown() {
        // Releases a handler still held on a /slow path before the server stops.
        slowGate.countDown();
        server.stop(0);
    }

    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : host.broadcasts()) {
            if (!intent.getAction().startsWith(BROADCAST))
                continue;
            String name = intent.getAction().substring(BROADCAST.length());
            if (intent.hasExtra(AudioCacheService.EXTRA_STATUS))
                name += " " + intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
            sent.add(name);
        }
        return sent;
    }

    private void download(String uri) throws Exception {
        shadowOf(app).clearBroadcastIntents();
        // Calls onStartCommand directly, as the system would for a started service.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
        // Waits for either outcome, so a failing download returns too.
        host.await(() -> sent().contains("DOWNLOADED") || sent().contains("ERROR"));
    }

    @Test
    public void downloadsATrackOnceIntoTheCache() throws Exception {
        String uri = base + "/track.mp3";
        download(uri);
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), sent());
        File file = new File(cache.getItemPath(uri));
        assertEquals(AUDIO.length, file.length());
        assertTrue(file.getPath().startsWith(cache.getCacheDirPath()));
        assertTrue(file.getName().endsWith(".mp3"));
        assertTrue(cache.isDownloaded(uri));

        shadowOf(app).clearBroadcastIntents();
        // A second request for a cached track fetches nothing and reports READY, then
        // ALREADY_IN_CACHE.
        assertTrue(cache.downloadItem(uri, false, true));
        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), sent());
    }

    @Test
    public void noStorageAServerErrorOrAPageIsAnError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Without mounted storage downloadItem returns false at once.
        assertFalse(cache.downloadItem(base + "/track.mp3", false, false));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        download(base + "/missing.mp3");
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItemStatus(base + "/missing.mp3"));
        download(base + "/page.html");
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItemStatus(base + "/page.html"));
        assertFalse(cache.isDownloaded(base + "/page.html"));
        // A rejected page leaves no partial ".part" file behind.
        assertFalse(new File(cache.getItemPath(base + "/page.html") + ".part").exists());
    }

    @Test
    public void aRunningDownloadCanBeCancelled() throws Exception {
        String uri = base + "/slow.mp3";
        cache.downloadItem(uri, false, false);
        host.await(() -> cache.getItemStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
        // Cancels while the server holds the second half; the gate opens only afterwards, so the
        // stream ends on a cancelled item.
        cache.cancelDownload(uri);
        host.await(() -> shadowOf(app).peekNextStartedService() == null);
        slowGate.countDown();
        host.await(() -> cache.getItemStatus(uri) == CacheItem.CacheStatus.CANCELLED);
        // A cancelled download leaves no file at the item's path.
        assertFalse(new File(cache.getItemPath(uri)).exists());
    }

    @Test
    public void deletesADownloadedFile() throws Exception {
        String uri = base + "/track.mp3";
        download(uri);
        String path = cache.getItemPath(uri);
        shadowOf(app).clearBroadcastIntents();
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
        host.await(() -> sent().contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheStatus.READY, cache.getItemStatus(uri));

        // A non-empty directory recorded as a downloaded item's file, so deleting it fails.
        File busy = new File(app.getFilesDir(), "busy");
        busy.mkdirs();
        new FileOutputStream(new File(busy, "inside")).close();
        cache.setItemStatus("http://127.0.0.1/busy.mp3", CacheItem.CacheStatus.DOWNLOADED);
        cache.setItemPath("http://127.0.0.1/busy.mp3", busy.getPath());
        cache.setItemSaved("http://127.0.0.1/busy.mp3", true);
        shadowOf(app).clearBroadcastIntents();
        // deleteItem still returns true; the failure arrives only as an ERROR broadcast naming the
        // path.
        assertTrue(cache.deleteItem("http://127.0.0.1/busy.mp3"));
        host.await(() -> sent().contains("ERROR"));
        // The ERROR is the first broadcast since the clear.
        Intent error = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("Unable to delete " + busy.getPath(), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));

        // the service goes away before the delete is done: the file goes all the same
        download(uri);
        String again = cache.getItemPath(uri);
        shadowOf(app).clearBroadcastIntents();
        assertTrue(cache.deleteItem(uri));
        cache.onDestroy();
        host.await(() -> sent().contains("DELETED"));
        assertFalse(new File(again).exists());
    }

    @Test
    public void eachCacheFileKeepsItsItemsAcrossSwitches() throws Exception {
        cache.switchCacheFile("first.dat");
        host.await(() -> sent().contains("LOADED"));
        cache.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        cache.setItemPath("http://127.0.0.1/a.mp3", "/sdcard/a.mp3");
        cache.setItemSaved("http://127.0.0.1/a.mp3", true);

        shadowOf(app).clearBroadcastIntents();
        cache.switchCacheFile("second.dat");
        host.await(() -> sent().contains("LOADED"));
        // Switching saves the current cache file before loading the next, and the new one starts
        // without the old items.
        assertEquals(List.of("SAVED", "LOADED"), sent());
        assertFalse(cache.hasItem("http://127.0.0.1/a.mp3"));

        shadowOf(app).clearBroadcastIntents();
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "first.dat"), 0, 3);
        host.await(() -> sent().contains("LOADED"));
        assertTrue(cache.isDownloaded("http://127.0.0.1/a.mp3"));
        assertEquals("/sdcard/a.mp3", cache.getItemPath("http://127.0.0.1/a.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItemStatus("http://127.0.0.1/a.mp3"));

        shadowOf(app).clearBroadcastIntents();
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "copy.dat"), 0, 4);
        host.await(() -> sent().contains("SAVED"));
        assertTrue(new File(app.getFilesDir(), "copy.dat").length() > 0);

        FileOutputStream corrupt = new FileOutputStream(new File(app.getFilesDir(), "corrupt.dat"));
        // These bytes are not a valid cache file; loading them reports ERROR and keeps the items
        // loaded from first.dat.
        corrupt.write(new byte[] {0, 0, 0, 5, 1});
        corrupt.close();
        shadowOf(app).clearBroadcastIntents();
        cache.loadCache("corrupt.dat");
        host.await(() -> sent().contains("ERROR"));
        assertTrue(cache.isDownloaded("http://127.0.0.1/a.mp3"));
    }
}
