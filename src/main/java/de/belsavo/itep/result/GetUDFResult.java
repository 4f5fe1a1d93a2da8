package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

/**
 * isMandatory also returns an ItepConstant rather than a boolean, separate from getResult.
 */
public interface GetUDFResult {
    /**
     * Gibt den Wert der UDF zurück
     */
    String getValue();

    /**
     * Gibt wieder, ob die UDF als Mußfeld gesetzt ist oder nicht
     */
    ItepConstant isMandatory();

    /**
     * Gibt wieder, ob die UDF bekannt ist oder nicht
     */
    ItepConstant getResult();

}
