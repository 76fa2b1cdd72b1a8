package unnamed;

public final class Strings {
    /** Null-safe equality. */
    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
