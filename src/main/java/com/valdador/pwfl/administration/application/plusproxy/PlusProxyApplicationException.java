/*
 * Service exception with a prebuilt message, thrown for Plus Proxy validation and duplicate-id
 * failures.
 */
package com.valdador.pwfl.administration.application.plusproxy;

import com.valdador.pwfl.util.exception.ServiceException;

public class PlusProxyApplicationException extends ServiceException {

    public PlusProxyApplicationException(String message) {
        super(message);
    }
}
