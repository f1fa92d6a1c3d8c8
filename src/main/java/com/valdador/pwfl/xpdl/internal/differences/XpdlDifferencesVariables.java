/*
 * Compares two lists of XPDL data fields by id and reports the differences as VARIABLE XpdlElement
 * entries under a parent, all stamped with the given version. Fields present in both lists yield
 * an element listing property changes, with extended-attribute changes as children; fields only in
 * the base list are DELETED and fields only in the new list are ADDED. Deleted and added entries
 * carry only the field id. Base-order entries come first, then additions in new-list order.
 */
package com.valdador.pwfl.xpdl.internal.differences;

import com.valdador.pwfl.xpdl.XpdlElement;
import com.valdador.pwfl.xpdl.XpdlElementType;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifference;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifferenceType;
import com.valdador.pwfl.xpdl.differences.XpdlModificationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.DataField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
class XpdlDifferencesVariables {

    /**
     * Provides extended-attribute differences for each variable present in both versions, attached
     * under that variable's element.
     */
    private final XpdlDifferencesExtendedAttributes xpdlDifferencesExtendedAttributes;

    public List<XpdlElement> getVariablesDifferences(List<DataField> baseVariableFields, List<DataField> newVariableFields, XpdlElement parent, String version) {
        // Duplicate ids in the new list make Collectors.toMap throw IllegalStateException.
        var newVariablesById = newVariableFields.stream()
                .collect(Collectors.toMap(XMLCollectionElement::getId, Function.identity()));

        var baseVariableIds = baseVariableFields.stream()
                .map(XMLCollectionElement::getId)
                .collect(Collectors.toSet());

        List<XpdlElement> result = new ArrayList<>();

        // Example: base ids a,b and new ids b,c yield a DELETED, b with its changes, then c ADDED.
        for (DataField baseVariable : baseVariableFields) {
            var id = baseVariable.getId();
            var updatedVariable = newVariablesById.get(id);

            // Matched variables always produce an element, even when the difference list is empty.
            if (updatedVariable != null) {
                var diffs = getModifiedDifferences(baseVariable, updatedVariable, version);
                XpdlElement xpdlElement = new XpdlElement(XpdlElementType.VARIABLE, diffs, parent);
                xpdlElement.addChildren(xpdlDifferencesExtendedAttributes.getExtendedAttributesDifferences(baseVariable.getExtendedAttributes().toElements(), updatedVariable.getExtendedAttributes().toElements(), xpdlElement, version));
                result.add(xpdlElement);
            } else {
                // Only the id is recorded as the old value, not the name or type.
                var diff = XpdlElementDifference.builder()
                        .version(version)
                        .xpdlElementDifferenceType(XpdlElementDifferenceType.VARIABLE)
                        .modificationType(XpdlModificationType.DELETED)
                        .oldValue(baseVariable.getId())
                        .build();
                result.add(new XpdlElement(XpdlElementType.VARIABLE, List.of(diff), parent));
            }
        }

        // Ids absent from the base set are the additions, appended after all base entries.
        for (DataField newVariable : newVariableFields) {
            if (!baseVariableIds.contains(newVariable.getId())) {
                var diff = XpdlElementDifference.builder()
                        .version(version)
                        .xpdlElementDifferenceType(XpdlElementDifferenceType.VARIABLE)
                        .modificationType(XpdlModificationType.ADDED)
                        .newValue(newVariable.getId())
                        .build();
                result.add(new XpdlElement(XpdlElementType.VARIABLE, List.of(diff), parent));
            }
        }

        return result;
    }

    /**
     * Compares name, description, basic data type and initial value; each unequal pair contributes
     * one MODIFIED entry.
     */
    private List<XpdlElementDifference> getModifiedDifferences(DataField baseVariable, DataField updatedVariable, String version) {
        List<XpdlElementDifference> diffs = new ArrayList<>();
        createDifferenceIfChanged(version, baseVariable.getName(), updatedVariable.getName(),
                XpdlElementDifferenceType.NAME).ifPresent(diffs::add);

        createDifferenceIfChanged(version, baseVariable.getDescription(), updatedVariable.getDescription(),
                XpdlElementDifferenceType.DESCRIPTION).ifPresent(diffs::add);

        // Reads the basic type through the data type chain for both fields before comparing them.
        createDifferenceIfChanged(version, baseVariable.getDataType().getDataTypes().getBasicType().getType(), updatedVariable.getDataType().getDataTypes().getBasicType().getType(),
                XpdlElementDifferenceType.TYPE).ifPresent(diffs::add);

        createDifferenceIfChanged(version, baseVariable.getInitialValue(), updatedVariable.getInitialValue(),
                XpdlElementDifferenceType.TYPE).ifPresent(diffs::add);

        return diffs;
    }

    /**
     * Two nulls count as equal and produce no entry; otherwise both values are stored as their
     * string forms.
     */
    private Optional<XpdlElementDifference> createDifferenceIfChanged(String version, Object oldValue, Object newValue, XpdlElementDifferenceType type) {
        if (!Objects.equals(oldValue, newValue)) {
            return Optional.of(
                    XpdlElementDifference.builder()
                            .version(version)
                            .xpdlElementDifferenceType(type)
                            .modificationType(XpdlModificationType.MODIFIED)
                            .oldValue(oldValue.toString())
                            .newValue(newValue.toString())
                            .build()
            );
        } else {
            return Optional.empty();
        }
    }

}
