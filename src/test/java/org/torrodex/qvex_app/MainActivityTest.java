/*
 * Tests MainActivity's worker and consent handling directly, without setting the activity up. It
 * then runs full launches through Host with consent given, consent refused, and a STOP launch
 * after a start.
 */
package org.torrodex.qvex_app;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Callbacks append to this list while the test polls its size, so a thread-safe list is used.
     */
    private final List<Boolean> results = new CopyOnWriteArrayList<>();

    @Test
    public void workerHandsEachRequestsCodeToItsCallback() throws Exception {
        // get without setup leaves the activity uncreated, so only the worker and the result
        // handling are used.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // A code of 0 counts as success, while 1 and a thrown exception count as failure; the
        // assertion also expects the results in the order of submission.
        activity.runOnWorker(results::add, a -> 0);
        activity.runOnWorker(results::add, a -> 1);
        activity.runOnWorker(results::add, a -> {
            throw new IllegalStateException("broken");
        });
        Host.until(() -> results.size() == 3);
        assertEquals(Arrays.asList(true, false, false), results);
    }

    @Test
    public void consentAnswerReachesThePendingCallbackOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.pendingCallback = results::add;
        // Request code 1 is ignored. The first 4201 delivers true and clears the callback, so the
        // second 4201 delivers nothing. The cancelled answer to the reset callback then delivers
        // false.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        activity.onActivityResult(4201, Activity.RESULT_OK, null);
        activity.onActivityResult(4201, Activity.RESULT_OK, null);
        activity.pendingCallback = results::add;
        activity.onActivityResult(4201, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(true, false), results);
    }

    private Intent launch(Host host) throws Exception {
        // Only builds the launch intent, carrying the sample config; Host.launch runs it.
        return new Intent(host.app, MainActivity.class).putExtra(BoxVpnService.Keys.CONFIG, Host.sampleConfig());
    }

    @Test
    public void launchWithConsentStartsTheBox() throws Exception {
        Host host = new Host();
        assertTrue(host.launch(launch(host), true));
        assertEquals(Arrays.asList("DOWN", "TOGGLE", "UP"), host.states());
        assertNotNull(ShadowVpnServiceBuilder.established);
    }

    @Test
    public void refusedConsentStartsNothing() throws Exception {
        Host host = new Host();
        assertFalse(host.launch(launch(host), false));
        // With consent refused, no start intent reached Host, so no service controller was ever
        // built.
        assertNull(host.service);
    }

    @Test
    public void stopLaunchStopsTheBox() throws Exception {
        Host host = new Host();
        assertTrue(host.launch(launch(host), true));
        // A STOP launch also ends with a true outcome, and afterwards the service stops by itself.
        assertTrue(host.launch(new Intent(host.app, MainActivity.class).setAction(BoxVpnService.Actions.STOP), true));
        Host.until(() -> shadowOf(host.service.get()).isStoppedBySelf());
        // The one Host saw all four states: the start's three, then DOWN from the stop.
        assertEquals(Arrays.asList("DOWN", "TOGGLE", "UP", "DOWN"), host.states());
    }
}
