/*
 * Service exception for an id with no stored configuration, whose message is looked up through
 * MessageHelper with the id as the argument.
 */
package com.valdador.pwfl.administration.application.plusproxy;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.exception.ServiceException;

public class PlusProxyApplicationNotFoundException extends ServiceException {

    public PlusProxyApplicationNotFoundException(String id) {
        super(MessageHelper.getMessage("Nie_znaleziono_konfiguracji_Plus_Proxy", id));
    }
}
