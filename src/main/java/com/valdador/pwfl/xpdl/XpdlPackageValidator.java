/*
 * Declares one check on a parsed DOM document, which reports rejection only by throwing
 * XpdlPackageValidationException.
 */
package com.valdador.pwfl.xpdl;

import com.valdador.pwfl.xpdl.exception.XpdlPackageValidationException;

import org.w3c.dom.Document;

public interface XpdlPackageValidator {

    void validate(Document document) throws XpdlPackageValidationException;

}
