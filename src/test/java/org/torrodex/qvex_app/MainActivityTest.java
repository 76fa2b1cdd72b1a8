package org.torrodex.qvex_app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<Boolean> results = new CopyOnWriteArrayList<>();

    @Test
    public void workerHandsEachRequestsCodeToItsCallback() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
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
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        activity.onActivityResult(4201, Activity.RESULT_OK, null);
        activity.onActivityResult(4201, Activity.RESULT_OK, null);
        activity.pendingCallback = results::add;
        activity.onActivityResult(4201, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(true, false), results);
    }
}
