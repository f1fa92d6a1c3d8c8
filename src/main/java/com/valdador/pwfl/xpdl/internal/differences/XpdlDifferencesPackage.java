/*
 * Computes a tree of differences between two versions of a workflow package. A root element of
 * type PACK holds the package-level name and description changes. The five injected comparers then
 * attach child elements for participants, applications, data fields, extended attributes and
 * processes. Each comparer receives the root as parent and the new package's internal version, so
 * every difference in the tree is tagged with the version being compared against the base.
 */
package com.valdador.pwfl.xpdl.internal.differences;

import com.valdador.pwfl.xpdl.XpdlElement;
import com.valdador.pwfl.xpdl.XpdlElementType;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifference;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifferenceType;
import com.valdador.pwfl.xpdl.differences.XpdlModificationType;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.enhydra.shark.xpdl.elements.Package;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
class XpdlDifferencesPackage {

    /**
     * Set through the Lombok-generated constructor that Spring autowires; being final, all five
     * must be available when this bean is created.
     */
    private final XpdlDifferencesParticipants xpdlDifferencesParticipants;
    private final XpdlDifferencesApplications xpdlDifferencesApplications;
    private final XpdlDifferencesVariables xpdlDifferencesVariables;
    private final XpdlDifferencesExtendedAttributes xpdlDifferencesExtendedAttributes;
    private final XpdlDifferencesProcesses xpdlDifferencesProcesses;

    /**
     * Both packages are read directly, and the base package is treated as the earlier version
     * whose values become oldValue.
     */
    public XpdlElement getPackageDifferences(final Package basePackage, final Package newPackage) {
        List<XpdlElementDifference> differences = getModifiedDifferences(basePackage, newPackage);
        // The root is named after the new package and gets a null parent, which makes it the top
        // of the tree.
        XpdlElement xpdlElement = new XpdlElement(XpdlElementType.PACK, differences, null, newPackage.getName());
        // Passing true marks these as package-level participants, so they receive the
        // GLOBAL_PARTICIPANT element and difference types rather than the per-process PARTICIPANT
        // ones.
        xpdlElement.addChildren(
                xpdlDifferencesParticipants.getParticipantsDifferences(
                        basePackage.getParticipants().toElements(),
                        newPackage.getParticipants().toElements(),
                        xpdlElement,
                        newPackage.getInternalVersion(),
                        true
                )
        );
        // Children are added in a fixed sequence: participants, applications, data fields,
        // extended attributes, then processes, whose own children hold the per-process
        // differences.
        xpdlElement.addChildren(
                xpdlDifferencesApplications.getApplicationsDifferences(
                        basePackage.getApplications().toElements(),
                        newPackage.getApplications().toElements(),
                        xpdlElement,
                        newPackage.getInternalVersion()
                )
        );
        xpdlElement.addChildren(
                xpdlDifferencesVariables.getVariablesDifferences(
                        basePackage.getDataFields().toElements(),
                        newPackage.getDataFields().toElements(),
                        xpdlElement,
                        newPackage.getInternalVersion()
                )
        );
        xpdlElement.addChildren(
                xpdlDifferencesExtendedAttributes.getExtendedAttributesDifferences(
                        basePackage.getExtendedAttributes().toElements(),
                        newPackage.getExtendedAttributes().toElements(),
                        xpdlElement,
                        newPackage.getInternalVersion()
                )
        );
        xpdlElement.addChildren(
                xpdlDifferencesProcesses.getProcessesDifferences(
                        basePackage.getWorkflowProcesses().toElements(),
                        newPackage.getWorkflowProcesses().toElements(),
                        xpdlElement,
                        newPackage.getInternalVersion()
                )
        );
        return xpdlElement;
    }

    /**
     * Collects at most two entries, name first and then description; an empty list means both
     * header values match, and the root still carries the children.
     */
    private List<XpdlElementDifference> getModifiedDifferences(final Package basePackage, final Package newPackage) {
        List<XpdlElementDifference> differences = new ArrayList<>();

        XpdlElementDifference packageNameDifference = getPackageNameDifferences(basePackage, newPackage);
        if (packageNameDifference != null) {
            differences.add(packageNameDifference);
        }

        XpdlElementDifference packageDescriptorDifference = getPackageDescriptionDifferences(basePackage, newPackage);
        if (packageDescriptorDifference != null) {
            differences.add(packageDescriptorDifference);
        }
        return differences;
    }

    /**
     * Returns null rather than an Optional, and getModifiedDifferences drops the null. Example:
     * base name Orders and new name OrdersV2 give a MODIFIED NAME difference with old value Orders
     * and new value OrdersV2.
     */
    private XpdlElementDifference getPackageNameDifferences(final Package basePackage, final Package newPackage) {
        String basePackageName = basePackage.getName();
        String newPackageName = newPackage.getName();
        if (!basePackageName.equals(newPackageName)) {
            return XpdlElementDifference.builder()
                    .version(newPackage.getInternalVersion())
                    .xpdlElementDifferenceType(XpdlElementDifferenceType.NAME)
                    .modificationType(XpdlModificationType.MODIFIED)
                    .oldValue(basePackageName)
                    .newValue(newPackageName)
                    .build();
        }
        return null;
    }

    private XpdlElementDifference getPackageDescriptionDifferences(final Package basePackage, final  Package newPackage) {
        // Reads the description from each package header. String.equals is used, so a change only
        // in case or whitespace still counts as a difference.
        String basePackageDescription = basePackage.getPackageHeader().getDescription();
        String newPackageDescription = newPackage.getPackageHeader().getDescription();
        if (!basePackageDescription.equals(newPackageDescription)) {
            return XpdlElementDifference.builder()
                    .version(newPackage.getInternalVersion())
                    .xpdlElementDifferenceType(XpdlElementDifferenceType.DESCRIPTION)
                    .modificationType(XpdlModificationType.MODIFIED)
                    .oldValue(basePackageDescription)
                    .newValue(newPackageDescription)
                    .build();
        }
        return null;
    }
}
