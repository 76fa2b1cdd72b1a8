/*
 * Runs ResultRequest work one task at a time on a worker executor and hands the VPN consent
 * dialog's outcome to a single pending callback.
 */
package org.torrodex.qvex_app;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppLog;
import unnamed.BaseActivity;
import unnamed.ResultCallback;
import unnamed.ResultRequest;
import unnamed.ResultTask;
import unnamed.Strings;

public final class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getIntent();
        runOnWorker(ok -> AppLog.d("outcome: " + ok), activity -> activity.handOn(launch));
    }

    /**
     * Runs on the worker. The STOP action goes on to BoxVpnService; any other launch starts the box
     * with its config and exclude extras, once the user has given VPN consent, and returns the
     * service's result code.
     */
    private int handOn(@NotNull Intent launch) throws InterruptedException {
        Intent service = new Intent(this, BoxVpnService.class);
        if (Strings.equal(launch.getAction(), BoxVpnService.Actions.STOP)) {
            startService(service.setAction(BoxVpnService.Actions.STOP));
            return 0;
        }
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            BlockingQueue<Boolean> answer = new ArrayBlockingQueue<>(1);
            runOnUiThread(() -> {
                pendingCallback = answer::add;
                startActivityForResult(consent, VPN_RC);
            });
            if (!answer.take()) return 1;
        }
        BlockingQueue<Integer> code = new ArrayBlockingQueue<>(1);
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultData != null) AppLog.d(resultData.getString(BoxVpnService.Keys.ERROR));
                code.add(resultCode);
            }
        };
        startService(service
                .putExtra(BoxVpnService.Keys.CONFIG, launch.getStringExtra(BoxVpnService.Keys.CONFIG))
                .putExtra(BoxVpnService.Keys.EXCLUDE, launch.getStringArrayExtra(BoxVpnService.Keys.EXCLUDE))
                .putExtra(BoxVpnService.Keys.RECEIVER, receiver));
        return code.take();
    }

    public final void runOnWorker(@NotNull ResultCallback callback, @NotNull ResultRequest request) {
        // Each task gets this activity, the callback and initialCode 0, and tasks run in
        // submission order on the one worker thread.
        ResultTask task = new ResultTask(request, this, callback, initialCode);
        this.worker.execute(task);
    }

    public static final int initialCode = 0;

    private static final int VPN_RC = 4201;

    @Nullable public ResultCallback pendingCallback;

    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    public final ExecutorService background = Executors.newSingleThreadExecutor();

    @Override
    protected void onDestroy() {
        // Queued work still runs; the threads end after it.
        worker.shutdown();
        background.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       // Only request code VPN_RC is handled. RESULT_OK gives true, and the callback is then
       // cleared so it fires once.
        if (requestCode == VPN_RC && this.pendingCallback != null) {
            this.pendingCallback.onResult(resultCode == RESULT_OK);
            this.pendingCallback = null;
        }
    }
}
