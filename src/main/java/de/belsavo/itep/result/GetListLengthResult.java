package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

/**
 * getResult tells whether the length from getLength was computed.
 */
public interface GetListLengthResult {
    /**
     * Gibt die Länge zurück
     */
    int getLength();

    /**
     * Gibt wieder, ob die Listenlänge errechnet wurde
     */
    ItepConstant getResult();

}
