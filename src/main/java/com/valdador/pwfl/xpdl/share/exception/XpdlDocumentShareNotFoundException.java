/*
 * Service exception that carries only a message, for a document share that was not found.
 */
package com.valdador.pwfl.xpdl.share.exception;

import com.valdador.pwfl.util.exception.ServiceException;

public class XpdlDocumentShareNotFoundException extends ServiceException {

    public XpdlDocumentShareNotFoundException(String message) {
        super(message);
    }

}
