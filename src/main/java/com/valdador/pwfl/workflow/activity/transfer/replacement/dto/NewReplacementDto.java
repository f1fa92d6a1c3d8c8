/*
 * Input for creating a replacement; type must be an exact UserInfoType constant name, because
 * Replacement.from passes it to valueOf.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class NewReplacementDto {

    private String processDefId;
    private String variableId;
    private String type;
}
