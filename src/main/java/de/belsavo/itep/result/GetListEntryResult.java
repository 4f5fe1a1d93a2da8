package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

/**
 * getResult tells whether the entry returned by getEntry was found.
 */
public interface GetListEntryResult {

    /**
     * Gibt den Wert zurück
     */
    String getEntry();

    /**
     * Gibt wieder, ob der Wert gefunden wurde
     */
    ItepConstant getResult();

}
