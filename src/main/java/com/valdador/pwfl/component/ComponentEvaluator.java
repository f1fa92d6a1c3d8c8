/*
 * Turns a button's component declaration into a call. call rejects an unregistered component,
 * builds its context variables, and silently skips the call when the declaration does not match
 * the chosen action or its condition is not fulfilled. Otherwise it evaluates every defined
 * parameter against the activity variables and invokes the component. Conditions are evaluated as
 * functions that must return boolean. Parameters go through EvaluableParameter, and a missing
 * declaration is synthesized from an optional or default-valued definition. The function registry
 * is shared by both kinds of evaluation and by subclasses.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.InvocableComponent;
import com.valdador.pwfl.workflow.component.declaration.ArrayParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;
import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Evaluates component declaration in context of parent activity.
 */
@Slf4j
public abstract class ComponentEvaluator {

    /**
     * Function registry
     */
    protected FunctionRegistry functionRegistry;

    /**
     * Creates {@link ComponentEvaluator}
     *
     * @param functionRegistry chosen function registry
     */
    public ComponentEvaluator(FunctionRegistry functionRegistry) {
        // Not checked for null here; EvaluableParameter asserts it when a parameter is evaluated.
        this.functionRegistry = functionRegistry;
    }

    /**
     * Executes chosen component
     *
     * @param declaration action button component declaration (user chosen action)
     * @param component   component to be executed
     * @param contextMap  activity parameter map
     * @param actionName  action name
     */
    protected void call(ButtonComponentDeclaration declaration, InvocableComponent component,
                        ActivityContextMap contextMap, String actionName) {
        // The declaration id is reported because there is no component to name.
        if (component == null) {
            throw new ComponentNotRegisteredException("Declared component[" + declaration.getId() + "] is not registered.");
        }
        // This single ContextVariables object goes to the condition, to the parameters and to
        // invoke, so context-variable references read their values from it at the time they are
        // used.
        ContextVariables contextVariables = new ContextVariables(component);
        // A non-matching action or an unfulfilled condition returns without invoking and without
        // an error.
        if (!valid(declaration, contextMap.getVariables(), actionName, contextVariables)) {
            return;
        }
        Parameters parameters = buildParameters(declaration, component, contextMap.getVariables(), contextVariables);
        component.invoke(parameters, contextMap, contextVariables);
    }

    private boolean valid(ButtonComponentDeclaration declaration, Map<String, Variable> variables,
                          String actionName, ContextVariables contextVariables) {
        // The action is checked first, so the condition is never evaluated for a button that was
        // not chosen.
        if (!declaration.matchesToAction(actionName)) {
            return false;
        }
        if (componentNotFulfillCondition(declaration, variables, contextVariables)) {
            return false;
        }
        return true;
    }

    private boolean componentNotFulfillCondition(ButtonComponentDeclaration declaration, Map<String, Variable> variables,
                                                 ContextVariables contextVariables) {
        Condition condition = readCondition(declaration.getCondition(), variables, contextVariables);
        // A declaration without a condition counts as fulfilled.
        if (condition == null) {
            return false;
        }
        return !condition.isFulfilled();
    }

    /**
     * Evaluates condition of chosen button/component
     *
     * @param condition        declaration of condition
     * @param variables        activity variable map
     * @param contextVariables context variables
     * @return evaluated condition for chosen button/component
     */
    protected Condition readCondition(ConditionDeclaration condition, Map<String, Variable> variables,
                                      ContextVariables contextVariables) {
        if (condition == null)
            return null;
        // Passing Types.BOOLEAN as the expected type means only a function override returning
        // boolean is accepted; otherwise EvaluableFunction throws IllegalArgumentException.
        EvaluableFunction evaluableFunction = new EvaluableFunction(condition.getDeclaration(), variables,
                contextVariables, Types.BOOLEAN, functionRegistry);
        return new Condition(evaluableFunction.getEvaluated());
    }

    /**
     * Evaluates provided parameters of chosen component (see {@link ButtonComponentDeclaration})
     *
     * @param declaration      configured parameters
     * @param definition       component definition
     * @param variables        activity variables
     * @param contextVariables context variables of chosen component
     * @return Parameters object containing evaluated parameters
     */
    protected Parameters buildParameters(ComponentDeclaration declaration, ComponentDefinition definition,
                                         Map<String, Variable> variables, ContextVariables contextVariables) {
        List<Argument> args = new ArrayList<>();
        // Arguments follow the order of the definition's parameters; declared parameters that the
        // definition lacks are ignored, and undeclared ones are synthesized.
        for (ParameterDefinition<?> parameter : definition.getParameters()) {
            ParameterDeclaration parameterDeclaration = declaration.getParameter(parameter.getId());
            if (parameterDeclaration == null) {
                parameterDeclaration = buildParameterDeclarationIfPossible(parameter);
            }
            Argument argument = getArgument(declaration, parameter, parameterDeclaration, variables, contextVariables);
            args.add(argument);
        }
        log.info("Resolving raw parameters: {}", args);
        return new Parameters(args);
    }

    private ParameterDeclaration buildParameterDeclarationIfPossible(ParameterDefinition<?> parameter) {
        // A mandatory parameter without a default cannot be synthesized, so a missing declaration
        // fails here.
        if (!parameter.isOptional() && !parameter.hasDefaultValue()) {
            throw new IllegalArgumentException("No declaration for parameter '" + parameter.getId() + "'. " +
                    "If parameteres has no declaration, then it should be optional or with default value.");
        }
        // For arrays, the element type comes from the ArrayType and the default must be an
        // Object[]; e.g. a default of {1, 2} yields two values of the element type. An optional
        // array without a default stays empty.
        if (parameter.isArray()) {
            ParameterDeclaration declaration = new ArrayParameterDeclaration();
            if (parameter.hasDefaultValue()) {
                Type<?> type = ((ArrayType) parameter.getType()).getElementType();
                for (Object value : (Object[]) parameter.getDefaultValue()) {
                    declaration.addValue(new ParameterValue(type, value));
                }
            }
            return declaration;
        }
        // A scalar gets its default or null, and evalSingle later turns null into a typed null
        // value.
        return new SingleParameterDeclaration(new ParameterValue(parameter.getType(),
                parameter.hasDefaultValue() ? parameter.getDefaultValue() : null));
    }

    /**
     * Single parameter evaluation
     *
     * @param declaration          all declared parameters
     * @param parameter            evaluated parameter
     * @param parameterDeclaration declared single parameter (configured value)
     * @param variables            activity variables
     * @param contextVariables     context variables
     * @return evaluated parameter
     */
    protected Argument getArgument(ComponentDeclaration declaration, ParameterDefinition<?> parameter,
                                   ParameterDeclaration parameterDeclaration, Map<String, Variable> variables,
                                   ContextVariables contextVariables) {
        // A new EvaluableParameter per argument; it asserts that the definition and declaration
        // are non-null, so a null from either side fails here.
        EvaluableParameter evaluableParameter = new EvaluableParameter(parameter, parameterDeclaration, variables,
                functionRegistry, contextVariables);
        return evaluableParameter.getEvaluated();
    }

}
