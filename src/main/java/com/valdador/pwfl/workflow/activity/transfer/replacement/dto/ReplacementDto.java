package com.valdador.pwfl.workflow.activity.transfer.replacement.dto;

import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A replacement rule (a variable of a process whose user data change with the user) as shown:
 * with the names of the process and the variable and the label of its type.
 */
@Getter
@Setter
@NoArgsConstructor
public class ReplacementDto {

    private Long id;
    private String processDefId;
    private String processName;
    private String variableId;
    private String variableName;
    private String type;

    /**
     * Names start as the ids and the type as its constant name; getType() must be non-null.
     */
    public static ReplacementDto from(Replacement replacement) {
        ReplacementDto dto = new ReplacementDto();
        dto.setId(replacement.getId());
        dto.setProcessDefId(replacement.getProcessDefId());
        dto.setProcessName(replacement.getProcessDefId());
        dto.setVariableId(replacement.getVariableId());
        dto.setVariableName(replacement.getVariableId());
        dto.setType(replacement.getType().name());
        return dto;
    }
}
