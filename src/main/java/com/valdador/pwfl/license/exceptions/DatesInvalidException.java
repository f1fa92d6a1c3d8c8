/*
 * License exception whose message is the localized text MessageHelper returns for its key,
 * followed by a period.
 */
package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

public class DatesInvalidException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public DatesInvalidException() {
        super(MessageHelper.getMessage("Data_systemowa_zostala_cofnieta") + ".");
    }

    @Override
    public String getMessageTranslated() {
        // A fresh lookup per call, not the message fixed at construction.
        return MessageHelper.getMessage("Data_systemowa_zostala_cofnieta") + ".";
    }

}
