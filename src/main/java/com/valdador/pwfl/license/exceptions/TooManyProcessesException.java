/*
 * License exception offering two localized texts: the base and translated message share one key,
 * and a package message uses another.
 */
package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

public class TooManyProcessesException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public TooManyProcessesException() {
        super(MessageHelper.getMessage("W_systemie_zostalo_wykrytych_wiecej_definicji_procesow_niz_pozwala_na_to_licencja") + ".");
    }

    @Override
    public String getMessageTranslated() {
        return MessageHelper.getMessage("W_systemie_zostalo_wykrytych_wiecej_definicji_procesow_niz_pozwala_na_to_licencja") + ".";
    }
    
    /**
     * Uses a different key from getMessageTranslated and looks it up on each call, with a period
     * appended.
     */
    public String getPackageMessageTranslated() {
        return MessageHelper.getMessage("Licencja_systemu_nie_pozwala_na_taka_ilosc_definicji_procesow") + ".";
    }
}
