/*
 * Adapts a Java list to libbox's NetworkInterfaceIterator by delegating to one Iterator taken at
 * construction, so each instance can be walked only once.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

/** A list of libbox network interfaces as libbox's NetworkInterfaceIterator. */
public final class NetworkInterfaceList implements NetworkInterfaceIterator {
    private final Iterator<NetworkInterface> iterator;

    public NetworkInterfaceList(List<NetworkInterface> list) {
        // The iterator is taken now, so changing a fail-fast list such as ArrayList afterwards
        // makes next throw ConcurrentModificationException.
        iterator = list.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public NetworkInterface next() {
        // Past the end this throws NoSuchElementException, so callers check hasNext first.
        return iterator.next();
    }
}
