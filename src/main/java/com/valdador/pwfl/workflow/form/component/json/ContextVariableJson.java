/*
 * Copies a context variable into plain strings for JSON output; the no-argument constructor leaves
 * every field null, while the copying constructor fills all four from the variable.
 */
package com.valdador.pwfl.workflow.form.component.json;

import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.workflow.component.ContextVariable;

/**
 * JSON shape of a context variable: texts translated, type given by its name.
 */
public class ContextVariableJson {

    private String id;
    private String name;
    private String description;
    private String type;

    public ContextVariableJson() {
    }

    public ContextVariableJson(ContextVariable<?> variable) {
        this.id = variable.getId();
        // A variable without a name shows its id instead.
        this.name = variable.getName() != null ? variable.getName().getOptional() : variable.getId();
        this.description = LocalizedString.getOrEmpty(variable.getDescription());
        // The type is stored as its name string, so a variable with a null type fails here.
        this.type = variable.getType().name();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }
}
