package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

import java.util.List;

/**
 * The open interactions come as strings; getResult reports the query outcome.
 */
public interface GetOpenInteractionsList {
    /**
     * Gibt die offenen Interaktionen zurück
     */
    List<String> getOpenInteractions();

    /**
     * Gibt das Ergebnis der Abfrage zurück
     */
    ItepConstant getResult();

}
