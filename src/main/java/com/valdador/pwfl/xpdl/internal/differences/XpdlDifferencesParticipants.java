/*
 * Compares two participant lists by id and returns one child element for each participant that was
 * modified, deleted or added, each linked to the given parent. Participants present in both lists
 * are compared on name and participant type, and they produce an element only if one of those
 * changed. The boolean flag picks between the package-level and process-level element and
 * difference types, so the same comparison serves the package and each process.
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

import org.enhydra.shark.xpdl.elements.Participant;
import org.springframework.stereotype.Component;

@Component
class XpdlDifferencesParticipants {

    public List<XpdlElement> getParticipantsDifferences(final List<Participant> baseParticipants,
                                                        final List<Participant> newParticipants,
                                                        final XpdlElement parent,
                                                        final String version,
                                                        final boolean globalParticipants) {
        // Collectors.toMap throws IllegalStateException if two new participants share an id, so
        // ids in the new list must be unique.
        Map<String, Participant> newParticipantsById = newParticipants
                .stream()
                .collect(Collectors.toMap(Participant::getId, Function.identity()));
        // Base ids are kept in a set so the second loop can find added participants with one
        // lookup each.
        Set<String> baseParticipantIds = baseParticipants
                .stream()
                .map(Participant::getId)
                .collect(Collectors.toSet());

        List<XpdlElement> result = new ArrayList<>();

        // The first pass, in base order, yields modified and deleted entries, and the second
        // appends additions in new-list order. Example: base ids A, B and new ids B, C give A
        // deleted, B compared, then C added.
        for (Participant baseParticipant : baseParticipants) {
            String Id = baseParticipant.getId();
            Participant updatedParticipant = newParticipantsById.get(Id);
            if (updatedParticipant != null) {
                List<XpdlElementDifference> diffs = getModifiedDifferences(baseParticipant, updatedParticipant, version);
                // An unchanged participant is left out entirely, so the result lists only
                // participants with at least one difference.
                if (!diffs.isEmpty()) {
                    result.add(createXpdlElement(globalParticipants, diffs, parent));
                }
            } else {
                // A deletion carries only the old id, and newValue stays unset; additions below
                // mirror this with only newValue.
                XpdlElementDifferenceType differenceType = globalParticipants ? XpdlElementDifferenceType.GLOBAL_PARTICIPANT : XpdlElementDifferenceType.PARTICIPANT;
                XpdlElementDifference diff = XpdlElementDifference.builder()
                        .version(version)
                        .xpdlElementDifferenceType(differenceType)
                        .modificationType(XpdlModificationType.DELETED)
                        .oldValue(baseParticipant.getId())
                        .build();
                result.add(createXpdlElement(globalParticipants, List.of(diff), parent));
            }
        }

        for (Participant newParticipant : newParticipants) {
            if (!baseParticipantIds.contains(newParticipant.getId())) {
                XpdlElementDifferenceType differenceType = globalParticipants ? XpdlElementDifferenceType.GLOBAL_PARTICIPANT : XpdlElementDifferenceType.PARTICIPANT;
                XpdlElementDifference diff = XpdlElementDifference.builder()
                        .version(version)
                        .xpdlElementDifferenceType(differenceType)
                        .modificationType(XpdlModificationType.ADDED)
                        .newValue(newParticipant.getId())
                        .build();
                result.add(createXpdlElement(globalParticipants, List.of(diff), parent));
            }
        }

        return result;
    }

    /**
     * Name is checked before type, so a participant with both changed lists the NAME difference
     * first.
     */
    private List<XpdlElementDifference> getModifiedDifferences(final Participant baseParticipant, final Participant updatedParticipant, final String version) {
        List<XpdlElementDifference> diffs = new ArrayList<>();

        createDifferenceIfChanged(version, baseParticipant.getName(), updatedParticipant.getName(), XpdlElementDifferenceType.NAME)
                .ifPresent(diffs::add);

        createDifferenceIfChanged(version, baseParticipant.getParticipantType(), updatedParticipant.getParticipantType(), XpdlElementDifferenceType.TYPE)
                .ifPresent(diffs::add);

        return diffs;
    }

    /**
     * Objects.equals treats two nulls as equal, so a value absent on both sides records nothing;
     * changed values are stored as their toString text.
     */
    private Optional<XpdlElementDifference> createDifferenceIfChanged(final String version, final Object oldValue, final Object newValue, final XpdlElementDifferenceType type) {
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

    /**
     * Elements built here get no name, unlike the package and process elements.
     */
    private XpdlElement createXpdlElement(final boolean global, final List<XpdlElementDifference> differences, final XpdlElement parent) {
        XpdlElementType type = global ? XpdlElementType.GLOBAL_PARTICIPANT : XpdlElementType.PARTICIPANT;
        return new XpdlElement(type, differences, parent);
    }
}
