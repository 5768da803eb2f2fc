/*
 * Each test serves fixed bytes from a fresh HttpServer on a free loopback port and drives
 * AudioCacheService through AppRunner. Every intent is built from an action suffix and a FROM_URI
 * extra. find picks the first broadcast whose action has the given suffix and fails with the whole
 * list when none matches. The tests then check the broadcasts, the files on disk and what the
 * running service itself reports.
 */
package com.bravenix.anak.sekolahminggu2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Two contents of different lengths, so a file checked against the wrong one fails.
     */
    private static final byte[] SONG = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] HYMN = {9, 8, 7};

    private final AppRunner app = new AppRunner();
    private HttpServer server;

    @Before
    public void serveAudio() throws IOException {
        // Port 0 lets the system pick a free port, which uri reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/song.mp3", 200, "audio/mpeg", SONG);
        serve("/hymn.mp3", 200, "audio/mpeg", HYMN);
        // A page served as HTML and a 404 response are the two downloads the error test expects to
        // fail.
        serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8));
        serve("/missing.mp3", 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        server.start();
    }

    /**
     * Every request to the path gets the same code, content type and body, with the body length
     * sent up front.
     */
    private void serve(String path, int code, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void stopServing() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * fromUri may be null for actions that take no URI, such as START, SAVE_CACHE and LOAD_CACHE.
     */
    private List<Intent> start(AppRunner runner, String action, String fromUri) {
        return runner.start(new Intent("com.bravenix.anak.sekolahminggu2.AudioCache.action." + action)
                .setClass(runner.application, AudioCacheService.class)
                .putExtra("com.bravenix.anak.sekolahminggu2.extra.FROM_URI", fromUri));
    }

    private static Intent find(List<Intent> broadcasts, String action) {
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().equals("com.bravenix.anak.sekolahminggu2." + action)) {
                return broadcast;
            }
        }
        // Lists every broadcast that was sent, so a failure shows what arrived.
        throw new AssertionError("no " + action + " in " + broadcasts);
    }

    private static String toPath(Intent broadcast) {
        return broadcast.getStringExtra("com.bravenix.anak.sekolahminggu2.extra.TO_PATH");
    }

    @Test
    public void downloadCachesTheFileAndAskedAgainItIsAlreadyInCache() throws IOException {
        String path = toPath(find(start(app, "DOWNLOAD", uri("/song.mp3")), "AudioCache.broadcast.DOWNLOADED"));
        assertArrayEquals(SONG, Files.readAllBytes(Paths.get(path)));

        // The same runner keeps the same service instance, so the second request finds the item
        // and reports the same path.
        assertEquals(path, toPath(find(start(app, "DOWNLOAD", uri("/song.mp3")), "AudioCache.broadcast.ALREADY_IN_CACHE")));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        String path = toPath(find(start(app, "DOWNLOAD", uri("/song.mp3")), "AudioCache.broadcast.DOWNLOADED"));
        assertEquals(path, toPath(find(start(app, "DELETE", uri("/song.mp3")), "AudioCache.broadcast.DELETED")));
        // The runner still holds the service after its start, so its items can be queried
        // directly.
        AudioCacheService service = app.service(AudioCacheService.class);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri("/song.mp3")));
        assertEquals(CacheItem.Status.READY, service.getStatus(uri("/song.mp3")));

        // A file that can't be deleted (here a directory that is not empty) is reported.
        File directory = new File(service.getCacheDirPath(), "full");
        new File(directory, "file").mkdirs();
        // Points the hymn item at that directory and marks it downloaded without any download, so
        // DELETE tries to remove it.
        service.setPath(uri("/hymn.mp3"), directory.getPath());
        service.setDownloaded(uri("/hymn.mp3"), true);
        assertEquals("Unable to delete file " + directory, find(start(app, "DELETE", uri("/hymn.mp3")), "AudioCache.broadcast.ERROR")
                .getStringExtra("com.bravenix.anak.sekolahminggu2.extra.ERROR_MESSAGE"));
    }

    @Test
    public void savedCacheLoadsIntoANewServiceInstance() {
        start(app, "DOWNLOAD", uri("/song.mp3"));
        start(app, "DOWNLOAD", uri("/hymn.mp3"));
        // SAVE_CACHE takes no URI, and the file it reports is the package name followed by
        // "_cache.dat".
        assertEquals("com.bravenix.anak.sekolahminggu2_cache.dat", find(start(app, "SAVE_CACHE", null), "AudioCache.broadcast.SAVED")
                .getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME"));

        // A new runner has an empty running map, so LOAD_CACHE builds a fresh service, and it
        // returns only broadcasts sent after the runner was built.
        AppRunner restarted = new AppRunner();
        find(start(restarted, "LOAD_CACHE", null), "AudioCache.broadcast.LOADED");
        AudioCacheService saved = app.service(AudioCacheService.class);
        AudioCacheService loaded = restarted.service(AudioCacheService.class);
        for (String uri : List.of(uri("/song.mp3"), uri("/hymn.mp3"))) {
            assertTrue(loaded.isCached(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(uri));
            assertEquals(saved.getPath(uri), loaded.getPath(uri));
        }

        // Destroyed, it saves to the file it loaded.
        loaded.onDestroy();
        // runStarted handles whatever onDestroy started and returns a SAVED broadcast whose action
        // prefix differs from the one for SAVE_CACHE.
        assertEquals("com.bravenix.anak.sekolahminggu2_cache.dat", find(restarted.runStarted(), "AudioCacheSaver.broadcast.SAVED")
                .getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FILENAME"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientQueriesItemsAndHearsStatusChanges() throws IOException {
        // START brings the service up before binding, and onBind returns a ServiceBinder that is
        // cast to reach the instance.
        start(app, "START", null);
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) app.service(AudioCacheService.class).onBind(new Intent())).getService();
        List<String> changes = new ArrayList<>();
        // Records each status change as "STATUS uri", in the order it happens.
        service.setListener((fromUri, status) -> changes.add(status + " " + fromUri));

        start(app, "DOWNLOAD", uri("/song.mp3"));
        start(app, "DOWNLOAD", uri("/hymn.mp3"));
        // Each start runs until idle, so all three changes for the song come before any change for
        // the hymn.
        assertEquals(List.of("QUEUED " + uri("/song.mp3"), "DOWNLOADING " + uri("/song.mp3"), "DOWNLOADED " + uri("/song.mp3"),
                "QUEUED " + uri("/hymn.mp3"), "DOWNLOADING " + uri("/hymn.mp3"), "DOWNLOADED " + uri("/hymn.mp3")), changes);
        CacheItem song = service.getCacheItem(uri("/song.mp3"));
        CacheItem hymn = service.getCacheItem(uri("/hymn.mp3"));
        assertTrue(song.downloaded && hymn.downloaded);
        // The downloaded file is stored directly in the cache directory.
        assertEquals(service.getCacheDirPath(), new File(hymn.path).getParent());
        assertArrayEquals(SONG, Files.readAllBytes(Paths.get(song.path)));
        assertArrayEquals(HYMN, Files.readAllBytes(Paths.get(hymn.path)));
    }

    @Test
    public void refusedAndFailedDownloadsAreErrorsAndLeaveNoFile() {
        for (String uri : List.of(uri("/page"), uri("/missing.mp3"))) {
            // The error text is read from the FILE extra and must contain the URI that failed.
            String message = find(start(app, "DOWNLOAD", uri), "AudioCache.broadcast.ERROR").getStringExtra("com.bravenix.anak.sekolahminggu2.extra.FILE");
            assertTrue(message, message.contains(uri));
            AudioCacheService service = app.service(AudioCacheService.class);
            assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
            // Neither the final file nor the temporary file is left behind.
            assertFalse(new File(service.getPath(uri)).exists() || new File(service.getTempPath(uri)).exists());
        }
        // An empty URI is not downloaded at all.
        assertEquals(List.of(), start(app, "DOWNLOAD", ""));
    }
}
