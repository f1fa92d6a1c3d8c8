/*
 * Evaluates a data chooser declaration. The declared id is looked up in the component registry.
 * Parameters are built through the inherited buildParameters, whose per-parameter hook here uses
 * DataChooserEvaluableParameter. The parameters are stored in the active DataChooserContext. The
 * chooser is then invoked inside a Glowroot trace entry. A DataChooserContext must already be
 * active, as DataChooserCallerImpl arranges.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.Argument;
import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.glowroot.agent.api.Instrumentation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DataChooserEvaluatorImpl extends ComponentEvaluator implements DataChooserEvaluator {

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    public DataChooserEvaluatorImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }

    @Override
    public void call(DataChooserDeclaration declaration, ActivityContextMap activityContextMap) {
        DataChooser datachooser = getRegisteredDataChooser(declaration.getId());
        String customDescription = declaration.getShortenedCustomDescription();
        log.info("Evaluating datachooser [{}, customDescription={}]", datachooser, customDescription);
        ContextVariables contextVariables = new ContextVariables(datachooser);
        Parameters parameters = buildParameters(declaration, datachooser, activityContextMap.getVariables(), contextVariables);
        // Stored before invocation, so the running chooser and later readers of the context see
        // the same parameters.
        DataChooserContext.current().setParameters(parameters);

        invokeDataChooserWithTrace(new GlowrootDataChooserMetadata(datachooser), activityContextMap, datachooser, contextVariables, parameters);
    }

    /**
     * The trace message reads id and name from the first argument, which is why the metadata
     * object is passed first even though the method body never uses it.
     */
    @Instrumentation.TraceEntry(timer = "Invoking component datachooser", message = "Invoking component datachooser [{{0.id}}] ({{0.name}})")
    private void invokeDataChooserWithTrace(GlowrootDataChooserMetadata dataChooserMetadata, ActivityContextMap activityContextMap, DataChooser datachooser,
            ContextVariables contextVariables, Parameters parameters) {
        datachooser.invoke(parameters, activityContextMap, contextVariables);
    }

    /**
     * Throws ComponentNotRegisteredException instead of returning null for an unknown id.
     */
    private DataChooser getRegisteredDataChooser(String id) {
        DataChooser datachooser = componentRegistry.getDataChooser(id);
        if (datachooser == null) {
            throw new ComponentNotRegisteredException("Declared datachooser[" + id + "] is not registered.");
        }
        return datachooser;
    }

    /**
     * Casts the declaration to DataChooserDeclaration, so this hook expects data chooser
     * declarations only. When the declaration comes from a variable set, row selection is turned
     * on before evaluation.
     */
    @Override
    protected Argument getArgument(ComponentDeclaration declaration, ParameterDefinition<?> parameter, ParameterDeclaration parameterDeclaration,
            Map<String, Variable> variables, ContextVariables contextVariables) {

        DataChooserEvaluableParameter evaluableParameter = new DataChooserEvaluableParameter(parameter, parameterDeclaration, variables, functionRegistry, contextVariables);
        DataChooserDeclaration dcDeclaration = (DataChooserDeclaration) declaration;
        if (dcDeclaration.isFromVariableSet()) {
            evaluableParameter.dcFromVariableSet(dcDeclaration.getRowNumber());
        }

        return evaluableParameter.getEvaluated();
    }

    /**
     * Carries only id and name; the Lombok getters supply the values for the trace message
     * placeholders.
     */
    private static class GlowrootDataChooserMetadata {
        @Getter
        private String id;
        @Getter
        private String name;

        public GlowrootDataChooserMetadata(DataChooser dataChooser) {
            this.id = dataChooser.getId();
            this.name = dataChooser.getName();
        }
    }

}
