package com.valdador.pwfl.component;

import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.LocalizedString;

import lombok.Getter;

/**
 * A parameter of a component or function: its id, type, display texts, and whether it may be
 * left out or has a default value.
 *
 * @param <T> Java type of the values
 */
@Getter
public class ParameterDefinition<T> {

    private final String id;
    private final Type<T> type;
    private final LocalizedString name;
    private final LocalizedString description;
    private final boolean optional;
    private final T defaultValue;

    public ParameterDefinition(String id, Type<T> type) {
        this(id, type, null, null, false, null);
    }

    public ParameterDefinition(String id, Type<T> type, LocalizedString name, LocalizedString description, boolean optional,
                               T defaultValue) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.optional = optional;
        this.defaultValue = defaultValue;
    }

    public boolean isArray() {
        return type instanceof ArrayType;
    }

    public boolean hasDefaultValue() {
        return defaultValue != null;
    }

    @Override
    public String toString() {
        return type + " " + id;
    }

}
