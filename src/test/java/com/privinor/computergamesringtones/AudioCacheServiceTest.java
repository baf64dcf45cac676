/*
 * Robolectric tests of AudioCacheService and AudioCacheMap. The first test starts the service and
 * checks that a DOWNLOADING broadcast from FileDownloader moves the item to DOWNLOADING, reaches
 * the listener, and goes out again as STATUS_CHANGE and DOWNLOADING broadcasts. The second binds
 * to the service, sets and reads items, then checks that after destroy every getter answers with
 * empty values. The third checks the map on its own.
 */
package com.privinor.computergamesringtones;

import static com.privinor.computergamesringtones.TestHost.ACTION;
import static com.privinor.computergamesringtones.TestHost.BROADCAST;
import static com.privinor.computergamesringtones.TestHost.EXTRA;
import static com.privinor.computergamesringtones.TestHost.app;
import static com.privinor.computergamesringtones.TestHost.broadcasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ONE = "http://127.0.0.1/tones/one.mp3";
    /**
     * The query string shows that getFileName keeps only the last path segment, two.mp3.
     */
    private static final String TWO = "http://127.0.0.1/tones/two.mp3?v=2";

    @Test
    public void startedServiceTracksDownloaderBroadcasts() {
        ServiceController<AudioCacheService> controller = TestHost.startCacheService();
        TestHost.send(controller, new Intent(ACTION + "SET_ITEM"));
        AudioCacheService service = controller.get();
        List<String> heard = new ArrayList<String>();
        service.setListener((fromUri, status) -> heard.add(fromUri + " " + status));
        service.setStatus(ONE, CacheItem.Status.QUEUED);

        // Sent as FileDownloader would send it, with FROM_URI and TO_PATH, so the service's
        // receiver handles it like a real download.
        app().sendBroadcast(new Intent("com.privinor.computergamesringtones.FileDownloader.broadcast.DOWNLOADING")
                .putExtra(EXTRA + "FROM_URI", ONE).putExtra(EXTRA + "TO_PATH", "/tones/one.mp3"));
        // Robolectric delivers the broadcast only when the main looper runs, so idling it here
        // makes the receiver act before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.Status.DOWNLOADING, service.getStatus(ONE));
        // Index 1, because the QUEUED status set above made the first STATUS_CHANGE.
        Intent change = broadcasts(BROADCAST + "STATUS_CHANGE").get(1);
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(ONE, change.getStringExtra(EXTRA + "FILE"));
        assertEquals(Arrays.asList(ONE + " QUEUED", ONE + " DOWNLOADING"), heard);
        assertEquals("/tones/one.mp3", broadcasts(BROADCAST + "DOWNLOADING").get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundCallerSetsAndReadsItemsUntilDestroyed() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind hands back a ServiceBinder, whose getService gives the same service object a
        // bound caller would use.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();

        service.setStatus(ONE, CacheItem.Status.DOWNLOADED);
        service.setTargetPath(ONE, service.makePath(ONE));
        service.setDownloaded(ONE, true);
        // TWO has no item yet, so this call creates it with progress 40 and status DOWNLOADING.
        service.setStatusWithProgress(TWO, 40, CacheItem.Status.DOWNLOADING);

        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(ONE));
        assertEquals(new File(service.getCacheDirectory(), "one.mp3").getPath(), service.getPath(ONE));
        assertTrue(service.isDownloaded(ONE));
        assertEquals("two.mp3", service.getFileName(TWO));
        CacheItem two = service.getItem(TWO);
        assertEquals(40, two.getProgress());
        assertEquals(CacheItem.Status.DOWNLOADING, two.getStatus());
        assertFalse(two.isDownloaded());

        // After destroy the service is expected to act as an empty store: no items, NONE status,
        // empty paths and an empty cache directory, which also makes makePath empty.
        controller.destroy();
        assertFalse(service.hasItem(ONE));
        assertFalse(service.isDownloaded(ONE));
        assertEquals(CacheItem.Status.NONE, service.getStatus(ONE));
        assertEquals("", service.getPath(ONE));
        assertEquals(CacheItem.Status.NONE, service.getItem(TWO).getStatus());
        assertEquals("", service.getCacheDirectory());
        assertEquals("", service.makePath(ONE));
    }

    @Test
    public void mapCreatesItemsOnSetAndReportsOnlyRealStatusChanges() {
        AudioCacheMap map = new AudioCacheMap();
        List<CacheItem.Status> heard = new ArrayList<CacheItem.Status>();
        map.setListener((fromUri, status) -> heard.add(status));

        assertFalse(map.hasItem(ONE));
        assertEquals("", map.getItem(ONE).getTargetPath());
        // Reading through getItem must not create the item.
        assertFalse(map.hasItem(ONE));
        map.setProgress(ONE, 10);
        assertTrue(map.hasItem(ONE));
        map.setStatus(ONE, CacheItem.Status.QUEUED);
        // The repeated QUEUED is not reported, so the listener hears only two changes.
        map.setStatus(ONE, CacheItem.Status.QUEUED);
        map.setStatusWithProgress(ONE, 50, CacheItem.Status.DOWNLOADING);

        assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING), heard);
        assertEquals(50, map.getItem(ONE).getProgress());
        // A URI with no path has no last segment, so the name is empty.
        assertEquals("", map.getFileName("http://127.0.0.1"));
    }
}
