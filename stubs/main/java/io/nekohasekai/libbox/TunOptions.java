// Stand-in for libbox's TunOptions (the Go engine's binding, which no registry serves): the tun
// inbound of a config, as the command server reads it.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TunOptions {
    int mtu;
    boolean autoRoute;
    final List<RoutePrefix> inet4Address = new ArrayList<>();
    final List<RoutePrefix> inet6Address = new ArrayList<>();
    final List<RoutePrefix> inet4RouteAddress = new ArrayList<>();
    final List<RoutePrefix> inet6RouteAddress = new ArrayList<>();
    final List<RoutePrefix> inet4RouteExcludeAddress = new ArrayList<>();
    final List<RoutePrefix> inet6RouteExcludeAddress = new ArrayList<>();
    final List<String> dnsServerAddress = new ArrayList<>();
    final List<String> includePackage = new ArrayList<>();
    final List<String> excludePackage = new ArrayList<>();

    public int getMTU() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    public RoutePrefixIterator getInet4Address() {
        return prefixes(inet4Address);
    }

    public RoutePrefixIterator getInet6Address() {
        return prefixes(inet6Address);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return prefixes(inet4RouteAddress);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return prefixes(inet6RouteAddress);
    }

    public RoutePrefixIterator getInet4RouteExcludeAddress() {
        return prefixes(inet4RouteExcludeAddress);
    }

    public RoutePrefixIterator getInet6RouteExcludeAddress() {
        return prefixes(inet6RouteExcludeAddress);
    }

    public StringIterator getDNSServerAddress() {
        return strings(dnsServerAddress);
    }

    public StringIterator getIncludePackage() {
        return strings(includePackage);
    }

    public StringIterator getExcludePackage() {
        return strings(excludePackage);
    }

    private static RoutePrefixIterator prefixes(List<RoutePrefix> list) {
        Iterator<RoutePrefix> it = list.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public RoutePrefix next() {
                return it.next();
            }
        };
    }

    private static StringIterator strings(List<String> list) {
        Iterator<String> it = list.iterator();
        return new StringIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public String next() {
                return it.next();
            }
        };
    }
}
