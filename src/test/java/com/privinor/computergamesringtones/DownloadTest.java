/*
 * Robolectric tests of downloading through AudioCacheService against a local HttpServer. The
 * server answers /tones/ paths with AUDIO as audio/mpeg and counts them, /page.mp3 with HTML,
 * /slow.mp3 with part of its body until the release latch opens, and anything else with 404. Each
 * test sends a DOWNLOAD start intent and runs the FileDownloader the service starts. It then
 * checks the statuses the listener heard, the cached file and the broadcasts.
 */
package com.privinor.computergamesringtones;

import static com.privinor.computergamesringtones.TestHost.ACTION;
import static com.privinor.computergamesringtones.TestHost.BROADCAST;
import static com.privinor.computergamesringtones.TestHost.EXTRA;
import static com.privinor.computergamesringtones.TestHost.broadcasts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final byte[] AUDIO = "ID3 audio bytes of a ringtone".getBytes(StandardCharsets.US_ASCII);

    private HttpServer server;
    private String base;
    /**
     * Counts /tones/ requests, which shows whether a cached file was fetched again.
     */
    private final AtomicInteger audioRequests = new AtomicInteger();
    /**
     * Holds the /slow.mp3 reply in the middle until it is counted down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/tones/")) {
                audioRequests.incrementAndGet();
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            } else if (path.equals("/page.mp3")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                // Six bytes, the length of "<html>".
                exchange.sendResponseHeaders(200, 6);
                exchange.getResponseBody().write("<html>".getBytes(StandardCharsets.US_ASCII));
            } else if (path.equals("/slow.mp3")) {
                // Sends part of the body, then waits until the test lets it go on
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                body.write(AUDIO);
                // Flushing makes the first part reach the downloader, so it reports DOWNLOADING
                // and waits in a read while the handler blocks.
                body.flush();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                body.write(AUDIO);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = TestHost.startCacheService();
        service = controller.get();
        service.setListener((fromUri, status) -> heard.add(status.name()));
    }

    @After
    public void tearDown() {
        // Lets a /slow.mp3 handler that is still waiting finish before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    /**
     * Every download asks for AUTOPLAY, which the DOWNLOADED broadcast is checked to carry.
     */
    private void download(String fromUri, boolean overwrite) {
        TestHost.send(controller, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", fromUri)
                .putExtra(EXTRA + "OVERWRITE", overwrite).putExtra(EXTRA + "AUTOPLAY", true));
    }

    @Test
    public void downloadsTwoFilesIntoTheCache() throws Exception {
        for (String name : Arrays.asList("one.mp3", "two.mp3")) {
            String uri = base + "/tones/" + name;
            heard.clear();
            download(uri, false);
            // Runs the FileDownloader the service started to completion before the checks.
            TestHost.runNextService();

            File file = new File(service.getCacheDirectory(), name);
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
            assertEquals(file.getPath(), service.getPath(uri));
            // A fresh download moves through QUEUED, DOWNLOADING and DOWNLOADED, in that order.
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
            assertTrue(service.isDownloaded(uri));
        }
        assertEquals(2, broadcasts(BROADCAST + "DOWNLOADING").size());
        List<Intent> downloaded = broadcasts(BROADCAST + "DOWNLOADED");
        assertEquals(base + "/tones/two.mp3", downloaded.get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(downloaded.get(1).getBooleanExtra(EXTRA + "AUTOPLAY", false));
    }

    @Test
    public void cachedFileIsFetchedAgainOnlyWithOverwrite() throws Exception {
        String uri = base + "/tones/one.mp3";
        download(uri, false);
        TestHost.runNextService();

        download(uri, false);
        // With the file cached and no overwrite, no downloader is started; the item is READY and
        // ALREADY_IN_CACHE names the cached path.
        assertNull(shadowOf(TestHost.app()).getNextStartedService());
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
        assertEquals(service.getPath(uri), broadcasts(BROADCAST + "ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));

        download(uri, true);
        TestHost.runNextService();
        // Two requests, the first download and the overwrite, so the second DOWNLOAD without
        // overwrite sent none.
        assertEquals(2, audioRequests.get());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
    }

    @Test
    public void errorRepliesSetErrorAndKeepNoHtml() throws Exception {
        for (String uri : Arrays.asList(base + "/missing.mp3", base + "/page.mp3")) {
            download(uri, false);
            TestHost.runNextService();
            assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
            assertFalse(service.isDownloaded(uri));
        }
        List<Intent> errors = broadcasts(BROADCAST + "ERROR");
        // The 404 reply and the text/html reply each leave their reason in the FILE extra.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "FILE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "FILE").contains("text/html"));
        // The rejected HTML body was never written to the item's path.
        assertFalse(new File(service.getPath(base + "/page.mp3")).exists());
    }

    @Test
    public void emptyUriStartsNothing() {
        assertFalse(service.download("", false, false));
        assertNull(shadowOf(TestHost.app()).getNextStartedService());
    }

    @Test
    public void stoppedDownloaderCancelsAndKeepsNoPartialFile() throws Exception {
        String uri = base + "/slow.mp3";
        download(uri, false);
        // Started but not run to its end, so the transfer can be stopped midway.
        ServiceController<? extends Service> downloader = TestHost.startNextService();
        TestHost.waitFor(() -> service.getStatus(uri) == CacheItem.Status.DOWNLOADING);

        // Destroying sets the downloader's cancelled flag; releasing the server then lets the
        // blocked read return, so the loop sees the flag and stops.
        downloader.destroy();
        release.countDown();
        TestHost.finish(downloader);

        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(uri));
        // The part already written was deleted.
        assertFalse(new File(service.getPath(uri)).exists());
    }
}
