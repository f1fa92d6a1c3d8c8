/*
 * License exception whose message is the localized text MessageHelper returns for its key,
 * followed by a period.
 */
package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

public class TooManyUsersException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public TooManyUsersException() {
        super(MessageHelper.getMessage("W_systemie_zostalo_wykrytych_wiecej_uzytkownikow_niz_pozwala_na_to_licencja") + ".");
    }

    @Override
    public String getMessageTranslated() {
        // A fresh lookup per call, not the constructor's stored message.
        return MessageHelper.getMessage("W_systemie_zostalo_wykrytych_wiecej_uzytkownikow_niz_pozwala_na_to_licencja") + ".";
    }

}
