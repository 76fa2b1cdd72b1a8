/*
 * Runs ResultRequest work one task at a time on a worker executor and hands the VPN consent
 * dialog's outcome to a single pending callback.
 */
package org.torrodex.qvex_app;

import android.content.Intent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BaseActivity;
import unnamed.ResultCallback;
import unnamed.ResultRequest;
import unnamed.ResultTask;

public final class MainActivity extends BaseActivity {

    public final void runOnWorker(@NotNull ResultCallback callback, @NotNull ResultRequest request) {
        // Each task gets this activity, the callback and initialCode 0, and tasks run in
        // submission order on the one worker thread.
        ResultTask task = new ResultTask(request, this, callback, initialCode);
        this.worker.execute(task);
    }

    public static final int initialCode = 0;

    @Nullable public ResultCallback pendingCallback;

    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    public final ExecutorService background = Executors.newSingleThreadExecutor();

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       // Only request code 4201 is handled. A resultCode of -1, which is Activity.RESULT_OK, gives
       // true, and the callback is then cleared so it fires once.
       int VPN_RC = 4201;
        if (requestCode == VPN_RC && this.pendingCallback != null) {
            ResultCallback result = this.pendingCallback;
            if (result != null) {
                result.onResult(resultCode == -1);
            }

            this.pendingCallback = null;
        }
    }
}
