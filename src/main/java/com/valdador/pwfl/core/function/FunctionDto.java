/*
 * Copies every property of one function override into plain fields with a no-argument constructor,
 * getters and setters. The return type becomes its type name, and the parameters are converted
 * through ParameterDefinitionDto.fromParameters.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.component.ParameterDefinitionDto;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Serializable view of one function override.
 */
@Getter
@Setter
@NoArgsConstructor
public class FunctionDto {

    private String name;
    private String description;
    private String returnType;
    private List<ParameterDefinitionDto> parameters;
    private boolean context;
    private Function.FunctionAccessibility accessibility;
    private boolean deprecated;
    private String replacement;
    private String deprecationDescription;

    /**
     * The override and its return type must not be null, since both are dereferenced here. For an
     * array return type the stored name is the element type name followed by "[]".
     */
    public FunctionDto(FunctionOverride override) {
        this.name = override.getName();
        this.description = override.getDescription();
        this.returnType = override.getReturnType().name();
        this.parameters = ParameterDefinitionDto.fromParameters(override.getParameters());
        this.context = override.isContext();
        this.accessibility = override.getAccessibility();
        this.deprecated = override.isDeprecated();
        this.replacement = override.getReplacement();
        this.deprecationDescription = override.getDeprecationDescription();
    }

}
