package com.valdador.pwfl.license.exceptions;

/**
 * Licencja systemu nie pozwala na operację (nieważna, wygasła, przekroczone limity).
 */
public abstract class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }

    /**
     * Komunikat w języku użytkownika.
     */
    public abstract String getMessageTranslated();
}
