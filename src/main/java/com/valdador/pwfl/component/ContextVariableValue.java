/*
 * A typed value that holds no value itself but refers to a context variable and looks up its
 * current value by id in ContextVariables on each get, so it reflects changes made after it was
 * created. Its type is the context variable's type.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.core.function.Contextual;
import com.valdador.pwfl.core.type.TypedValue;
import com.valdador.pwfl.workflow.component.ContextVariable;
import com.valdador.pwfl.workflow.component.ContextVariables;

import org.springframework.util.Assert;

/**
 * Represents value of context variable {@link TypedValue}
 * 
 * @param <T> type of value
 */
public class ContextVariableValue<T> extends TypedValue<T> implements Contextual<T> {

    private ContextVariable<T> contextVariable;

    private ContextVariables contextVariables;

    public ContextVariableValue(String id, ContextVariables contextVariables) {
        this(contextVariables.getContextVariable(id), contextVariables);
    }

    public ContextVariableValue(ContextVariable<T> contextVariable, ContextVariables contextVariables) {
        // Null is passed as the held value because get below reads from contextVariables instead.
        super(null, contextVariable.getType());
        Assert.notNull(contextVariable, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(contextVariables, "[Assertion failed] - this argument is required; it must not be null");
        this.contextVariable = contextVariable;
        this.contextVariables = contextVariables;
    }

    @Override
    public T get() {
        // Unchecked cast; the lookup by id happens on every call rather than once.
        return (T) contextVariables.get(contextVariable.getId());
    }

    public ContextVariable<T> getContextVariable() {
        return contextVariable;
    }

    @Override
    public String toString() {
        // Shows the id rather than the value, so logging triggers no lookup.
        return "context(" + contextVariable.getId() + ")";
    }
}
