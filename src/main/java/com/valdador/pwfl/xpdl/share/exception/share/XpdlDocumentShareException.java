/*
 * Service-level exception for failures while sharing XPDL documents, built either with no
 * arguments or with a message.
 */
package com.valdador.pwfl.xpdl.share.exception.share;

import com.valdador.pwfl.util.exception.ServiceException;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class XpdlDocumentShareException extends ServiceException {

    public XpdlDocumentShareException(final String message) {
        super(message);
    }
}
