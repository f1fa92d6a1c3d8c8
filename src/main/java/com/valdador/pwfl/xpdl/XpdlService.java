package com.valdador.pwfl.xpdl;

import com.valdador.pwfl.xpdl.exception.XpdlPackageValidationException;

import org.w3c.dom.Document;

/**
 * Operations on XPDL packages as documents.
 */
public interface XpdlService {

    /**
     * @throws XpdlPackageValidationException when the package breaks one of the validation rules
     */
    void validate(Document xpdl) throws XpdlPackageValidationException;
}
