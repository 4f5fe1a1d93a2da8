package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

/**
 * Header and comment of a test case; getResult tells whether the test case is known.
 */
public interface GetTestcaseCommentResult {
    /**
     * Gibt den Titel des Testfalles zurück
     */
    String getHeader();

    /**
     * Gibt den Kommentar des Testfalles zurück
     */
    String getComment();

    /**
     * Gibt wieder, ob der Testfall bekannt ist oder nicht
     */
    ItepConstant getResult();

}
