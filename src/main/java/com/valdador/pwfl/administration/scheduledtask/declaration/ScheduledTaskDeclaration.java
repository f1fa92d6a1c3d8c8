/*
 * Declaration that pairs a ScheduledTask component with a separate scheduled task id and registers
 * under the component's own id.
 */
package com.valdador.pwfl.administration.scheduledtask.declaration;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;

public class ScheduledTaskDeclaration extends ComponentDeclaration {

    private ScheduledTask taskComponent;
    private Long scheduledTaskId;

    public ScheduledTaskDeclaration(ScheduledTask taskComponent, Long scheduledTaskId) {
        // taskComponent must be non-null, because its id is read before any field is set.
        super(taskComponent.getId());
        this.taskComponent = taskComponent;
        this.scheduledTaskId = scheduledTaskId;
    }

    public ScheduledTask getTaskComponent() {
        return taskComponent;
    }

    /**
     * This id can differ from the component id passed to super.
     */
    public Long getScheduledTaskId() {
        return scheduledTaskId;
    }
}
