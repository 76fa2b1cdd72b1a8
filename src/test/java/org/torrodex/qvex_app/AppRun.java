/*
 * Drives one full launch of MainActivity through Host with consent given. It then prints what the
 * run produced: the broadcast states, the tunnel the builder shadow recorded and the app's log. A
 * STOP launch follows, and the state it adds is printed.
 */
package org.torrodex.qvex_app;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import stubs.ShadowVpnServiceBuilder;

/**
 * Runs the app as a user would, on the config file that -Dconfig names (by default the sample
 * config): mvn -B test -Dtest=AppRun -Dconfig=FILE. The plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        String file = System.getProperty("config");
        // A named file is read as UTF-8; without -Dconfig, the test resource /config.json is used.
        String config = file == null ? Host.sampleConfig() : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        Host host = new Host();
        host.launch(new Intent(host.app, MainActivity.class).putExtra(BoxVpnService.Keys.CONFIG, config), true);
        System.out.println("states: " + host.states());
        // Null here means no tunnel was established during the launch.
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.established;
        System.out.println(tun == null ? "tunnel: none" : "tunnel: addresses " + tun.addresses + ", routes " + tun.routes
                + ", excluded routes " + tun.excludedRoutes + ", DNS servers " + tun.dnsServers
                + ", allowed apps " + tun.allowedApplications + ", disallowed apps " + tun.disallowedApplications);
        for (String message : Host.log()) System.out.println("log: " + message);

        // The count is taken before STOP so the wait below ends only when STOP adds a new state
        // broadcast.
        int states = host.states().size();
        host.launch(new Intent(host.app, MainActivity.class).setAction(BoxVpnService.Actions.STOP), true);
        Host.until(() -> host.states().size() > states);
        List<String> after = host.states();
        // MainActivityTest expects this last state after a STOP to be DOWN.
        System.out.println("after STOP: " + after.get(after.size() - 1));
    }
}
