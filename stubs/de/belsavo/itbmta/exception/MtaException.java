// Stand-in for the library de.belsavo.itbmta, which no registry serves: only what this project calls.
package de.belsavo.itbmta.exception;

public class MtaException extends Exception {

    private static final long serialVersionUID = 1L;

    public MtaException(final String message) {
        super(message);
    }

    public MtaException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
