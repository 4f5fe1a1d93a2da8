// Stand-in for the library de.belsavo.itbmta, which no registry serves: only what this project calls.
package de.belsavo.itbmta.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the interaction parameters whose bound test case parameter is missing, while a report is
 * turned into protocols.
 */
public final class ErrorRefValueManagement {

    private static final ErrorRefValueManagement INSTANCE = new ErrorRefValueManagement();

    private final List<String> missingReferences = new ArrayList<String>();

    private ErrorRefValueManagement() {
    }

    public static ErrorRefValueManagement getInstance() {
        return INSTANCE;
    }

    public synchronized void addMissingReference(final String description) {
        missingReferences.add(description);
    }

    public synchronized void reset() {
        missingReferences.clear();
    }
}
