/*
 * Service exception for document lite failures. The no-argument form sets no message of its own.
 */
package com.valdador.pwfl.xpdl.share.exception.lite;

import com.valdador.pwfl.util.exception.ServiceException;

public class XpdlDocumentLiteException extends ServiceException {

    public XpdlDocumentLiteException() {
    }

    public XpdlDocumentLiteException(String message) {
        super(message);
    }

}
