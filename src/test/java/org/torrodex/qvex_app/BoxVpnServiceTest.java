/*
 * Robolectric tests of BoxVpnService, driven through Host. A start sends the config, the excluded
 * packages and an Outcome receiver in one intent, Host serves it, and the test checks the result
 * code, the broadcast states and the tunnel recorded by ShadowVpnServiceBuilder. Other tests call
 * the service's platform methods directly: the default-interface monitor, interface listing and
 * socket protection. In those tests, the active network is faked onto the JVM's loopback
 * interface.
 */
package org.torrodex.qvex_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import stubs.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class BoxVpnServiceTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh Host, whose constructor
     * clears the static established tunnel left by an earlier test.
     */
    private final Host host = new Host();
    /**
     * Taken from the same application, so the shadow edits the tests make through it are what the
     * service sees.
     */
    private final ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Before
    public void consentGiven() {
        // A null prepare result means VpnService.prepare reports consent as already given, so
        // starts go straight on; one test later sets an Intent to model missing consent.
        ShadowVpnService.setPrepareResult(null);
        // Makes org.example.mail an installed package, so the exclude and include lists can name a
        // package that exists.
        shadowOf(host.app.getPackageManager()).addPackage("org.example.mail");
    }

    /**
     * Sends one start intent and serves it at once through Host; the caller then reads the reply
     * with Outcome.code, which waits up to ten seconds.
     */
    private Host.Outcome start(String config, String... exclude) {
        Host.Outcome outcome = new Host.Outcome();
        host.app.startService(new Intent(host.app, BoxVpnService.class)
                .putExtra(BoxVpnService.Keys.CONFIG, config).putExtra(BoxVpnService.Keys.EXCLUDE, exclude)
                .putExtra(BoxVpnService.Keys.RECEIVER, outcome));
        host.serveStartedServices();
        return outcome;
    }

    private static String tun(String options) {
        // Builds a config whose only inbound is a tun with one IPv4 address; options must be
        // comma-separated JSON members, for example "\"auto_route\":true".
        return "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"]," + options + "}]}";
    }

    @Test
    public void startBuildsTheTunnelThatConfigAndExcludeAsk() throws Exception {
        // Installed so the expected disallowed list can contain it; the absent package in
        // tunnelRulesFollowTheOptions shows that uninstalled names are dropped.
        shadowOf(host.app.getPackageManager()).addPackage("com.android.chrome");
        assertEquals(0, start(Host.sampleConfig(), "org.example.mail").code());

        // A successful start broadcasts these three states in this order.
        assertEquals(Arrays.asList("DOWN", "TOGGLE", "UP"), host.states());
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.established;
        assertEquals(Arrays.asList("172.19.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses);
        // Each tun address, without its prefix length, is expected as a DNS server, matching how
        // CommandServer copies every address into dnsServerAddress.
        assertEquals(Arrays.asList("172.19.0.1", "fdfe:dcba:9876::1"), tun.dnsServers);
        assertEquals(Arrays.asList("0.0.0.0/0", "::/0"), tun.routes);
        assertEquals(Arrays.asList("10.0.0.0/8"), tun.excludedRoutes);
        assertEquals(Arrays.asList("com.android.chrome", "org.example.mail"), tun.disallowedApplications);
    }

    @Test
    public void failedStartsReportTheMessageAndStop() throws Exception {
        // The static count of listening command servers is recorded so the last assertion can
        // check that the three failed starts left none open.
        int listening = CommandServer.listening;
        // An empty config fails with code 1 and a fixed user-facing message.
        Host.Outcome empty = start("");
        assertEquals(1, empty.code());
        assertEquals("Нет настроек обхода блокировок", empty.error);
        // A failed start also stops the service by itself.
        Host.until(() -> shadowOf(host.service.get()).isStoppedBySelf());

        // Malformed JSON fails as well, and the error text carries the parser's message, which
        // mentions inbounds.
        Host.Outcome refused = start("{inbounds");
        assertEquals(1, refused.code());
        assertTrue(refused.error, refused.error.contains("inbounds"));

        // A non-null prepare result means consent is still missing; the start must fail without
        // building a tunnel.
        ShadowVpnService.setPrepareResult(new Intent());
        assertEquals(1, start(Host.sampleConfig()).code());
        assertNull(ShadowVpnServiceBuilder.established);
        // Each of the three starts broadcast three states, so indices 6 to 8 belong to the third
        // start, which ends at DOWN instead of UP.
        assertEquals(Arrays.asList("DOWN", "TOGGLE", "DOWN"), host.states().subList(6, 9));
        assertEquals(listening, CommandServer.listening);
    }

    @Test
    public void tunnelRulesFollowTheOptions() throws Exception {
        // Without auto_route, the tunnel gets its address but no routes, DNS servers or disallowed
        // apps, even though exclude_package names an installed package.
        assertEquals(0, start(tun("\"exclude_package\":[\"org.example.mail\"]")).code());
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.established;
        assertEquals(Arrays.asList("172.19.0.1/30"), tun.addresses);
        assertTrue(tun.routes.isEmpty() && tun.dnsServers.isEmpty() && tun.disallowedApplications.isEmpty());

        // With include_package, only installed packages are allowed, and the absent one is
        // dropped. The exclude extra is not turned into disallowed apps, since Android's builder
        // rejects a mix of allowed and disallowed applications.
        assertEquals(0, start(tun("\"auto_route\":true,\"route_address\":[\"10.1.0.0/16\"],"
                + "\"include_package\":[\"org.example.mail\",\"org.example.absent\"]"), "org.example.mail").code());
        tun = ShadowVpnServiceBuilder.established;
        assertEquals(Arrays.asList("10.1.0.0/16"), tun.routes);
        assertEquals(Arrays.asList("org.example.mail"), tun.allowedApplications);
        assertTrue(tun.disallowedApplications.isEmpty());
    }

    @Test
    public void stopAndRevokeCloseTheTunnelAndStop() throws Exception {
        // The same check runs twice: first stopping through a STOP action, then through revocation
        // by the system.
        for (boolean revoke : new boolean[]{false, true}) {
            assertEquals(0, start(Host.sampleConfig()).code());
            ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.established;
            if (revoke) {
                host.service.get().onRevoke();
            } else {
                host.app.startService(new Intent(host.app, BoxVpnService.class).setAction(BoxVpnService.Actions.STOP));
                host.serveStartedServices();
            }
            Host.until(() -> shadowOf(host.service.get()).isStoppedBySelf());
            // The tunnel's descriptor must be closed once the service has stopped.
            assertFalse(tun.tun.getFileDescriptor().valid());
            List<String> states = host.states();
            // Only the last four states are compared, because in the second round the first
            // round's broadcasts come first.
            assertEquals(Arrays.asList("DOWN", "TOGGLE", "UP", "DOWN"), states.subList(states.size() - 4, states.size()));
            // Dropping the controller makes Host build a new service instance for the next start,
            // as after stopSelf.
            host.service = null;
        }
    }

    /** Puts the active network on lo with the given transport. */
    private int activeOnLo(int transport) throws Exception {
        // The active network is put on lo because java.net.NetworkInterface can find that name in
        // the JVM, which gives a real index to compare reports with.
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("lo");
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), properties);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        return java.net.NetworkInterface.getByName("lo").getIndex();
    }

    @Test
    public void monitorReportsTheDefaultNetworkUntilClosed() throws Exception {
        int lo = activeOnLo(NetworkCapabilities.TRANSPORT_WIFI);
        // Creates the service without any start command, so only the platform methods under test
        // run.
        BoxVpnService service = Robolectric.setupService(BoxVpnService.class);
        List<String> reports = new ArrayList<>();
        // The listener records name, index and metered, and ignores constrained.
        service.startDefaultInterfaceMonitor((name, index, metered, constrained) -> reports.add(name + " " + index + " " + metered));
        // Simulates losing the network on every callback the service registered.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onLost(cm.getActiveNetwork());
        // The faked capabilities carry only a WiFi transport and the network is reported metered;
        // the loss is reported as an empty name, index -1 and not metered.
        assertEquals(Arrays.asList("lo " + lo + " true", " -1 false"), reports);

        // Closing the monitor must unregister every callback, even when passed a null listener.
        service.closeDefaultInterfaceMonitor(null);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void interfacesAreTheNonVpnNetworks() throws Exception {
        int index = activeOnLo(NetworkCapabilities.TRANSPORT_ETHERNET);
        BoxVpnService service = Robolectric.setupService(BoxVpnService.class);
        // With an ethernet transport on lo, exactly one interface is expected, with type 2 and the
        // low three flag bits all set.
        NetworkInterfaceIterator interfaces = service.getInterfaces();
        NetworkInterface lo = interfaces.next();
        assertFalse(interfaces.hasNext());
        assertEquals("lo " + index + " 2", lo.name + " " + lo.index + " " + lo.type);
        assertEquals(1 | 2 | 4, lo.flags & 7);

        // Once the same network is marked as VPN, it is left out of the list.
        activeOnLo(NetworkCapabilities.TRANSPORT_VPN);
        assertFalse(service.getInterfaces().hasNext());
    }

    @Test
    public void failedSocketProtectionIsLogged() {
        // Descriptor 3 cannot be protected here, so protect fails; the failure is logged, and the
        // call returns without throwing.
        Robolectric.setupService(BoxVpnService.class).autoDetectInterfaceControl(3);
        assertTrue(Host.log().contains("android: protect failed"));
    }
}
