package com.valdador.pwfl.component;

import com.valdador.pwfl.core.function.Function;
import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.function.FunctionOverride;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;
import java.util.Map;

/**
 * Represents functions evaluations and calculation of their argument types.
 * The function override is chosen by the declared parameter types and the
 * function's return type.
 */
public class EvaluableFunction {

    private EvaluableParameter caller;

    private FunctionDeclaration declaration;

    private Function definition;

    private Type<?> definedType;

    /**
     * Creates evaluable function instance
     *
     * @param declaration      attributes of function
     * @param caller           parameter
     * @param definedType      type of parameter
     * @param functionRegistry function registry
     */
    public EvaluableFunction(FunctionDeclaration declaration, EvaluableParameter caller, Type<?> definedType,
                             FunctionRegistry functionRegistry) {
        this.declaration = declaration;
        this.caller = caller;
        this.definedType = definedType;
        this.definition = functionRegistry.getFunction(declaration.getName());
    }

    /**
     * Creates evaluable function instance
     *
     * @param declaration      attributes of function
     * @param variables        variables
     * @param contextVariables context variables
     * @param definedType      type of parameter
     * @param functionRegistry function registry
     */
    public EvaluableFunction(FunctionDeclaration declaration, Map<String, Variable> variables,
                             ContextVariables contextVariables, Type<?> definedType, FunctionRegistry functionRegistry) {
        this(declaration, new EvaluableParameter(variables, contextVariables, functionRegistry),
                definedType, functionRegistry);
    }

    /**
     * Evaluate function. Performs arguments type check
     *
     * @return {@link FunctionCall} object
     */
    public FunctionCall getEvaluated() {
        // The override is matched on both the declared argument types and the expected return type
        // of the caller.
        List<Type<?>> parameterTypes = declaration.getParameterTypes();
        FunctionOverride override = valid(
                definition.getOverride(definedType, parameterTypes.toArray(new Type[parameterTypes.size()])),
                "There is no matching function " + definition + " override for parameter types: " + parameterTypes
                        + " and return type " + definedType.name());
        return new FunctionCall(override, buildFunctionArgs(declaration.getParameters(), override.getParameters()));
    }

    private FunctionOverride valid(FunctionOverride override, String message) {
        if (override == null) {
            throw new IllegalArgumentException(message);
        }
        return override;
    }

    private Object[] buildFunctionArgs(List<ParameterDeclaration> parameters,
                                       List<ParameterDefinition<?>> definitions) {
        // Arguments are sized by the declaration; each one is evaluated with the type of the
        // override parameter at the same index.
        Object[] args = new Object[parameters.size()];
        for (int i = 0; i < args.length; i++) {
            ParameterDeclaration parameter = parameters.get(i);
            if (parameter.isArray()) {
                // Array arguments become plain Object arrays of evaluated values, one per declared
                // item.
                List<ParameterValue> items = (List<ParameterValue>) parameter.getValue();
                Object[] values = new Object[items.size()];
                for (int j = 0; j < values.length; j++) {
                    ParameterValue item = items.get(j);
                    values[j] = caller.evalSingle(item, definitions.get(i).getType());
                }
                args[i] = values;
            } else {
                args[i] = caller.evalSingle((ParameterValue) parameter.getValue(), definitions.get(i).getType());
            }
        }
        return args;
    }
}
