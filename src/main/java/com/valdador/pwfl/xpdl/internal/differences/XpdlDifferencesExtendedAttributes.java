/*
 * Compares two lists of extended attributes and returns one EXTENDED_ATTRIBUTE element per
 * name/value pair found on only one side. A fixed set of layout and editor attributes is left out.
 * Each list is checked against the other in turn, so a pair only in the base list becomes DELETED
 * and a pair only in the new list becomes ADDED. A changed value therefore shows as a DELETED
 * entry plus an ADDED entry, not as a single modification.
 */
package com.valdador.pwfl.xpdl.internal.differences;

import com.valdador.pwfl.xpdl.XpdlElement;
import com.valdador.pwfl.xpdl.XpdlElementType;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifference;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifferenceType;
import com.valdador.pwfl.xpdl.differences.XpdlModificationType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.springframework.stereotype.Component;

@Component
class XpdlDifferencesExtendedAttributes {

    // Layout and editor attributes that are not compared
    private List<String> excludedEa = List.of("WIDTH", "HEIGHT", "JaWE_GRAPH_PARTICIPANT_ID", "JaWE_GRAPH_OFFSET",
            "JaWE_GRAPH_TRANSITION_STYLE", "FIRST_LINE_DIRECTION", "LINE_PATH_DEF", "JaWE_GRAPH_BREAK_POINTS",
            "BOX_DIRECTION", "SECOND_LINE_DIRECTION", "BOX_PATH_DEF", "JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER",
            "JaWE_GRAPH_START_OF_WORKFLOW", "JaWE_GRAPH_END_OF_WORKFLOW", "JaWE_CONFIGURATION", "EDITING_TOOL",
            "EDITING_TOOL_VERSION");

    /**
     * DELETED entries come before ADDED ones. Example: base has PRIORITY=1 and new has priority=2.
     * The names match when case is ignored but the values differ, so the result is DELETED
     * "PRIORITY : 1" followed by ADDED "priority : 2".
     */
    public List<XpdlElement> getExtendedAttributesDifferences(List<ExtendedAttribute> baseExtendedAttributes,
            List<ExtendedAttribute> newExtendedAttributes, XpdlElement parent, String version) {
        List<XpdlElement> result = new ArrayList<>();
        result.addAll(findDifferences(baseExtendedAttributes, newExtendedAttributes, XpdlModificationType.DELETED,
                version, parent));
        result.addAll(findDifferences(newExtendedAttributes, baseExtendedAttributes, XpdlModificationType.ADDED,
                version, parent));
        return result;
    }

    private List<XpdlElement> findDifferences(List<ExtendedAttribute> source, List<ExtendedAttribute> target,
            XpdlModificationType modificationType, String version, XpdlElement parent) {
        // The exclusion test is case-sensitive, while matching against the other list ignores the
        // case of names. Each source attribute is checked on its own, so duplicates in the source
        // give one entry each unless a match exists.
        return source.stream()
                .filter(attr -> !excludedEa.contains(attr.getName()))
                .filter(attr -> !containsByNameAndValue(target, attr))
                .map(attr -> createDifference(attr, modificationType, version, parent))
                .collect(Collectors.toList());
    }

    private XpdlElement createDifference(ExtendedAttribute attr, XpdlModificationType type, String version,
            XpdlElement parent) {
        XpdlElementDifference.XpdlElementDifferenceBuilder builder = XpdlElementDifference.builder()
                .version(version)
                .xpdlElementDifferenceType(XpdlElementDifferenceType.EXTENDED_ATTRIBUTE)
                .modificationType(type);
        // Deleted entries carry the "name : value" text as the old value and added entries carry
        // it as the new value.
        if (type == XpdlModificationType.DELETED) {
            builder.oldValue(attr.getName() + " : " + attr.getVValue());
        } else {
            builder.newValue(attr.getName() + " : " + attr.getVValue());
        }
        return new XpdlElement(XpdlElementType.EXTENDED_ATTRIBUTE, List.of(builder.build()), parent);
    }

    /**
     * Names match ignoring case, but values must be exactly equal through equals.
     */
    private boolean containsByNameAndValue(List<ExtendedAttribute> list, ExtendedAttribute attribute) {
        return list.stream().anyMatch(atr -> atr.getName().equalsIgnoreCase(attribute.getName())
                && atr.getVValue().equals(attribute.getVValue()));
    }
}
