/*
 * Contract for evaluating an application declaration against an activity's variables and returning
 * the input parameters it resolved.
 */
package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.application.declaration.ApplicationDeclaration;

public interface ApplicationEvaluator {

    ApplicationEvaluatorDto call(ApplicationDeclaration applicationDeclaration, ActivityContextMap activityContextMap);
}
