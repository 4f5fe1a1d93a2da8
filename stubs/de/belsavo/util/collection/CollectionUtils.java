// Stand-in for the library de.belsavo.util, which no registry serves: only what this project calls.
package de.belsavo.util.collection;

import java.util.HashMap;
import java.util.Map;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** A hash map that holds the given number of entries without growing. */
    public static <K, V> Map<K, V> preSizedHashMap(final int expectedSize) {
        return new HashMap<K, V>((int) (expectedSize / 0.75f) + 1);
    }
}
