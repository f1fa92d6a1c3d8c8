/*
 * Exposes package comparison as a Spring service by delegating to the package comparer, which
 * builds the whole difference tree.
 */
package com.valdador.pwfl.xpdl.internal.differences;

import com.valdador.pwfl.xpdl.XpdlElement;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.enhydra.shark.xpdl.elements.Package;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class XpdlDifferencesService {

    /**
     * Made private and final by FieldDefaults and set through the autowired constructor.
     */
    XpdlDifferencesPackage xpdlDifferencesPackage;

    public final XpdlElement getXpdlPackageDifferences(final Package basePackage, final Package newPackage) {
        return xpdlDifferencesPackage.getPackageDifferences(basePackage, newPackage);
    }
}
