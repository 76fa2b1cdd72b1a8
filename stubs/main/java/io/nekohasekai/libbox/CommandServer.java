// Stand-in for libbox's CommandServer (the Go engine's binding, which no registry serves). It moves
// no traffic: a service start reads the config's first tun inbound into TunOptions, starts the
// platform's default-interface monitor and has the platform open the tunnel.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public final class CommandServer {
    private final PlatformInterface platform;
    private InterfaceUpdateListener monitor;
    private boolean running;
    /** How many servers listen, as a process that leaks none has only its live one. */
    public static int listening;

    CommandServer(PlatformInterface platform) {
        this.platform = platform;
    }

    public void start() {
        if (!running) listening++;
        running = true;
    }

    public void startOrReloadService(String json, OverrideOptions override) throws Exception {
        if (!running) throw new IllegalStateException("command server is not started");
        JSONArray inbounds = new JSONObject(json).optJSONArray("inbounds");
        JSONObject tun = null;
        for (int i = 0; inbounds != null && tun == null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) tun = inbound;
        }
        if (tun == null) return;

        TunOptions options = new TunOptions();
        options.mtu = tun.optInt("mtu", 9000);
        options.autoRoute = tun.optBoolean("auto_route");
        JSONArray addresses = tun.optJSONArray("address");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            RoutePrefix prefix = new RoutePrefix(addresses.getString(i));
            (prefix.address().contains(":") ? options.inet6Address : options.inet4Address).add(prefix);
            options.dnsServerAddress.add(prefix.address());
        }
        addPrefixes(tun.optJSONArray("route_address"), options.inet4RouteAddress, options.inet6RouteAddress);
        addPrefixes(tun.optJSONArray("route_exclude_address"), options.inet4RouteExcludeAddress, options.inet6RouteExcludeAddress);
        addStrings(tun.optJSONArray("include_package"), options.includePackage);
        addStrings(tun.optJSONArray("exclude_package"), options.excludePackage);
        StringIterator excluded = override != null ? override.excludePackage : null;
        while (excluded != null && excluded.hasNext()) options.excludePackage.add(excluded.next());

        // Moving no traffic, the stand-in has no use for the default interface it is told of.
        monitor = (name, index, expensive, constrained) -> { };
        platform.startDefaultInterfaceMonitor(monitor);
        if (platform.openTun(options) <= 0) throw new IllegalStateException("open tun: the platform gave no descriptor");
    }

    public void closeService() throws Exception {
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
    }

    public void close() {
        if (running) listening--;
        running = false;
    }

    private static void addPrefixes(JSONArray list, List<RoutePrefix> inet4, List<RoutePrefix> inet6) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) {
            RoutePrefix prefix = new RoutePrefix(list.getString(i));
            (prefix.address().contains(":") ? inet6 : inet4).add(prefix);
        }
    }

    private static void addStrings(JSONArray list, List<String> into) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) into.add(list.getString(i));
    }
}
