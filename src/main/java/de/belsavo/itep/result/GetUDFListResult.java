package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

import java.util.List;

/**
 * The UDF names come as a list; getResult tells whether the list is known.
 */
public interface GetUDFListResult {
    /**
     * Gibt die Liste mit den UDF-Namen zurück
     */
    List<String> getUDFNames();

    /**
     * Gibt wieder, ob die Liste bekannt ist oder nicht
     */
    ItepConstant getResult();

}
