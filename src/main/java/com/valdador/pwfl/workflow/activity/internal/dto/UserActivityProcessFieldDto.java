/*
 * Mutable name-value pair for one process variable, with a translated label and an extended
 * variable type.
 */
package com.valdador.pwfl.workflow.activity.internal.dto;

import com.valdador.pwfl.workflow.variable.type.ExtendedVariableType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserActivityProcessFieldDto {

    private String name;
    private String translatedName;
    /**
     * The value is held as text, whatever the variable's type.
     */
    private String value;
    private ExtendedVariableType extendedVariableType;

}
