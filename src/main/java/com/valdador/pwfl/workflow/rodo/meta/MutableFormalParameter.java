/*
 * Maps a formal parameter id to its variable type; the single constant is Initiator, typed STRING.
 */
package com.valdador.pwfl.workflow.rodo.meta;

import com.valdador.pwfl.workflow.variable.type.VariableType;

import java.util.Optional;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum MutableFormalParameter {
    INITIATOR("Initiator", VariableType.STRING);

    private String id;
    @Getter
    private VariableType type;

    /**
     * Matches ids exactly and case-sensitively; an unknown or null id gives an empty Optional.
     */
    public static Optional<MutableFormalParameter> fromId(String id) {
        return Stream.of(MutableFormalParameter.values())
                .filter(val -> val.id.equals(id))
                .findFirst();
    }
}
