package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

/**
 * getResult tells whether the variable behind getValue is known.
 */
public interface GetVariableResult {
    /**
     * Gibt den Wert der Variablen zurück
     */
    String getValue();

    /**
     * Gibt wieder, ob die Variable bekannt ist oder nicht
     */
    ItepConstant getResult();

}
