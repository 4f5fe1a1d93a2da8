// Stand-in for the library de.belsavo.util, which no registry serves: only what this project calls.
package de.belsavo.util;

public final class Nullsafe {

    private Nullsafe() {
    }

    /** "" for null. */
    public static String string(final String s) {
        return s == null ? "" : s;
    }
}
