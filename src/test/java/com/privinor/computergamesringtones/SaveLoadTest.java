/*
 * Checks that the audio cache service writes its items to a named file and that a later service
 * instance reads them back. Each test hands SAVE_CACHE or LOAD_CACHE intents straight to an
 * AudioCacheService through a Robolectric controller. The service then starts a further service
 * for the file work, which TestHost runs until it stops itself, delivering its broadcasts on the
 * main looper. Results are read from the SAVED, LOADED, ERROR and STATUS_CHANGE broadcasts
 * recorded by the shadow application, and from the service's getters.
 */
package com.privinor.computergamesringtones;

import static com.privinor.computergamesringtones.TestHost.ACTION;
import static com.privinor.computergamesringtones.TestHost.BROADCAST;
import static com.privinor.computergamesringtones.TestHost.EXTRA;
import static com.privinor.computergamesringtones.TestHost.broadcasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

    /**
     * Serve only as cache item keys here
     */
    private static final String ONE = "http://127.0.0.1/one.mp3";
    private static final String TWO = "http://127.0.0.1/two.mp3";

    private static Intent save(String filename) {
        return new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent load(String filename) {
        return new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", filename);
    }

    /** Saves a cache of two items, one of them downloaded, to the file and stops its service */
    private static void saveTwoItems(String filename) throws Exception {
        // The service's work only starts once the SAVE_CACHE intent's worker is run, so the item
        // values below are set first and end up in the file
        ServiceController<AudioCacheService> controller = TestHost.startCacheService();
        AudioCacheService service = controller.get();
        service.setTargetPath(ONE, "/ringtones/one.mp3");
        service.setDownloaded(ONE, true);
        service.setStatus(ONE, CacheItem.Status.DOWNLOADED);
        service.setStatus(TWO, CacheItem.Status.ERROR);
        TestHost.send(controller, save(filename));
        TestHost.runNextService();
        // Destroys the first service so that what follows can only come from the file
        controller.destroy();
    }

    private static ServiceController<AudioCacheService> loadInNewService(String filename) throws Exception {
        ServiceController<AudioCacheService> controller = TestHost.startCacheService();
        TestHost.send(controller, load(filename));
        TestHost.runNextService();
        return controller;
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        saveTwoItems("tones.dat");
        assertEquals("tones.dat", broadcasts(BROADCAST + "SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        AudioCacheService service = loadInNewService("tones.dat").get();
        List<String> heard = new ArrayList<String>();
        // Registered after the load has finished, so it hears only the status change made below
        service.setListener((fromUri, status) -> heard.add(status.name()));

        assertEquals("tones.dat", broadcasts(BROADCAST + "LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(ONE));
        assertEquals("/ringtones/one.mp3", service.getPath(ONE));
        assertTrue(service.isDownloaded(ONE));
        assertEquals(CacheItem.Status.ERROR, service.getStatus(TWO));
        assertFalse(service.isDownloaded(TWO));

        service.setStatus(TWO, CacheItem.Status.QUEUED);
        List<Intent> changes = broadcasts(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", changes.get(changes.size() - 1).getStringExtra(EXTRA + "STATUS"));
        // One QUEUED entry shows the listener fired once, for the setStatus call, and that the
        // load's work was over before it was added
        assertEquals(List.of("QUEUED"), heard);
    }

    @Test
    public void saveWithoutFilenameUsesTheDefault() throws Exception {
        ServiceController<AudioCacheService> controller = TestHost.startCacheService();
        // No FILENAME extra, so the service falls back to a name of its own
        TestHost.send(controller, new Intent(ACTION + "SAVE_CACHE"));
        TestHost.runNextService();
        assertEquals("com.privinor.computergamesringtones_cache.dat",
                broadcasts(BROADCAST + "SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // getFileStreamPath resolves the name in the app's private files directory, the same place
        // openFileOutput writes
        assertTrue(TestHost.app().getFileStreamPath("com.privinor.computergamesringtones_cache.dat").exists());
    }

    @Test
    public void missingFileBroadcastsErrorAndKeepsTheCache() throws Exception {
        ServiceController<AudioCacheService> controller = TestHost.startCacheService();
        // Gives the cache a state that a failed load must leave alone
        controller.get().setStatus(ONE, CacheItem.Status.READY);
        TestHost.send(controller, load("missing.dat"));
        TestHost.runNextService();
        // Exactly one ERROR, with no LOADED broadcast and ONE still READY below, means the missing
        // file changed nothing
        assertEquals(1, broadcasts(BROADCAST + "ERROR").size());
        assertTrue(broadcasts(BROADCAST + "LOADED").isEmpty());
        assertEquals(CacheItem.Status.READY, controller.get().getStatus(ONE));
    }

    @Test
    public void loadAskedForDuringASaveWaitsForIt() throws Exception {
        saveTwoItems("tones.dat");
        ServiceController<AudioCacheService> controller = TestHost.startCacheService();
        TestHost.send(controller, save("other.dat"));
        // getNextStartedService takes the save's worker off the shadow's queue without running it,
        // so the save stays pending
        Intent saver = shadowOf(TestHost.app()).getNextStartedService();
        TestHost.send(controller, load("tones.dat"));
        // The load started no worker of its own while the save was pending
        assertNull(shadowOf(TestHost.app()).getNextStartedService());

        // Puts the saver back on the queue so that runNextService can run it
        TestHost.app().startService(saver);
        TestHost.runNextService();
        // Runs the load's worker, which is started only after the save has finished
        TestHost.runNextService();
        assertEquals("tones.dat", broadcasts(BROADCAST + "LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // tones.dat was written by saveTwoItems, so ONE comes back downloaded even though this
        // service never set it
        assertTrue(controller.get().isDownloaded(ONE));
    }

    @Test
    public void stopAfterALoadSavesBackToThatFile() throws Exception {
        saveTwoItems("tones.dat");
        ServiceController<AudioCacheService> controller = loadInNewService("tones.dat");
        controller.get().setStatus(TWO, CacheItem.Status.READY);
        // Destroying a service that loaded tones.dat starts a save back to that file, run on the
        // next line
        controller.destroy();
        TestHost.runNextService();

        // TWO was saved as ERROR, so READY here can only come from the save made when the service
        // was destroyed
        assertEquals(CacheItem.Status.READY, loadInNewService("tones.dat").get().getStatus(TWO));
    }
}
