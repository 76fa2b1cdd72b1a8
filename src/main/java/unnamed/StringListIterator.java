/*
 * Exposes a Java string list to libbox as a StringIterator by delegating to a single Iterator
 * taken in the constructor. It is single-pass, and next throws NoSuchElementException past the
 * end.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

import io.nekohasekai.libbox.StringIterator;

/** A list of strings as libbox's StringIterator. */
public final class StringListIterator implements StringIterator {
    private final Iterator<String> iterator;

    public StringListIterator(List<String> list) {
        iterator = list.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public String next() {
        return iterator.next();
    }
}
