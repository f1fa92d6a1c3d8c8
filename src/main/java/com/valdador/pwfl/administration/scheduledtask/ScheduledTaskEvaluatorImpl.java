/*
 * Runs one declared scheduled task. It checks that the declaration's component is present and
 * builds call parameters through the inherited ComponentEvaluator logic. It then invokes the
 * component with resources taken from the current ScheduledTaskContext. Because call reads that
 * context through ScheduledTaskContext.current(), it depends on a context being present for the
 * running task.
 */
package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.administration.scheduledtask.declaration.ScheduledTaskDeclaration;
import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.util.HashMap;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ScheduledTaskEvaluatorImpl extends ComponentEvaluator implements ScheduledTaskEvaluator {

    /**
     * Separately named logger ScheduledTask receives the per-invocation debug trace, apart from
     * the class's Lombok log used for the info line.
     */
    private static Logger scheduledTaskLog = LoggerFactory.getLogger("ScheduledTask");

    @Autowired
    public ScheduledTaskEvaluatorImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
    }

    @Override
    public Object call(ScheduledTaskDeclaration taskDeclaration) {
        ScheduledTask scheduledTask = taskDeclaration.getTaskComponent();
        // A declaration without a component fails at once with ComponentNotRegisteredException
        // naming the declaration id, before any parameters are built or the context is read.
        if (scheduledTask == null) {
            throw new ComponentNotRegisteredException(
                    "Declared scheduled task[" + taskDeclaration.getId() + "] is not registered.");
        }
        String customDescription = taskDeclaration.getShortenedCustomDescription();
        log.info("Evaluating scheduled task [{}, customDescription={}]", scheduledTask, customDescription);

        // Context variables are created for this task and handed to parameter building below.
        ContextVariables contextVariables = new ContextVariables(scheduledTask);
        // Parameters are built from the declaration and task, starting from an empty map.
        Parameters parameters = buildParameters(taskDeclaration, scheduledTask, new HashMap<>(), contextVariables);

        ScheduledTaskContext context = ScheduledTaskContext.current();
        ScheduledTaskInstanceInfo scheduledTaskInfo = context.getScheduledTaskInfo();
        scheduledTaskLog.debug("Component: {}, Id: {}, Name: {}", scheduledTask.getId(), scheduledTaskInfo.getId(), scheduledTaskInfo.getName());
        scheduledTaskLog.debug("Parameters: {}", parameters);
        // The extra arguments form a positional array in this fixed order: cancelation handler,
        // task logger, progress holder, file saver, the context itself, then instance info. The
        // component's result is returned unchanged.
        return scheduledTask.invokeWithResult(parameters, new Object[] {
                context.getCancelationHandler(),
                context.getTaskLogger(),
                context.getProgressHolder(),
                context.getFileSaver(),
                context,
                scheduledTaskInfo});
    }
}
