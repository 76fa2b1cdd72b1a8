/* The app's debug log. */
package unnamed;

import android.util.Log;

public final class AppLog {
    private static final String TAG = "qvex";

    public static void d(String message) {
        // String.valueOf turns a null message into the text "null", so a null exception message
        // still gets logged.
        Log.d(TAG, String.valueOf(message));
    }
}
