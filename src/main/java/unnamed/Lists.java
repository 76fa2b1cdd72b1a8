/*
 * String-list helpers: a shared immutable empty list, and a fixed-size list view that writes
 * through to its array.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Lists {
    public static final List<String> EMPTY_LIST = Collections.emptyList();

    public static List<String> toList(String[] array) {
        return Arrays.asList(array);
    }
}
