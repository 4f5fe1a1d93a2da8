package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

/**
 * Describes one parameter: its name, value, value type and the name received from test elements,
 * together with a status code.
 */
public interface GetParameterResult {

    /**
     * Gets the name of the parameter.
     *
     * @return the name of the parameter
     */
    String getName();

    /**
     * Gets the parameter value.
     *
     * @return the parameter value
     */
    String getValue();

    /**
     * Gets the type of the parameter value.
     *
     * @return the type of the parameter value
     */
    String getValueType();

    /**
     * Gets the name, which is received from test elements.
     *
     * @return the name received from test elements
     */
    String getNameFromTE();

    /**
     * Returns the result of the method call.
     *
     * @return the result of the method call.
     */
    ItepConstant getResult();
}
