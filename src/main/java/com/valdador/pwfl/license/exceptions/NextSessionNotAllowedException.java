/*
 * License exception whose translated message joins two localized texts, while its base message
 * carries only the first.
 */
package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

public class NextSessionNotAllowedException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public NextSessionNotAllowedException() {
        // Ends with a period and a space, and omits the second text that getMessageTranslated
        // appends.
        super(MessageHelper.getMessage("Limit_aktualnie_zalogowanych_uzytkownikow_zostal_osiagniety") + ". ");
    }

    @Override
    public String getMessageTranslated() {
        // Two lookups, each followed by a period.
        return MessageHelper.getMessage("Limit_aktualnie_zalogowanych_uzytkownikow_zostal_osiagniety") + ". "
                + MessageHelper.getMessage("Sprobuj_za_chwile") + ".";
    }
}
