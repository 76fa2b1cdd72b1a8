/*
 * Runs libbox's setup at most once per successful call. It uses the app's files folder as both
 * base and working path and its cache folder as the temporary path, and it is guarded by the
 * static BoxVpnService.setupDone flag.
 */
package unnamed;

import android.content.Context;

import org.torrodex.qvex_app.BoxVpnService;

import io.nekohasekai.libbox.Libbox;

/** Sets libbox up once per process. */
public final class BoxCompanion {
    public static synchronized void prepare(Context context) throws Exception {
        if (BoxVpnService.setupDone) return;
        String files = context.getFilesDir().getPath();
        Libbox.setup(files, files, context.getCacheDir().getPath());
        // The flag is set only after setup returns, so a setup that throws is tried again on the
        // next call; synchronized keeps two callers from running it at once.
        BoxVpnService.setupDone = true;
    }
}
