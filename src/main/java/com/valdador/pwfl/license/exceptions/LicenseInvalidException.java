/*
 * Checked exception with an English message for logs, taken from the caller or a default.
 */
package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Brak licencji lub licencji nie da się odczytać.
 */
public class LicenseInvalidException extends LicenseException {

    private static final long serialVersionUID = 1L;

    private static final String MESSAGE_KEY = "Licencja_systemu_jest_nieprawidlowa";

    public LicenseInvalidException() {
        super("System license is invalid");
    }

    /**
     * LicenseDecrypter uses this form with its own text.
     */
    public LicenseInvalidException(String message) {
        super(message);
    }

    @Override
    public String getMessageTranslated() {
        // Appends a period to the looked-up message text.
        return MessageHelper.getOptionalMessage(MESSAGE_KEY) + ".";
    }
}
