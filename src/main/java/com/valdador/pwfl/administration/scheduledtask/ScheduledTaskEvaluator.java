/*
 * Contract for calling the task a declaration describes and returning the call's result.
 */
package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.administration.scheduledtask.declaration.ScheduledTaskDeclaration;

public interface ScheduledTaskEvaluator {
    Object call(ScheduledTaskDeclaration taskDeclaration);
}
