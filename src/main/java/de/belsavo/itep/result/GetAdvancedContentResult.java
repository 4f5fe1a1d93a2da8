package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

/**
 * Pairs the path and external identifier of imported advanced content with a status code.
 */
public interface GetAdvancedContentResult {

    /**
     * Gets the external identifier of imported advanced content.
     *
     * @return the external identifier, never null
     */
    String getExternalIdentifier();

    /**
     * Gets the path to the imported advanced content.
     *
     * @return path of the advanced content, never null
     */
    String getAdvancedContentPath();

    /**
     * Returns the result of the method call.
     *
     * @return the result of the method call.
     */
    ItepConstant getResult();
}
