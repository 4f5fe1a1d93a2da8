package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

/**
 * getResult tells whether the encoding returned by getValue is known.
 */
public interface GetEncodingResult {
    /**
     * Gibt das Encoding zurück
     */
    String getValue();

    /**
     * Gibt wieder, ob das Encoding bekannt ist oder nicht
     */
    ItepConstant getResult();

}
