// Stand-in for the library de.belsavo.util, which no registry serves: only what this project calls.
package de.belsavo.util;

public final class Precondition {

    private Precondition() {
    }

    public static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void requireNotNull(final Object object, final String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }
}
