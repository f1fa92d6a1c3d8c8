/*
 * Exposes the XPDL service as a Spring bean named xpdlService and hands both operations to
 * injected collaborators without adding any logic. Validation passes a parsed DOM document to the
 * package validator, which reports problems by throwing XpdlPackageValidationException. The
 * difference operation passes two Shark package models to the differences service and returns its
 * root XpdlElement unchanged.
 */
package com.valdador.pwfl.xpdl.internal;

import com.valdador.pwfl.xpdl.XpdlElement;
import com.valdador.pwfl.xpdl.XpdlPackageValidator;
import com.valdador.pwfl.xpdl.XpdlService;
import com.valdador.pwfl.xpdl.exception.XpdlPackageValidationException;
import com.valdador.pwfl.xpdl.internal.differences.XpdlDifferencesService;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;

@AllArgsConstructor(onConstructor = @__(@Autowired))
@Service("xpdlService")
public class XpdlServiceImpl implements XpdlService {

    private final XpdlPackageValidator xpdlPackageValidator;

    private final XpdlDifferencesService xpdlDifferencesService;

    @Override
    public void validate(Document xpdl) throws XpdlPackageValidationException {
        this.xpdlPackageValidator.validate(xpdl);
    }

    public XpdlElement getXpdlPackageDifferences(org.enhydra.shark.xpdl.elements.Package basePackage,
            org.enhydra.shark.xpdl.elements.Package newPackage) {
        return this.xpdlDifferencesService.getXpdlPackageDifferences(basePackage, newPackage);
    }
}
