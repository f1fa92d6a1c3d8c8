/*
 * Resolves one parameter declaration into typed values: getEvaluated passes a single value, or
 * each array element, through evalSingle. evalSingle returns a typed null for a null value and a
 * lazy ContextVariableValue for an id naming a context variable. Anything else is resolved on a
 * snapshot: function declarations become FunctionCall objects via EvaluableFunction, which calls
 * back into evalSingle for the function's own arguments, and variable ids become the activity's
 * Variable. The ad-hoc constructor leaves parameter and declaration null, so such instances are
 * meant only for evalSingle, as EvaluableFunction uses them.
 */
package com.valdador.pwfl.component;

import com.google.common.collect.Lists;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.TypedValue;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * Represents parameter of evaluated component (see {@link ParameterDeclaration}),
 * including functions declarations.
 */
public class EvaluableParameter {

    /**
     * Null in ad-hoc instances, so getDefinedType and getEvaluated are only for instances built
     * with the full constructor.
     */
    protected ParameterDefinition<?> parameter;

    private ParameterDeclaration declaration;

    private Map<String, Variable> variables;

    private ContextVariables contextVariables;

    private FunctionRegistry functionRegistry;

    /**
     * Create evaluable instance of parameter
     *
     * @param parameter        definition of parameter
     * @param declaration      declaration of parameter
     * @param variables        activity variables
     * @param functionRegistry function registry
     * @param contextVariables context variables
     */
    public EvaluableParameter(ParameterDefinition<?> parameter, ParameterDeclaration declaration,
                              Map<String, Variable> variables, FunctionRegistry functionRegistry,
                              ContextVariables contextVariables) {
        // The shared constructor checks variables and registry; contextVariables is not asserted
        // there.
        this(variables, contextVariables, functionRegistry);
        Assert.notNull(parameter, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(declaration, "[Assertion failed] - this argument is required; it must not be null");
        this.parameter = parameter;
        this.declaration = declaration;
    }

    /**
     * Create evaluable instance of parameter. For ad-hoc calls
     *
     * @param variables        available activity variables
     * @param contextVariables available context variables
     * @param functionRegistry function registry
     */
    protected EvaluableParameter(Map<String, Variable> variables, ContextVariables contextVariables,
                                 FunctionRegistry functionRegistry) {
        Assert.notNull(variables, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(functionRegistry, "[Assertion failed] - this argument is required; it must not be null");
        this.variables = variables;
        this.contextVariables = contextVariables;
        this.functionRegistry = functionRegistry;
    }

    /**
     * @return parameter type
     */
    public Type<?> getDefinedType() {
        return parameter.getType();
    }

    /**
     * Evaluate parameter
     * If parameter is an array, evaluate all elements
     *
     * @return {@link Argument} object
     */
    public Argument getEvaluated() {
        // For arrays the declaration's value is a List<ParameterValue>, and each element is
        // evaluated against the parameter's declared type, the same type a single value gets.
        if (declaration.isArray()) {
            List<TypedValue<?>> values = Lists.newArrayList();
            for (ParameterValue parameterValue : (List<ParameterValue>) declaration.getValue()) {
                values.add(evalSingle(parameterValue, getDefinedType()));
            }
            return new Argument(values.toArray(new TypedValue[values.size()]), parameter);
        }
        return new Argument(evalSingle((ParameterValue) declaration.getValue(), getDefinedType()),
                parameter);
    }

    /**
     * Evaluate single parameter
     *
     * @param parameterValue value of element
     * @param definedType    parameter type
     * @return {@link TypedValue} evaluated parameter
     */
    protected TypedValue<?> evalSingle(ParameterValue parameterValue, Type<?> definedType) {
        Type<?> type = parameterValue.getType();

        // A null value short-circuits before any variable or function lookup and keeps the value's
        // declared type, e.g. for an optional parameter with no default.
        if (parameterValue.getValue() == null)
            return TypedValue.nullValue(type);

        // A variable id naming a context variable becomes a lazy reference; any other id falls
        // through and is looked up among the activity variables.
        if (type == Types.VARIABLE) {
            String variableId = (String) parameterValue.getValue();
            if (contextVariables.isContextVariable(variableId)) {
                return new ContextVariableValue<>(variableId, contextVariables);
            }
        }
        return buildTypedValue(parameterValue, definedType);
    }

    private TypedValue<?> buildTypedValue(ParameterValue parameterValue, Type<?> definedType) {
        // Resolution rewrites the value of parameterValue.snapshot() through setValue, and the
        // resulting TypedValue takes whatever type the resolved value reports.
        ParameterValue resolvedValue = resolveParameterValueAndType(parameterValue.snapshot(), definedType);
        return new TypedValue(resolvedValue.getValue(), resolvedValue.getType());
    }

    private ParameterValue resolveParameterValueAndType(ParameterValue parameterValue, Type<?> definedType) {
        Type<?> type = parameterValue.getType();
        // definedType becomes the required return type when choosing the function override, e.g. a
        // boolean parameter only accepts an override returning boolean.
        if (type.equals(Types.FUNCTION)) {
            FunctionDeclaration declaration = (FunctionDeclaration) parameterValue.getValue();
            EvaluableFunction evaluableFunction = new EvaluableFunction(declaration,
                    this, definedType, functionRegistry);
            parameterValue.setValue(evaluableFunction.getEvaluated());
        } else if (type.equals(Types.VARIABLE)) {
            resolveVariableParameter(parameterValue);
        }
        return parameterValue;
    }

    /**
     * Evaluate variable within parameter
     *
     * @param parameterValue variable value object
     */
    protected void resolveVariableParameter(ParameterValue parameterValue) {
        // An unknown id fails with IllegalArgumentException from the assertion; the value becomes
        // the Variable object itself, not its current content.
        String variableId = (String) parameterValue.getValue();
        Variable variable = variables.get(variableId);
        Assert.notNull(variable, "Variable[" + variableId + "] does not exist in ativity.");
        parameterValue.setValue(variable);
    }

}
