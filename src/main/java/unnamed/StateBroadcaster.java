package unnamed;

import android.content.Context;
import android.content.Intent;

/** Tells the app's own listeners of each change of the box's state. */
public final class StateBroadcaster {
    public static final String ACTION = "org.torrodex.qvex_app.STATE";
    /** The extra that holds the state's name. */
    public static final String STATE = "state";

    public static void broadcast(Context context, VpnState state) {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName()).putExtra(STATE, state.name());
        context.sendBroadcast(intent);
    }
}
