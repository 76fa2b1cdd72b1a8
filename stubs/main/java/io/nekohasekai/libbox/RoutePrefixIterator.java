// Stand-in for libbox's RoutePrefixIterator (the Go engine's binding, which no registry serves).
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
