package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

/**
 * getState tells whether the condition ran, and getResult whether it is met.
 */
public interface GetConditionResult {
    /**
     * Gibt den Namen der Condition zurück
     */
    String getName();

    /**
     * Gibt wieder, ob die Condition ausgeführt werden konnte oder nicht
     */
    ItepConstant getState();

    /**
     * Gibt zurück, ob die Condition erfüllt ist oder nicht
     */
    ItepConstant getResult();

}
