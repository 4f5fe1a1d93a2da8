// Stand-in for the library de.belsavo.util, which no registry serves: only what this project calls.
package de.belsavo.util;

import java.io.File;

public final class Suffix {

    private Suffix() {
    }

    /** The extension of the file name without the dot, "" when there is none. */
    public static String of(final File file) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
