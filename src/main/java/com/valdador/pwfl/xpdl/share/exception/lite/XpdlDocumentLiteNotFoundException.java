/*
 * Service exception for a missing document lite. It carries either a message or the missing id.
 */
package com.valdador.pwfl.xpdl.share.exception.lite;

import com.valdador.pwfl.util.exception.ServiceException;

import lombok.Getter;

public class XpdlDocumentLiteNotFoundException extends ServiceException {

    @Getter
    private long id;

    public XpdlDocumentLiteNotFoundException(String message) {
        super(message);
    }

    /**
     * The Long is unboxed, so passing null throws a NullPointerException.
     */
    public XpdlDocumentLiteNotFoundException(Long id) {
        this.id = id;
    }

}
