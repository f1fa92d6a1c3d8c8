package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.Translator;

/**
 * Builds the definition of a scheduled task in its @Define method; cancelable() lets users cancel
 * the running task.
 */
public class ScheduledTaskDefinitionBuilder extends ComponentDefinitionBuilder<ScheduledTaskDefinitionBuilder> {

    private boolean cancelable;

    public ScheduledTaskDefinitionBuilder(Translator translator) {
        super(translator);
    }

    public ScheduledTaskDefinitionBuilder cancelable() {
        this.cancelable = true;
        return this;
    }

    @Override
    public ScheduledTaskDefinition create() {
        return new ScheduledTaskDefinition(super.create(), cancelable);
    }
}
