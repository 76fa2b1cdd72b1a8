// Stand-in for libbox's StringIterator (the Go engine's binding, which no registry serves).
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
