package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.component.ComponentDefinition;

/**
 * The definition of a scheduled task component: the component definition (id, name, description,
 * categories, parameters) and whether a running task may be cancelled.
 */
public class ScheduledTaskDefinition extends ComponentDefinition {

    private final boolean cancelable;

    public ScheduledTaskDefinition(ComponentDefinition definition, boolean cancelable) {
        super(definition);
        this.cancelable = cancelable;
    }

    public boolean isCancelable() {
        return cancelable;
    }
}
