/*
 * License exception whose message is the localized text MessageHelper returns for its single key,
 * with a period appended.
 */
package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

public class MacInvalidException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public MacInvalidException() {
		super(MessageHelper.getMessage("Adres_MAC_karty_sieciowej_nie_zgadza_sie_z_adresem_MAC_dla_ktorego_zostala_wygenerowana_licencja") + ".");
	}

    @Override
    public String getMessageTranslated() {
        // Repeats the lookup on each call rather than returning the message fixed by the
        // constructor.
        return MessageHelper.getMessage("Adres_MAC_karty_sieciowej_nie_zgadza_sie_z_adresem_MAC_dla_ktorego_zostala_wygenerowana_licencja") + ".";
    }

}
