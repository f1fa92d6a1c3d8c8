/*
 * Runs a declared variable setter against the activity context. It looks up the setter definition
 * in the registry by the declaration id and logs the call. Unless the declaration is inactive, it
 * then invokes the setter through the inherited component evaluator inside a Glowroot trace entry
 * named after the setter.
 */
package com.valdador.pwfl.workflow.form.variablesetter;

import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.variablesetter.declaration.VariableSetterDeclaration;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.glowroot.agent.api.Instrumentation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class VariableSetterEvaluatorImpl extends ComponentEvaluator implements VariableSetterEvaluator {

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    public VariableSetterEvaluatorImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }

    @Override
    public void call(VariableSetterDeclaration declaration, ActivityContextMap activityContextMap) {
        // The acceptance context is read from the current call before the setter runs. Its action
        // name is passed to the setter, and logging is enabled on it afterwards.
        AcceptanceContext context = AcceptanceContext.current();
        VariableSetter variableSetter = componentRegistry.getVariableSetter(declaration.getId());
        String customDescription = declaration.getShortenedCustomDescription();

        log.info("Evaluating variable setter [{}, customDescription={}]", variableSetter, customDescription);
        if(!declaration.isInactive()) {
            callVariableSetterWithTrace(new GlowrootVariableSetterMetadata(variableSetter), declaration, activityContextMap, context, variableSetter);
            // Reached only after an active setter returns normally. An exception thrown by the
            // setter skips this step, and inactive declarations never reach it.
            context.enableLogging();
        }
        else{
            log.info("VariableSetter "+declaration.getId()+" is inactive");
        }
    }

    /**
     * The metadata argument is not used in the method body. It exists for this annotation, whose
     * placeholders read the id and name of argument 0, so it must stay the first parameter.
     */
    @Instrumentation.TraceEntry(message = "Invoking component variable setter [{{0.id}}] ({{0.name}})",
            timer = "Invoking component variable setter")
    private void callVariableSetterWithTrace(GlowrootVariableSetterMetadata variableSetterMetadata, VariableSetterDeclaration declaration, ActivityContextMap activityContextMap, AcceptanceContext context, VariableSetter variableSetter) {
        call(declaration, variableSetter, activityContextMap, context.getActionName());
    }

    /*
    Id and name of the variable setter, used in the Glowroot trace message
     */
    @Getter
    private static class GlowrootVariableSetterMetadata{
        private String id;
        private String name;

        public GlowrootVariableSetterMetadata(VariableSetter variableSetter) {
            this.id = variableSetter.getId();
            this.name = variableSetter.getName();
        }
    }

}
