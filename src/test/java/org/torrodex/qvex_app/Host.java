/*
 * Plays Android's part around the app for the tests and for AppRun. It hands started-service
 * intents to one BoxVpnService controller, answers the VPN consent dialog and pumps the main
 * looper. It also reads back the broadcast states and the log lines under AppLog's tag. Activity
 * outcomes are found as log lines starting with "outcome: ". The service controller and the start
 * id are per-Host state, so each test builds its own Host.
 */
package org.torrodex.qvex_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.ShadowVpnServiceBuilder;
import unnamed.StateBroadcaster;

/** The host's part for the tests and the runner: what Android would do around the app. */
final class Host {
    /**
     * Robolectric's application, whose shadow records started services and sent broadcasts.
     */
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<BoxVpnService> service;
    private int startId;

    Host() {
        // The established tunnel is static and would otherwise keep the previous test's value.
        ShadowVpnServiceBuilder.established = null;
    }

    static String sampleConfig() throws Exception {
        try (InputStream in = Host.class.getResourceAsStream("/config.json")) {
            // A missing resource gives a null stream, and reading it then throws
            // NullPointerException.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Hands each intent that the app started to BoxVpnService, one instance as Android keeps. */
    void serveStartedServices() {
        Intent intent;
        // Each getNextStartedService call takes one intent off the queue, so the loop runs until
        // every pending start is served.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first intent creates the service; later ones reuse the same controller and only
            // swap its intent, so onCreate runs once, as Android keeps one instance.
            service = service == null ? Robolectric.buildService(BoxVpnService.class, intent).create() : service.withIntent(intent);
            // Start ids count up from 1 per Host, as Android's do for one service instance.
            service.startCommand(0, ++startId);
        }
    }

    /**
     * Launches MainActivity with the intent and plays the system's and the user's part, who answers
     * the consent dialog with consent, until the activity logs its outcome, which it returns.
     */
    boolean launch(Intent intent, boolean consent) throws InterruptedException {
        // The outcome count is taken first; the new outcome then sits at this index, for example
        // index 1 when one outcome was logged before.
        int outcomes = outcomes().size();
        // setup takes the activity through create, start and resume, where it may ask for consent.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        until(() -> {
            ShadowActivity.IntentForResult asked = shadowOf(activity.get()).getNextStartedActivityForResult();
            if (asked != null) {
                // Before answering OK, the prepare result is cleared so the app's next
                // VpnService.prepare call sees consent as given.
                if (consent) ShadowVpnService.setPrepareResult(null);
                shadowOf(activity.get()).receiveResult(asked.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
            // Serves any service start the activity made, including one made after the consent
            // answer.
            serveStartedServices();
            return outcomes().size() > outcomes;
        });
        return outcomes().get(outcomes).equals("outcome: true");
    }

    private static List<String> outcomes() {
        List<String> outcomes = log();
        // Keeps only the outcome lines; log returns a new list each time, so removing from it is
        // allowed.
        outcomes.removeIf(message -> !message.startsWith("outcome: "));
        return outcomes;
    }

    /** Runs the main looper until done holds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep, so roughly ten seconds plus looper time before
        // it fails.
        for (int i = 0; i < 1000; i++) {
            // Runs the main-looper tasks that are due, such as callbacks a worker posted with
            // runOnUiThread.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The states that BoxVpnService broadcast, in order. */
    List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts with other actions are skipped.
            if (StateBroadcaster.ACTION.equals(intent.getAction())) states.add(intent.getStringExtra(StateBroadcaster.STATE));
        }
        return states;
    }

    static List<String> log() {
        List<String> messages = new ArrayList<>();
        // Reads every item logged under the tag AppLog uses, in logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("qvex")) messages.add(item.msg);
        return messages;
    }

    /** A receiver as the app hands it to BoxVpnService. */
    static final class Outcome extends ResultReceiver {
        /**
         * Capacity 1: a second result that arrives before code reads the first makes add throw
         * IllegalStateException.
         */
        private final BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(1);
        /**
         * Volatile because it is written on the thread that sends the result and read on the test
         * thread.
         */
        volatile String error;

        Outcome() {
            // With a null handler, onReceiveResult runs right on the thread that calls send.
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            // If no bundle comes, the error keeps its earlier value.
            if (data != null) error = data.getString(BoxVpnService.Keys.ERROR);
            codes.add(resultCode);
        }

        int code() throws InterruptedException {
            // Waits up to ten seconds; no result by then fails the test.
            Integer code = codes.poll(10, TimeUnit.SECONDS);
            if (code == null) throw new AssertionError("no result");
            return code;
        }
    }
}
