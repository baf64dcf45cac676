/*
 * Robolectric tests of deleting a cached download, either by a DELETE start intent or by
 * deleteItem. A downloaded item whose file is removed becomes READY and not downloaded, and a
 * DELETED broadcast carries FROM_URI and TO_PATH. A path that File.delete cannot remove gives an
 * ERROR broadcast and leaves the item downloaded. A file already gone resets the item with no
 * broadcast, and an item never downloaded is refused.
 */
package com.privinor.computergamesringtones;

import static com.privinor.computergamesringtones.TestHost.ACTION;
import static com.privinor.computergamesringtones.TestHost.BROADCAST;
import static com.privinor.computergamesringtones.TestHost.EXTRA;
import static com.privinor.computergamesringtones.TestHost.broadcasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        controller = TestHost.startCacheService();
        service = controller.get();
        // The cache folder must exist for createNewFile to make the test files in it.
        new File(service.getCacheDirectory()).mkdirs();
    }

    /** Marks the URI downloaded to its path in the cache, as a finished download leaves it */
    private File downloaded(String uri) {
        File file = new File(service.makePath(uri));
        service.setTargetPath(uri, file.getPath());
        service.setDownloaded(uri, true);
        service.setStatus(uri, CacheItem.Status.DOWNLOADED);
        return file;
    }

    private void delete(String uri) {
        TestHost.send(controller, new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri));
    }

    @Test
    public void deletesTwoDownloadedFiles() throws Exception {
        for (String uri : new String[] {"http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3"}) {
            File file = downloaded(uri);
            assertTrue(file.createNewFile());
            delete(uri);
            // Deletion finishes later than the send returns, so the test polls until the item is
            // no longer downloaded.
            TestHost.waitFor(() -> !service.isDownloaded(uri));

            assertFalse(file.exists());
            assertEquals(CacheItem.Status.READY, service.getStatus(uri));
            // Takes the last DELETED broadcast, since the loop deletes two files in turn.
            Intent deleted = broadcasts(BROADCAST + "DELETED").get(broadcasts(BROADCAST + "DELETED").size() - 1);
            assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        }
    }

    @Test
    public void deletionFinishingAfterDestroyStillBroadcasts() throws Exception {
        String uri = "http://127.0.0.1/late.mp3";
        File file = downloaded(uri);
        assertTrue(file.createNewFile());
        assertTrue(service.deleteItem(uri));
        // The deletion started above is still pending here, so the broadcast waited for below
        // arrives after the service is gone.
        controller.destroy();
        TestHost.waitFor(() -> !broadcasts(BROADCAST + "DELETED").isEmpty());

        assertFalse(file.exists());
        assertEquals(uri, broadcasts(BROADCAST + "DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void undeletablePathBroadcastsErrorWithThePath() throws Exception {
        String uri = "http://127.0.0.1/folder.mp3";
        File folder = downloaded(uri);
        // A folder with a file inside sits at the item's path, and File.delete fails on a
        // non-empty folder, so the deletion fails.
        assertTrue(new File(folder, "inside").mkdirs());
        delete(uri);
        TestHost.waitFor(() -> !broadcasts(BROADCAST + "ERROR").isEmpty());

        Intent error = broadcasts(BROADCAST + "ERROR").get(0);
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(folder.getPath()));
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void fileRemovedOutsideResetsEntryAndNeverDownloadedIsRefused() {
        String uri = "http://127.0.0.1/gone.mp3";
        downloaded(uri);
        // The file was never created, so deleteItem still returns true and resets the item but
        // sends no DELETED broadcast.
        assertTrue(service.deleteItem(uri));
        assertFalse(service.isDownloaded(uri));
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
        assertTrue(broadcasts(BROADCAST + "DELETED").isEmpty());

        // A URI with no item gives false.
        assertFalse(service.deleteItem("http://127.0.0.1/never.mp3"));
    }
}
