/*
 * Mutable description of a process definition: its participants, variables, subflows and
 * activities. Equality and hash code depend only on processDefinitionId, so two instances with the
 * same id match in sets and maps whatever else they hold.
 */
package com.valdador.pwfl.xpdl.packages;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@EqualsAndHashCode(of = "processDefinitionId")
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"processDefinitionId","participantIds", "variablesSize","variableDefinitions", "subflowIds","activityDetails"}) ))
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties("processDefinitionId")))
public class ProcessDetails {

    // Lombok's @NonNull makes both constructors and the setter throw NullPointerException on null.
    @NonNull
    private String processDefinitionId;
    private Set<String> participantIds;
    // Stays 0 only through the id-only constructor; the all-args constructor overwrites it, even
    // with null.
    private Long variablesSize = 0L;
    private List<VariableDefinitionValue> variableDefinitions;
    private Set<String> subflowIds;
    private List<ActivityDetails> activityDetails;
}
