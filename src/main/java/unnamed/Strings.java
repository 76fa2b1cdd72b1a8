/*
 * Wraps Objects.equals, so two nulls are equal and one null is unequal.
 */
package unnamed;

import java.util.Objects;

public final class Strings {
    /** Null-safe equality. */
    public static boolean equal(String a, String b) {
        return Objects.equals(a, b);
    }
}
