/*
 * Signals a license date check failure, carrying the localized text MessageHelper returns for its
 * key, with a period appended.
 */
package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

public class DateBeforeException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public DateBeforeException() {
        super(MessageHelper.getMessage("Data_systemowa_jest_wczesniejsza_niz_data_wygenerowania_licencji") + ".");
    }

    @Override
    public String getMessageTranslated() {
        // Looks the key up again on each call instead of reusing the constructor's message.
        return MessageHelper.getMessage("Data_systemowa_jest_wczesniejsza_niz_data_wygenerowania_licencji") + ".";
    }
}
