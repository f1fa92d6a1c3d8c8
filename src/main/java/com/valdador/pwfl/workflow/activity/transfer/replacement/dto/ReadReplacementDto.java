/*
 * Outbound view of a stored Replacement, built by from, which copies its fields and turns the enum
 * type into a plain string.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.dto;

import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class ReadReplacementDto {

    private Long id;
    private String processDefId;
    private String variableId;
    private String variableName;
    private String type;

    /**
     * type is written as name(), for example LOGIN, which Replacement.from accepts back unchanged;
     * a Replacement whose type is null makes this throw NullPointerException.
     */
    public static ReadReplacementDto from(Replacement replacement) {
        return ReadReplacementDto.builder()
                .id(replacement.getId())
                .processDefId(replacement.getProcessDefId())
                .variableId(replacement.getVariableId())
                .variableName(replacement.getVariableId())
                .type(replacement.getType().name())
                .build();
    }

}
