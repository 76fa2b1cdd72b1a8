package unnamed;

import org.torrodex.qvex_app.MainActivity;

/** Runs a request on the worker and posts whether it gave the success code to the UI thread. */
public final class ResultTask implements Runnable {
    private final ResultRequest request;
    private final MainActivity activity;
    private final ResultCallback callback;
    private final int successCode;

    public ResultTask(ResultRequest request, MainActivity activity, ResultCallback callback, int successCode) {
        this.request = request;
        this.activity = activity;
        this.callback = callback;
        this.successCode = successCode;
    }

    @Override
    public void run() {
        boolean ok;
        try {
            ok = request.run(activity) == successCode;
        } catch (Exception e) {
            AppLog.d(e.getMessage());
            ok = false;
        }
        final boolean result = ok;
        activity.runOnUiThread(() -> callback.onResult(result));
    }
}
