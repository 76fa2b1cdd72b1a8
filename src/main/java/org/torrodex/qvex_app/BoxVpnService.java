/*
 * Runs sing-box through libbox inside the app's own process and acts as its Android platform
 * layer. Start and stop intents reach onStartCommand, which queues all work on the single box
 * thread, so starts, stops and revocation run one at a time in order. startBox creates a
 * CommandServer that uses this service as both handler and platform, and libbox then calls back
 * into openTun, the default-interface monitor and socket protection. The server, the tun
 * descriptor and the network callback are the shared state; stopBoxLocked releases all three, and
 * each stop path runs it before stopSelf.
 */
package org.torrodex.qvex_app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppLog;
import unnamed.BoxCompanion;
import unnamed.DefaultNetworkCallback;
import unnamed.Lists;
import unnamed.NetworkInterfaceList;
import unnamed.StateBroadcaster;
import unnamed.Strings;
import unnamed.StringListIterator;
import unnamed.VpnState;

/** Поднимает TUN-устройство и запускает sing-box внутри процесса приложения. */
public final class BoxVpnService extends VpnService implements PlatformInterface, CommandServerHandler {

    /** Intent actions */
    static final class Actions {
        /**
         * onStartCommand compares the intent action with this value, and any other action, or
         * none, is treated as a start request.
         */
        public final static String STOP = "org.torrodex.qvex_app.BOX_STOP";
    }

    /** Intent extra and result keys */
    static final class Keys {
        /**
         * Intent extra keys: RECEIVER holds a ResultReceiver, CONFIG holds the JSON config and
         * EXCLUDE holds a String array of packages. ERROR is the key for the message in the Bundle
         * sent to the receiver with result code 1.
         */
        public final static String RECEIVER = "receiver";
        public final static String CONFIG = "config";
        public final static String EXCLUDE = "exclude";
        public final static String ERROR = "error";
    }

    public static boolean setupDone;

    public static final BoxCompanion Companion = new BoxCompanion();

    /**
     * Set as soon as the server is made, so a failed start's cleanup closes it too.
     * stopBoxLocked clears it.
     */
    @Nullable
    private CommandServer server;

    /**
     * Holds the descriptor from openTun so that stopBoxLocked can close it later.
     */
    @Nullable
    private ParcelFileDescriptor tun;

    /**
     * Static and single-threaded, so start and stop tasks from every path and every instance run
     * one after another in the order they were submitted.
     */
    private static final ExecutorService box = Executors.newSingleThreadExecutor(BoxVpnService::newBoxThread);

    /**
     * Registered by startDefaultInterfaceMonitor and unregistered by either
     * closeDefaultInterfaceMonitor or stopBoxLocked.
     */
    @Nullable
    private ConnectivityManager.NetworkCallback networkCallback;

    private static Thread newBoxThread(Runnable runnable) {
        return new Thread(runnable, "qvex-box");
    }

    @NotNull
    private ConnectivityManager getConnectivity() {
        return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Applies addresses, routes and per-app rules from options, then establishes the tunnel. */
    @Nullable
    private static ParcelFileDescriptor buildTunInterface(
            VpnService.Builder b,
            @NotNull TunOptions options
    ) throws UnknownHostException {
        // Records whether any IPv4 address went onto the builder, so the IPv4 default route is
        // added only when the tunnel actually has an IPv4 address.
        boolean hasIPv4 = false;
        RoutePrefixIterator i4 = options.getInet4Address();
        while (i4.hasNext()) {
            RoutePrefix rp = i4.next();
            b.addAddress(rp.address(), rp.prefix());
            hasIPv4 = true;
        }

        boolean hasIPv6 = false;
        RoutePrefixIterator i6 = options.getInet6Address();
        while (i6.hasNext()) {
            RoutePrefix rp = i6.next();
            b.addAddress(rp.address(), rp.prefix());
            hasIPv6 = true;
        }

        // Without auto route, only the addresses are applied: no DNS servers, routes, exclusions
        // or per-app rules.
        if (options.getAutoRoute()) {
            StringIterator dnsIt = options.getDNSServerAddress();
            while (dnsIt.hasNext()) b.addDnsServer(dnsIt.next());

            RoutePrefixIterator r4 = options.getInet4RouteAddress();
            if (r4.hasNext()) {
                while (r4.hasNext()) {
                    RoutePrefix rp = r4.next();
                    b.addRoute(rp.address(), rp.prefix());
                }
            } else if (hasIPv4) b.addRoute("0.0.0.0", 0);

            RoutePrefixIterator r6 = options.getInet6RouteAddress();
            if (r6.hasNext()) {
                while (r6.hasNext()) {
                    RoutePrefix rp = r6.next();
                    b.addRoute(rp.address(), rp.prefix());
                }
            } else if (hasIPv6) b.addRoute("::", 0);

            // excludeRoute and IpPrefix exist only from API 33, so on older systems the excluded
            // prefixes are silently dropped.
            if (Build.VERSION.SDK_INT >= 33) {
                for (RoutePrefixIterator it :
                        Arrays.asList(
                                options.getInet4RouteExcludeAddress(),
                                options.getInet6RouteExcludeAddress())) {

                    while (it.hasNext()) {
                        RoutePrefix prefix = it.next();
                        // The option holds an address literal, which getByName parses without a
                        // DNS lookup. An UnknownHostException still propagates out through
                        // openTun.
                        InetAddress addr = InetAddress.getByName(prefix.address());
                        int bits = prefix.prefix();
                        b.excludeRoute(new IpPrefix(addr, bits));
                    }
                }
            }

            StringIterator incIt = options.getIncludePackage();
            // A non-empty include list wins and the exclude list is then ignored, because Android
            // rejects a mix of allowed and disallowed apps on one Builder. Each package is wrapped
            // separately, so one that is not installed is skipped and the rest still apply.
            if (incIt.hasNext()) {
                while (incIt.hasNext()) {
                    try {
                        b.addAllowedApplication(incIt.next());
                    } catch (Throwable ignored) {
                    }
                }
            } else {
                StringIterator excIt = options.getExcludePackage();
                while (excIt.hasNext()) {
                    try {
                        b.addDisallowedApplication(excIt.next());
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        // establish returns null when the app is not prepared or the VPN was revoked, and openTun
        // treats null as failure.
        return b.establish();
    }

    /** Starts sing-box with the given config and reports the result to the receiver. */
    private void startBox(@Nullable String json, @NotNull List<String> exclude, @Nullable ResultReceiver receiver) {
        // Runs on the box thread. Any previous session is torn down first, so listeners see DOWN
        // before TOGGLE.
        try {
            stopBoxLocked();
            StateBroadcaster.broadcast(this, VpnState.TOGGLE);
            BoxCompanion.prepare(this);
            // The config is checked only after the teardown and prepare steps. An empty config
            // throws into the catch below, so the receiver gets code 1 with this message.
            if (json == null || json.isEmpty()) {
                throw new IllegalStateException("Нет настроек обхода блокировок");
            }

            CommandServer server = Libbox.newCommandServer(this, this);
            this.server = server;
            server.start();

            // The caller's excluded packages go to libbox through OverrideOptions and are not
            // written into the JSON.
            OverrideOptions options = new OverrideOptions();
            options.setExcludePackage(new StringListIterator(exclude));

            server.startOrReloadService(json, options);
            StateBroadcaster.broadcast(this, VpnState.UP);

            if (receiver != null) {
                // Result code 0 means success and 1 means failure, and a null receiver gets no
                // report. On failure the message falls back to the exception's simple class name,
                // so a NullPointerException with no message reports "NullPointerException".
                receiver.send(0, null);
            }
        } catch (Exception e) {
            stopBoxLocked();
            if (receiver != null) {
                Bundle errorBundle = new Bundle();
                String errorMessage = e.getMessage();
                if (errorMessage == null) {
                    errorMessage = e.getClass().getSimpleName();
                }
                errorBundle.putString(Keys.ERROR, errorMessage);
                receiver.send(1, errorBundle);
            }
            // A failed start ends the service as well as the session.
            stopSelf();
        }
    }

    /** Updates default network interface. */
    public static void reportDefaultInterface(
            @NotNull InterfaceUpdateListener listener,
            @NotNull BoxVpnService service,
            @NotNull ConnectivityManager manager,
            @Nullable Network network
    ) {
        // A null network or missing link properties leads to the empty name, index -1 report. A
        // non-empty name implies a non-null network, so the capabilities lookup below always gets
        // a network.
        LinkProperties linkProperties = network != null ? manager.getLinkProperties(network) : null;
        String name = linkProperties != null ? linkProperties.getInterfaceName() : null;
        if (name == null || name.isEmpty()) {
            listener.updateDefaultInterface("", -1, false, false);
            return;
        }
        int index;
        try {
            NetworkInterface ni = NetworkInterface.getByName(name);
            // The index is -1 when the system has no interface by that name or the lookup throws.
            index = ni != null ? ni.getIndex() : -1;
        } catch (Throwable e) {
            index = -1;
        }
        NetworkCapabilities nc = manager.getNetworkCapabilities(network);
        // Metered means capabilities exist and lack NOT_METERED, so missing capabilities count as
        // unmetered. The last argument is always false here.
        boolean metered = nc != null && !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        listener.updateDefaultInterface(name, index, metered, false);
    }

    /** Tells service to stop and changes VPN state to {@link VpnState#DOWN}. */
    private void stopBoxLocked() {
        // Every close step has its own try, so one failure doesn't skip the rest. Calling it again
        // with nothing open only broadcasts DOWN again. closeService runs before close.
        CommandServer server = this.server;
        if (server != null) {
            try {
                server.closeService();
            } catch (Throwable ignored) {
            }
            try {
                server.close();
            } catch (Throwable ignored) {
            }
        }
        this.server = null;
        try {
            if (tun != null) {
                tun.close();
            }
        } catch (Throwable ignored) {
        }
        tun = null;

        if (networkCallback != null) {
            try {
                getConnectivity().unregisterNetworkCallback(networkCallback);
            } catch (Throwable ignored) {
            }
        }
        networkCallback = null;
        StateBroadcaster.broadcast(this, VpnState.DOWN);
    }

    /** Marks new socket to be excluded from tunnel traffic */
    @Override
    public void autoDetectInterfaceControl(int fd) {
        // protect keeps this socket's traffic outside the tunnel. A false result is only logged,
        // and the socket is still used.
        if (!protect(fd)) {
            AppLog.d("android: protect failed");
        }
    }

    @Override
    public void cancelNotification(@NotNull String id, int typeID) {
    }

    // We don't use platform shell so do nothing here
    @Override
    public boolean usePlatformShell() {
        return false;
    }

    /**
     * Always throws, and checkPlatformShell calls it, so a platform shell is never available.
     */
    public Void checkPlatformShellOrThrow() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void checkPlatformShell() {
        checkPlatformShellOrThrow();
    }

    // Empty on purpose
    @Override
    public void clearDNSCache() {
    }

    @Override
    public void closeDefaultInterfaceMonitor(@NotNull InterfaceUpdateListener listener) {
        // Does the same unregister step as stopBoxLocked. The listener argument is not used.
        if (networkCallback != null) {
            try {
                getConnectivity().unregisterNetworkCallback(networkCallback);
            } catch (Throwable ignored) {
            }
        }
        networkCallback = null;
    }

    // We don't use Android neighbour monitoring so do nothing here
    @Override
    public void closeNeighborMonitor(@NotNull NeighborUpdateListener listener) {
    }

    // We do not implement SSH agents using platform layer
    @Override
    public int connectSSHAgent() {
        // Unsupported platform features throw UnsupportedOperationException rather than returning
        // a value.
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public BridgeSession createBridge(@NotNull BridgeOptions options) {
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public ConnectionOwner findConnectionOwner(int ipProtocol, @NotNull String sourceAddress, int sourcePort, @NotNull String destinationAddress, int destinationPort) {
        throw new UnsupportedOperationException();
    }

    /** Enumerates local net interfaces using connectivity manager */
    @NotNull
    @Override
    public NetworkInterfaceIterator getInterfaces() throws SocketException {
        // Collects every network that has link properties, an interface name and capabilities, is
        // not a VPN (which leaves out this tunnel) and resolves to a NetworkInterface.
        ConnectivityManager cm = getConnectivity();

        List<io.nekohasekai.libbox.NetworkInterface> boxInterfaces = new ArrayList<>();
        Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            LinkProperties lp = cm.getLinkProperties(network);
            if (lp == null) continue;
            String name = lp.getInterfaceName();
            if (name == null) continue;
            NetworkCapabilities cap = cm.getNetworkCapabilities(network);
            if (cap == null) continue;
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;

            NetworkInterface ni;
            try {
                ni = NetworkInterface.getByName(name);
            } catch (Throwable e) {
                ni = null;
            }
            if (ni == null) continue;

            io.nekohasekai.libbox.NetworkInterface iface = new io.nekohasekai.libbox.NetworkInterface();
            iface.setName(name);
            iface.setIndex(ni.getIndex());

            // Prefers the link MTU. A value of 0 or below means unknown, and the interface's own
            // MTU is used instead.
            iface.setMTU(lp.getMtu() > 0 ? lp.getMtu() : ni.getMTU());

            List<String> addressList = new ArrayList<>();
            for (LinkAddress address : lp.getLinkAddresses()) {
                StringBuilder sb = new StringBuilder();
                String host = address.getAddress().getHostAddress();
                if (host != null) {
                    // Strips the zone suffix, so "fe80::1%wlan0" with prefix 64 becomes
                    // "fe80::1/64".
                    int percent = host.indexOf('%');
                    if (percent != -1) {
                        host = host.substring(0, percent);
                    }
                }
                sb.append(host);
                sb.append("/");
                sb.append(address.getPrefixLength());
                addressList.add(sb.toString());
            }
            iface.setAddresses(new StringListIterator(addressList));

            // Flag bits: 1 up, 2 at least one non-IPv6 address, 4 loopback, 8 point-to-point, 16
            // multicast. For example, an up Wi-Fi interface with IPv4 and multicast gives 1|2|16 =
            // 19.
            int flags = 0;
            if (ni.isUp()) flags |= 1;

            for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                if (!(addr instanceof Inet6Address)) {
                    flags |= 2;
                    break;
                }
            }

            if (ni.isLoopback()) flags |= 4;
            if (ni.isPointToPoint()) flags |= 8;
            if (ni.supportsMulticast()) flags |= 16;
            iface.setFlags(flags);

            int type;
            // The first matching transport decides the type: Wi-Fi 0, cellular 1, Ethernet 2,
            // anything else 3. A network with both Wi-Fi and cellular reports 0.
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = 0;
            } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = 1;
            } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                type = 2;
            } else {
                type = 3;
            }
            iface.setType(type);

            boolean metered = !cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            iface.setMetered(metered);

            boxInterfaces.add(iface);
        }
        return new NetworkInterfaceList(boxInterfaces);
    }

    @Override
    public SystemProxyStatus getSystemProxyStatus() {
        return new SystemProxyStatus();
    }

    @Override
    public boolean includeAllNetworks() {
        return false;
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        // Returns no local DNS transport.
        return null;
    }

    @Override
    public boolean usePlatformBridge() {
        return false;
    }

    // We don't support command-line SFTP server
    @Override
    public String lookupSFTPServer() {
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public PlatformUser lookupUser(@NotNull String username) {
        throw new UnsupportedOperationException();
    }

    // Ensures we're finished
    @Override
    public void onDestroy() {
        // The stop is queued after any pending start, and super.onDestroy does not wait for it.
        box.execute(() -> stopBoxLocked());
        super.onDestroy();
    }

    // The service is being revoked by the OS
    @Override
    public void onRevoke() {
        // Called when the system takes the VPN away. The session is torn down and the service
        // stops itself.
        box.execute(() -> {
            stopBoxLocked();
            stopSelf();
        });
    }

    /** Handles start and stop requests sent to the VPN service */
    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // A null intent counts as a start with no config and no receiver, so startBox fails and
        // stops the service without reporting anything.
        String action = intent != null ? intent.getAction() : null;
        if (Strings.equal(action, Actions.STOP)) {
            box.execute(() -> {
                stopBoxLocked();
                stopSelf();
            });
        } else {
            String json = intent != null ? intent.getStringExtra(Keys.CONFIG) : null;
            final String[] exclude = intent != null ? intent.getStringArrayExtra(Keys.EXCLUDE) : null;
            // A missing exclude array becomes an empty list, so startBox never gets null.
            List<String> excludeList = exclude != null ? Lists.toList(exclude) : Lists.EMPTY_LIST;

            ResultReceiver receiver = intent != null ? intent.getParcelableExtra(Keys.RECEIVER) : null;

            box.execute(() -> startBox(json, excludeList, receiver));
        }
        // The system will not recreate the service after killing it, so only a fresh intent starts
        // the box again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public ShellSession openShellSession(@NotNull PlatformUser user, @NotNull String term, @NotNull StringIterator env, @NotNull String program, int rows, int columns) {
        throw new UnsupportedOperationException();
    }

    /** Opens TUN interface */
    @Override
    public int openTun(@NotNull TunOptions options) throws UnknownHostException {
        // prepare returns a non-null consent intent while the user has not approved this app, and
        // openTun returns 0 to tell libbox it failed.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            AppLog.d("android: missing vpn permission");
            return 0;
        }

        // The MTU comes from the options. From API 29, setMetered(false) reports the VPN network
        // as unmetered.
        Builder b = new Builder().setSession("QVEX").setMtu(options.getMTU());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            b.setMetered(false);
        }

        ParcelFileDescriptor tunFileDescriptor = buildTunInterface(b, options);
        if (tunFileDescriptor != null) {
            tun = tunFileDescriptor;
        } else {
            AppLog.d("android: VPN не разрешён или отозван");
            return 0;
        }
        // Only the raw fd number goes to libbox; the tun field keeps the descriptor so
        // stopBoxLocked can close it.
        return tunFileDescriptor.getFd();
    }

    // We do not use platform credentials for SSH keys
    @Override
    public String readSystemSSHHostKey() {
        throw new UnsupportedOperationException();
    }

    // We do not use WIFI functions
    @Override
    public WIFIState readWIFIState() {
        // Returns no Wi-Fi state.
        return null;
    }

    @Override
    public void registerMyInterface(@NotNull String name) {
    }

    @Override
    public void sendNotification(@NotNull Notification notification) {
    }

    // We do not use this method ergo do nothing here
    @Override
    public void serviceReload() {
    }

    @Override
    public void serviceStop() {
        // A stop requested by libbox goes through the same queued teardown and stopSelf as the
        // STOP action.
        box.execute(() -> {
            stopBoxLocked();
            stopSelf();
        });
    }

    @Override
    public boolean underNetworkExtension() {
        return false;
    }

    // Sockets are protected through autoDetectInterfaceControl
    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    @Override
    public void writeDebugMessage(@NotNull String message) {
    }

    // Tailscale is unused in our case
    @Override
    public String tailscaleHostname() {
        // Returns an empty hostname.
        return "";
    }

    @Override
    public void setSystemProxyEnabled(boolean isEnabled) {
    }

    // Registers a default network callback and reports the current default interface
    @Override
    public void startDefaultInterfaceMonitor(@NotNull InterfaceUpdateListener listener) {
        ConnectivityManager cm = getConnectivity();
        // The callback is registered first, then the current active network is reported at once,
        // so the listener has a default interface before the first callback arrives.
        networkCallback = new DefaultNetworkCallback(listener, this, cm);
        cm.registerDefaultNetworkCallback(networkCallback);
        reportDefaultInterface(listener, this, cm, cm.getActiveNetwork());
    }

    // We don't use Android neighbour monitoring so do nothing here
    @Override
    public void startNeighborMonitor(@NotNull NeighborUpdateListener listener) {
    }

    @Override
    public void triggerNativeCrash() {
    }
}
