package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.LocalizedString;

import lombok.Getter;

/**
 * A variable a component offers to the functions of its parameters (e.g. the current row of a
 * data chooser), by id and type.
 *
 * @param <T> Java type of the value
 */
@Getter
public class ContextVariable<T> {

    private final String id;
    private final Type<T> type;
    private final LocalizedString name;
    private final LocalizedString description;

    public ContextVariable(String id, Type<T> type, LocalizedString name, LocalizedString description) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
    }

}
