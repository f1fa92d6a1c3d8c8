/*
 * Compares two lists of XPDL transitions matched by id and reports each change as XpdlElement
 * entries under the given parent, all stamped with the given version. A transition found in both
 * lists becomes one element holding its property changes, with its extended-attribute changes
 * attached as children. A transition found only in the base list is reported as DELETED, and one
 * found only in the new list as ADDED. Base-list entries come first in base order, followed by
 * additions in new-list order.
 */
package com.valdador.pwfl.xpdl.internal.differences;

import com.valdador.pwfl.i18n.MessageHelper;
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
import org.enhydra.shark.xpdl.elements.Transition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
class XpdlDifferencesTransitions {

    /**
     * Helper that diffs the extended attributes of each transition present in both lists; its
     * results are attached as children of that transition's element.
     */
    private final XpdlDifferencesExtendedAttributes xpdlDifferencesExtendedAttributes;

    public List<XpdlElement> getTransitionsDifferences(List<Transition> baseTransitions, List<Transition> newTransitions, XpdlElement parent, String version) {
        // Collectors.toMap throws IllegalStateException if two new transitions share an id, so ids
        // in the new list must be unique.
        var newTransitionsById = newTransitions.stream()
                .collect(Collectors.toMap(XMLCollectionElement::getId, Function.identity()));

        // Base ids let the second loop find transitions that exist only in the new list.
        var baseTransitionIds = baseTransitions.stream()
                .map(XMLCollectionElement::getId)
                .collect(Collectors.toSet());

        List<XpdlElement> result = new ArrayList<>();

        // Example: base ids T1,T2 and new ids T2,T3 give T1 DELETED, then T2 with its property
        // changes, then T3 ADDED.
        for (Transition baseTransition : baseTransitions) {
            var id = baseTransition.getId();
            var updatedTransition = newTransitionsById.get(id);

            // A matched transition is added even when nothing changed, giving an element with an
            // empty difference list.
            if (updatedTransition != null) {
                var diffs = getModifiedDifferences(baseTransition, updatedTransition, version);
                XpdlElement xpdlElement = new XpdlElement(XpdlElementType.TRANSITION, diffs, parent);
                // The new element is passed as the parent, so extended-attribute entries hang
                // under this transition and not under the outer parent.
                xpdlElement.addChildren(xpdlDifferencesExtendedAttributes.getExtendedAttributesDifferences(baseTransition.getExtendedAttributes().toElements(), updatedTransition.getExtendedAttributes().toElements(), xpdlElement, version));
                result.add(xpdlElement);
            } else {
                // A deleted transition has only an old value, the label built from its id and
                // endpoints.
                var diff = XpdlElementDifference.builder()
                        .version(version)
                        .xpdlElementDifferenceType(XpdlElementDifferenceType.TRANSITION)
                        .modificationType(XpdlModificationType.DELETED)
                        .oldValue(getTransitionInfo(baseTransition))
                        .build();
                result.add(new XpdlElement(XpdlElementType.TRANSITION, List.of(diff), parent));
            }
        }

        // Runs after the base loop, so additions always follow every modified or deleted entry.
        for (Transition newTransition : newTransitions) {
            if (!baseTransitionIds.contains(newTransition.getId())) {
                var diff = XpdlElementDifference.builder()
                        .version(version)
                        .xpdlElementDifferenceType(XpdlElementDifferenceType.TRANSITION)
                        .modificationType(XpdlModificationType.ADDED)
                        .newValue(getTransitionInfo(newTransition))
                        .build();
                result.add(new XpdlElement(XpdlElementType.TRANSITION, List.of(diff), parent));
            }
        }

        return result;
    }

    /**
     * Checks name, description, condition type, condition value, source and target activity in
     * that fixed order; each unequal pair adds one MODIFIED entry.
     */
    private List<XpdlElementDifference> getModifiedDifferences(Transition baseTransition, Transition updatedTransition, String version) {
        List<XpdlElementDifference> diffs = new ArrayList<>();

        createDifferenceIfChanged(version, baseTransition.getName(), updatedTransition.getName(),
                XpdlElementDifferenceType.NAME).ifPresent(diffs::add);

        createDifferenceIfChanged(version, baseTransition.getDescription(), updatedTransition.getDescription(),
                XpdlElementDifferenceType.DESCRIPTION).ifPresent(diffs::add);

        // Condition type and condition text are compared separately, so changing both yields two
        // entries.
        createDifferenceIfChanged(version, baseTransition.getCondition().getType(), updatedTransition.getCondition().getType(),
                XpdlElementDifferenceType.CONDITION_TYPE).ifPresent(diffs::add);

        createDifferenceIfChanged(version, baseTransition.getCondition().toValue(), updatedTransition.getCondition().toValue(),
                XpdlElementDifferenceType.CONDITION_DEFINITION).ifPresent(diffs::add);

        createDifferenceIfChanged(version, baseTransition.getFrom(), updatedTransition.getFrom(),
                XpdlElementDifferenceType.CONDITION_FROM_DIFFERENT_ACTIVITIES).ifPresent(diffs::add);

        createDifferenceIfChanged(version, baseTransition.getTo(), updatedTransition.getTo(),
                XpdlElementDifferenceType.CONDITION_TO_DIFFERENT_ACTIVITIES).ifPresent(diffs::add);

        return diffs;
    }

    /**
     * Objects.equals treats two nulls as equal, so no entry is made; for example name "A" against
     * "B" gives MODIFIED with old "A" and new "B".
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

    /**
     * Label joins the transition id, a localized message looked up by key, and the from and to
     * activity ids.
     */
    private String getTransitionInfo(Transition newTransition) {
        return newTransition.getId() + "' "
                + MessageHelper.getMessage("xpdl_differences_BETWEEN_ACTIVITIES")
                + " '" + newTransition.getFrom() + "' & '" + newTransition.getTo();
    }

}
