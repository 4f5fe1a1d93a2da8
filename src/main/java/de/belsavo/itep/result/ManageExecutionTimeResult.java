package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

/**
 * The execution time is returned as a string; getResult reports the query outcome.
 */
public interface ManageExecutionTimeResult {
    /**
     * Gibt die Laufzeit zurück
     */
    String getExecutionTime();

    /**
     * Gibt das Ergebnis der Abfrage zurück
     */
    ItepConstant getResult();

}
