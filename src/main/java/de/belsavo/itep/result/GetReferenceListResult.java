package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

import java.util.List;

/**
 * Names, paths and types come as three separate lists; getResult tells whether the references are
 * known.
 */
public interface GetReferenceListResult {
    /**
     * Gibt die Namen der Referenzen zurück
     */
    List<String> getReferenceNames();

    /**
     * Gibt die Pfade der Referenzen zurück
     */
    List<String> getReferencePaths();

    /**
     * Gibt die Typen der Referenzen zurück
     */
    List<String> getReferenceTypes();

    /**
     * Gibt wieder, ob die Referenzen bekannt sind oder nicht
     */
    ItepConstant getResult();

}
