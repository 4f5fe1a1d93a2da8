package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

/**
 * Pairs the description text of conditions with a status code.
 */
public interface GetConditionDescriptionResult {

    /**
     * Returns the description of the conditions.
     *
     * @return the description of the conditions.
     */
    String getDescription();

    /**
     * Returns the result of the method call.
     *
     * @return the result of the method call.
     */
    ItepConstant getResult();
}
