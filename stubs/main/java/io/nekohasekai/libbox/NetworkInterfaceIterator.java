// Stand-in for libbox's NetworkInterfaceIterator (the Go engine's binding, which no registry serves).
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
