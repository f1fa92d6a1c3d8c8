/*
 * Compares workflow processes matched by id between a base and a new version, producing one
 * PROCESS element for each process that exists in both, was deleted or was added. A process found
 * in both is compared on name, description, access level and the counts of starting and ending
 * activities. The injected comparers then fill its children with differences in participants,
 * applications, extended attributes, activities, data fields and transitions, each parented to
 * that process element. Deleted and added processes become leaf elements holding a single
 * difference with the process id, and base-order entries come before additions.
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

import lombok.RequiredArgsConstructor;

import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class XpdlDifferencesProcesses {

    /**
     * Comparers for the collections nested inside each process, set through the Lombok-generated
     * autowired constructor.
     */
    private final XpdlDifferencesParticipants xpdlDifferencesParticipants;
    private final XpdlDifferencesApplications xpdlDifferencesApplications;
    private final XpdlDifferencesExtendedAttributes xpdlDifferencesExtendedAttributes;
    private final XpdlDifferencesActivities xpdlDifferencesActivities;
    private final XpdlDifferencesVariables xpdlDifferencesVariables;
    private final XpdlDifferencesTransitions xpdlDifferencesTransitions;

    public List<XpdlElement> getProcessesDifferences(final List<WorkflowProcess> baseProcesses,
                                                     final List<WorkflowProcess> newProcesses,
                                                     final XpdlElement parent,
                                                     final String version) {
        // Collectors.toMap throws IllegalStateException if two new processes share an id, so new
        // ids must be unique.
        Map<String, WorkflowProcess> newProcessesById = newProcesses
                .stream()
                .collect(Collectors.toMap(WorkflowProcess::getId, Function.identity()));
        // Used only by the second loop to detect processes missing from the base version.
        Set<String> baseProcessIds = baseProcesses
                .stream()
                .map(WorkflowProcess::getId)
                .collect(Collectors.toSet());

        List<XpdlElement> result = new ArrayList<>();

        for (WorkflowProcess baseProcess : baseProcesses) {
            String Id = baseProcess.getId();
            WorkflowProcess updatedProcess = newProcessesById.get(Id);
            if (updatedProcess != null) {
                List<XpdlElementDifference> diffs = getModifiedDifferences(baseProcess, updatedProcess, version);
                // Unlike participants, a matched process always yields an element, even with an
                // empty difference list, because its changes may lie only in its children. It is
                // named after the new version of the process.
                XpdlElement xpdlElement = new XpdlElement(XpdlElementType.PROCESS, diffs, parent, updatedProcess.getName());
                // false selects the process-level PARTICIPANT types, keeping these apart from the
                // package's global participants.
                xpdlElement.addChildren(
                        xpdlDifferencesParticipants.getParticipantsDifferences(
                                baseProcess.getParticipants().toElements(),
                                updatedProcess.getParticipants().toElements(),
                                xpdlElement,
                                version,
                                false)
                );
                // Children are appended in the order participants, applications, extended
                // attributes, activities, data fields, then transitions, all tagged with the same
                // version.
                xpdlElement.addChildren(
                        xpdlDifferencesApplications.getApplicationsDifferences(
                                baseProcess.getApplications().toElements(),
                                updatedProcess.getApplications().toElements(),
                                xpdlElement,
                                version
                        )
                );
                xpdlElement.addChildren(
                        xpdlDifferencesExtendedAttributes.getExtendedAttributesDifferences(
                                baseProcess.getExtendedAttributes().toElements(),
                                updatedProcess.getExtendedAttributes().toElements(),
                                xpdlElement,
                                version
                        )
                );
                xpdlElement.addChildren(
                        xpdlDifferencesActivities.getActivitiesDifferences(
                                baseProcess.getActivities().toElements(),
                                updatedProcess.getActivities().toElements(),
                                xpdlElement,
                                version
                        )
                );
                xpdlElement.addChildren(
                        xpdlDifferencesVariables.getVariablesDifferences(
                                baseProcess.getDataFields().toElements(),
                                updatedProcess.getDataFields().toElements(),
                                xpdlElement,
                                version
                        )
                );
                xpdlElement.addChildren(
                        xpdlDifferencesTransitions.getTransitionsDifferences(
                                baseProcess.getTransitions().toElements(),
                                updatedProcess.getTransitions().toElements(),
                                xpdlElement,
                                version
                        )
                );
                result.add(xpdlElement);

            } else {
                // A deleted process is not descended into; only its id is recorded as oldValue,
                // and the element takes the base process name since no new one exists.
                XpdlElementDifference diff = XpdlElementDifference.builder()
                        .version(version)
                        .xpdlElementDifferenceType(XpdlElementDifferenceType.PROCESS)
                        .modificationType(XpdlModificationType.DELETED)
                        .oldValue(baseProcess.getId())
                        .build();

                result.add(new XpdlElement(XpdlElementType.PROCESS, List.of(diff), parent, baseProcess.getName()));
            }
        }

        for (WorkflowProcess newProcess : newProcesses) {
            if (!baseProcessIds.contains(newProcess.getId())) {
                XpdlElementDifference diff = XpdlElementDifference.builder()
                        .version(version)
                        .xpdlElementDifferenceType(XpdlElementDifferenceType.PROCESS)
                        .modificationType(XpdlModificationType.ADDED)
                        .newValue(newProcess.getId())
                        .build();
                // An added process is likewise not expanded into its activities or other children,
                // and it is named after the new process.
                result.add(new XpdlElement(XpdlElementType.PROCESS, List.of(diff), parent, newProcess.getName()));
            }
        }

        return result;
    }

    /**
     * Fields are checked in a fixed order, so any differences appear as name, description, access
     * level, starting count, then ending count.
     */
    private List<XpdlElementDifference> getModifiedDifferences(final WorkflowProcess baseProcess, final WorkflowProcess updatedProcess, final String version) {
        List<XpdlElementDifference> diffs = new ArrayList<>();

        createDifferenceIfChanged(version, baseProcess.getName(), updatedProcess.getName(), XpdlElementDifferenceType.NAME)
                .ifPresent(diffs::add);

        // The description comes from each process header, so a header that changes nothing but its
        // description still shows as a DESCRIPTION difference.
        createDifferenceIfChanged(version, baseProcess.getProcessHeader().getDescription(), updatedProcess.getProcessHeader().getDescription(), XpdlElementDifferenceType.DESCRIPTION)
                .ifPresent(diffs::add);

        createDifferenceIfChanged(version, baseProcess.getAccessLevel(), updatedProcess.getAccessLevel(), XpdlElementDifferenceType.ACCESS_LEVEL)
                .ifPresent(diffs::add);

        // Only the number of starting activities is compared, as autoboxed Integers, so replacing
        // one start activity with another leaves the count equal and records nothing. Example: one
        // start activity in base and two in new give old value 1 and new value 2.
        createDifferenceIfChanged(version, baseProcess.getStartingActivities().size(), updatedProcess.getStartingActivities().size(), XpdlElementDifferenceType.STARTING_ACTIVITIES_COUNT)
                .ifPresent(diffs::add);

        // Ending activities follow the same count-only rule.
        createDifferenceIfChanged(version, baseProcess.getEndingActivities().size(), updatedProcess.getEndingActivities().size(), XpdlElementDifferenceType.ENDING_ACTIVITIES_COUNT)
                .ifPresent(diffs::add);

        return diffs;
    }

    /**
     * Same rule as the participant comparer: Objects.equals decides whether a change exists, and
     * both sides are stored through toString.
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
}
