package com.valdador.pwfl.administration.user;

import java.util.List;
import java.util.Objects;

import lombok.Getter;

/**
 * A participant (role) of a process held by the deactivated user, with the activities it
 * performs.
 */
@Getter
public class DeactivationParticipant {

    private final String id;
    private final String name;
    private final List<DeactivationActivity> activities;

    public DeactivationParticipant(String id, String name, List<DeactivationActivity> activities) {
        this.id = id;
        this.name = name;
        this.activities = activities;
    }

    /**
     * The participant of the list with the same id, or null.
     */
    public static DeactivationParticipant find(DeactivationParticipant participant,
            List<DeactivationParticipant> participants) {
        if (participants == null) {
            return null;
        }
        return participants.stream()
                .filter(p -> Objects.equals(p.getId(), participant.getId()))
                .findFirst()
                .orElse(null);
    }
}
