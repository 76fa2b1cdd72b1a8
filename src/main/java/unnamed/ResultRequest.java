package unnamed;

import org.torrodex.qvex_app.MainActivity;

/** Work for MainActivity's worker; returns 0 on success and 1 on failure, as BoxVpnService reports. */
public interface ResultRequest {
    int run(MainActivity activity) throws Exception;
}
