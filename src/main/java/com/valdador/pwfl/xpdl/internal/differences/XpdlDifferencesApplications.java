/*
 * Compares the application declarations of two XPDL versions by id and produces one XpdlElement
 * per application found in either list. It uses the same two passes as the activity comparison:
 * base applications first, as compared or DELETED elements, then new-only applications as ADDED
 * elements. For applications in both lists it reports changes to name, description and the number
 * of formal parameters. It also attaches extended-attribute differences from
 * XpdlDifferencesExtendedAttributes as children.
 */
package com.valdador.pwfl.xpdl.internal.differences;

import com.valdador.pwfl.xpdl.XpdlElement;
import com.valdador.pwfl.xpdl.XpdlElementType;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifference;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifferenceType;
import com.valdador.pwfl.xpdl.differences.XpdlModificationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.enhydra.shark.xpdl.elements.Application;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@AllArgsConstructor(onConstructor = @__(@Autowired))
@Component
class XpdlDifferencesApplications {

    private final XpdlDifferencesExtendedAttributes xpdlDifferencesExtendedAttributes;

    /**
     * Example: base {mail, print} and new {print, log} yields mail DELETED with its id as the old
     * value, then print with any field differences, then log ADDED with its id as the new value.
     */
    public List<XpdlElement> getApplicationsDifferences(List<Application> baseApplications,
            List<Application> newApplications, XpdlElement parent, String version) {
        // toMap needs unique ids in the new list; a duplicate id makes it throw
        // IllegalStateException.
        Map<String, Application> newApplicationsById = newApplications.stream()
                .collect(Collectors.toMap(Application::getId, Function.identity()));
        Set<String> baseApplicationIds = baseApplications.stream()
                .map(Application::getId)
                .collect(Collectors.toSet());
        List<XpdlElement> result = new ArrayList<>();
        for (Application baseApplication : baseApplications) {
            String id = baseApplication.getId();
            Application updatedApplication = newApplicationsById.get(id);
            if (updatedApplication != null) {
                List<XpdlElementDifference> diffs = getModifiedDifferences(baseApplication, updatedApplication, version);
                // Built before the attribute comparison because it becomes the parent of the
                // returned children. The element is kept even when diffs is empty.
                XpdlElement xpdlElement = new XpdlElement(XpdlElementType.APPLICATION, diffs, parent, baseApplication.getName());
                xpdlElement.addChildren(xpdlDifferencesExtendedAttributes.getExtendedAttributesDifferences(baseApplication.getExtendedAttributes().toElements(),
                        updatedApplication.getExtendedAttributes().toElements(), xpdlElement, version));
                result.add(xpdlElement);
            } else {
                XpdlElementDifference diff = XpdlElementDifference.builder()
                        .version(version)
                        .xpdlElementDifferenceType(XpdlElementDifferenceType.APPLICATION)
                        .modificationType(XpdlModificationType.DELETED)
                        .oldValue(baseApplication.getId())
                        .build();
                result.add(new XpdlElement(XpdlElementType.APPLICATION, List.of(diff), parent, baseApplication.getName()));
            }
        }
        // Only ids missing from the base set count as added; ids already matched in the first loop
        // are skipped here.
        for (Application newApplication : newApplications) {
            if (!baseApplicationIds.contains(newApplication.getId())) {
                XpdlElementDifference diff = XpdlElementDifference.builder()
                        .version(version)
                        .xpdlElementDifferenceType(XpdlElementDifferenceType.APPLICATION)
                        .modificationType(XpdlModificationType.ADDED)
                        .newValue(newApplication.getId())
                        .build();
                result.add(new XpdlElement(XpdlElementType.APPLICATION, List.of(diff), parent, newApplication.getName()));
            }
        }
        return result;
    }

    private List<XpdlElementDifference> getModifiedDifferences(Application baseApplication, Application updatedApplication,
            String version) {
        List<XpdlElementDifference> diffs = new ArrayList<>();
        createDifferenceIfChanged(version, baseApplication.getName(), updatedApplication.getName(),
                XpdlElementDifferenceType.NAME)
                .ifPresent(diffs::add);
        createDifferenceIfChanged(version, baseApplication.getDescription(), updatedApplication.getDescription(),
                XpdlElementDifferenceType.DESCRIPTION)
                .ifPresent(diffs::add);
        // Only the count of formal parameters is compared, so renaming or retyping a parameter
        // while keeping the count produces no entry. For example, 2 versus 3 parameters gives old
        // value "2" and new value "3".
        createDifferenceIfChanged(version,
                baseApplication.getApplicationTypes().getFormalParameters().toElements().size(),
                updatedApplication.getApplicationTypes().getFormalParameters().toElements().size(),
                XpdlElementDifferenceType.PARAMETERS_COUNT)
                .ifPresent(diffs::add);
        return diffs;
    }

    /**
     * Same rule as the activity helper: Objects.equals decides, and both values are stored through
     * toString, which lets the Integer counts above be passed directly.
     */
    private Optional<XpdlElementDifference> createDifferenceIfChanged(String version, Object oldValue, Object newValue,
            XpdlElementDifferenceType type) {
        if (!Objects.equals(oldValue, newValue)) {
            return Optional.of(XpdlElementDifference.builder()
                    .version(version)
                    .xpdlElementDifferenceType(type)
                    .modificationType(XpdlModificationType.MODIFIED)
                    .oldValue(oldValue.toString())
                    .newValue(newValue.toString())
                    .build());
        }
        return Optional.empty();
    }
}
