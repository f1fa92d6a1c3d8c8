/*
 * License exception whose message is the localized text MessageHelper returns for its key,
 * followed by a period.
 */
package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

public class DateExpiredException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public DateExpiredException() {
        super(MessageHelper.getMessage("Licencja_czasowa_systemu_wygasla") + ".");
    }

    @Override
    public String getMessageTranslated() {
        // A fresh lookup per call, not the message fixed at construction.
        return MessageHelper.getMessage("Licencja_czasowa_systemu_wygasla") + ".";
    }
}
