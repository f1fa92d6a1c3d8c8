/*
 * License exception offering two localized texts: the base and translated message share one key,
 * and a package message uses another.
 */
package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

public class WrongProcessesException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public WrongProcessesException() {
        super(MessageHelper.getMessage("W_systemie_zostaly_wykryte_procesy_niezgodne_z_licencja") + ".");
    }

    @Override
    public String getMessageTranslated() {
        return MessageHelper.getMessage("W_systemie_zostaly_wykryte_procesy_niezgodne_z_licencja") + ".";
    }
    
    /**
     * Uses a separate key from getMessageTranslated, giving a second text with a period appended.
     */
    public String getPackageMessageTranslated() {
        return MessageHelper.getMessage("Licencja_systemu_nie_pozwala_na_procesy_ktore_chcesz_zaladowac") + ".";
    }

}
