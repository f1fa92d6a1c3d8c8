/*
 * Flattens a context variable into four strings so it can be passed on as plain data. When there
 * is no name, the id stands in for it, and the type is reduced to its name().
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.workflow.component.ContextVariable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Serializable view of a context variable: texts translated, type given by its name.
 */
@Getter
@Setter
@NoArgsConstructor
public class ContextVariableDto {

    private String id;
    private String name;
    private String description;
    private String type;

    public ContextVariableDto(ContextVariable<?> variable) {
        this.id = variable.getId();
        this.name = variable.getName() != null ? variable.getName().getOptional() : variable.getId();
        this.description = LocalizedString.getOrEmpty(variable.getDescription());
        this.type = variable.getType().name();
    }

}
