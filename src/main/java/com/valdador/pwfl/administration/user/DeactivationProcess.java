package com.valdador.pwfl.administration.user;

import java.util.List;
import java.util.Objects;

import lombok.Getter;

/**
 * A process definition in which the deactivated user takes part, with its participants.
 */
@Getter
public class DeactivationProcess {

    private final String name;
    private final String processDefId;
    private final String description;
    private final String packageId;
    private final List<DeactivationParticipant> participants;

    public DeactivationProcess(String name, String processDefId, String description, String packageId,
            List<DeactivationParticipant> participants) {
        this.name = name;
        this.processDefId = processDefId;
        this.description = description;
        this.packageId = packageId;
        this.participants = participants;
    }

    /**
     * The process of the list with the same definition id, or null.
     */
    public static DeactivationProcess find(DeactivationProcess process, List<DeactivationProcess> processes) {
        if (processes == null) {
            return null;
        }
        return processes.stream()
                .filter(p -> Objects.equals(p.getProcessDefId(), process.getProcessDefId()))
                .findFirst()
                .orElse(null);
    }
}
