package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

/**
 * The info comes as one string; getResult reports the query outcome.
 */
public interface InfoResult {
    /**
     * Gibt den Info-String zurück
     */
    String getInfo();

    /**
     * Gibt das Ergebnis der Abfrage zurück
     */
    ItepConstant getResult();

}
