/*
 * Evaluates one application declaration for an activity. It looks up the registered application
 * and skips it when the declaration is inactive. Otherwise it reads the declared condition against
 * the activity's variables and, when the condition allows, builds the input parameters and invokes
 * the application inside a Glowroot trace entry. Failures from condition reading, parameter
 * building or invocation go to an error handler chosen from the declaration. The resolved
 * parameters are returned so the caller can expose them.
 */
package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.Condition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.activity.locking.LoopHandler;
import com.valdador.pwfl.workflow.application.declaration.ApplicationDeclaration;
import com.valdador.pwfl.workflow.application.errorhandler.ApplicationErrorHandlerFactory;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.glowroot.agent.api.Instrumentation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ApplicationEvaluatorImpl extends ComponentEvaluator implements ApplicationEvaluator {

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    private ApplicationErrorHandlerFactory applicationErrorHandlerFactory;

    /**
     * The registry is set here from the constructor argument and is also marked for field
     * injection. The FunctionRegistry is handed to the ComponentEvaluator superclass.
     */
    @Autowired
    public ApplicationEvaluatorImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }

    @Override
    public ApplicationEvaluatorDto call(ApplicationDeclaration declaration, ActivityContextMap activityContextMap) {
        // The lookup happens before the inactive check, so an unregistered application throws
        // ComponentNotRegisteredException even when its declaration is inactive. This exception is
        // raised outside the try block and never reaches the error handler.
        Application application = componentRegistry.getApplication(declaration.getId());
        if (application == null) {
            throw new ComponentNotRegisteredException(String.format("Declared application [id: %s, description:%s] is not registered.", declaration.getId(), declaration.getCustomDescription()));
        }

        log.info("Evaluating application [id: {}, name: {}, description: {}]", declaration.getId(), application.getName(), declaration.getCustomDescription());

        // Stays null when the declaration is inactive, when the condition is not fulfilled, or
        // when an exception is thrown before buildParameters returns.
        Parameters resolvedInputParameters = null;
        if (!declaration.isInactive()) {
            ContextVariables contextVariables = new ContextVariables(application);

            ConditionDeclaration conditionDeclaration = declaration.getCondition();
            Map<String, Variable> variables = activityContextMap.getVariables();
            try {
                // The condition is read against the activity's variables plus context variables
                // built from the application.
                Condition condition = readCondition(conditionDeclaration, variables, contextVariables);

                // Loop applications run regardless of their condition, and a missing condition
                // counts as fulfilled. readCondition has already run by this point, so a failure
                // while reading the condition reaches the error handler even for loop
                // applications.
                if (LoopHandler.isAnyLoopAppId(declaration.getId()) || condition == null || condition.isFulfilled()) {
                    log.info("Condition fulfilled. Executing application [id: {}, name: {}, description: {}]", declaration.getId(), application.getName(), declaration.getCustomDescription());

                    // Parameters are built before invocation. If invoke then throws and the error
                    // handler does not throw, these built parameters are still returned.
                    resolvedInputParameters = buildParameters(declaration, application, variables, contextVariables);
                    GlowrootApplicationMetadata applicationMetadata = new GlowrootApplicationMetadata(application);

                    invokeApplicationWithTrace(applicationMetadata, activityContextMap, application, contextVariables,
                        resolvedInputParameters);
                } else {
                    log.info("Condition not fulfilled. Application [id: {}, name: {}, description: {}] is ignored", declaration.getId(), application.getName(), declaration.getCustomDescription());
                }
            } catch (Exception ex) {
                // Any Exception from the steps above ends here. Whether evaluation fails or
                // returns normally depends on what the chosen handler does with it.
                log.info("Application [id: {}, name: {}, description: {}] throws exception. Starts error handling.", declaration.getId(), application.getName(), declaration.getCustomDescription());
                applicationErrorHandlerFactory.getErrorHandler(declaration.getErrorHandler(), variables, contextVariables, ex).handle(ex);
            }
        } else {
            log.info("Application [id: {}, name: {}, description: {}] is inactive", declaration.getId(), application.getName(), declaration.getCustomDescription());
        }
        return ApplicationEvaluatorDto.builder()
                .resolvedInputParameters(resolvedInputParameters).build();
    }

    /**
     * Invokes the application inside a Glowroot trace entry described by the given metadata.
     */
    @Instrumentation.TraceEntry(message = "Invoking component application [{{0.id}}] ({{0.name}})", timer = "Invoking component application")
    private void invokeApplicationWithTrace(GlowrootApplicationMetadata applicationMetadata, ActivityContextMap activityContextMap,
                                            Application application, ContextVariables contextVariables, Parameters resolvedInputParameters) {
        // Only the application call happens here. The surrounding trace entry takes its message
        // from the first argument's id and name through the {{0.id}} and {{0.name}} placeholders.
        application.invoke(resolvedInputParameters, activityContextMap, contextVariables);
    }

    /**
     * Copies the application's id and name at construction and exposes them through Lombok
     * getters, so the trace message template can read them.
     */
    @Getter
    private static class GlowrootApplicationMetadata {

        private String id;
        private String name;

        public GlowrootApplicationMetadata(Application application) {
            this.id = application.getId();
            this.name = application.getName();
        }

    }
}
