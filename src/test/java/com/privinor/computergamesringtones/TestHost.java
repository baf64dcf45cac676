package com.privinor.computergamesringtones;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the tests: starts the services the code asks for and delivers
 * broadcasts on the main looper
 */
final class TestHost {

    static final String EXTRA = "com.privinor.computergamesringtones.extra.";
    static final String ACTION = "com.privinor.computergamesringtones.AudioCache.action.";
    static final String BROADCAST = "com.privinor.computergamesringtones.AudioCache.broadcast.";

    private TestHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ServiceController<AudioCacheService> startCacheService() {
        return Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
    }

    /** Sends an action to the cache service, as a startService call would */
    static void send(ServiceController<AudioCacheService> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Creates and starts the next service the code started; its work runs on its own thread */
    static ServiceController<? extends Service> startNextService() throws ClassNotFoundException {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service was started", intent);
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits until a started service has done its work and delivers what it broadcast */
    static void finish(ServiceController<? extends Service> controller) throws InterruptedException {
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
    }

    static void runNextService() throws Exception {
        finish(startNextService());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts sent so far with this action */
    static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }
}
