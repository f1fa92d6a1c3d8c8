/*
 * Base Gson serializer for workflow components; subclasses implement serialize and build their
 * JSON from the protected helpers here. Condition and nested-function declarations are resolved
 * through the function registry: the override that matches the declared parameter types supplies
 * the parameter definitions. Declared values are then paired with those definitions by position.
 * Each value becomes a ValueJson, a list of them for arrays, or a FunctionCallJson that recurses
 * into its own arguments.
 */
package com.valdador.pwfl.workflow.form.component.json;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.function.Function;
import com.valdador.pwfl.core.function.FunctionOverride;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.core.type.support.JsonSerializable;
import com.valdador.pwfl.workflow.component.ContextVariable;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.Assert;

public abstract class ComponentSerializer<T> implements JsonSerializer<T> {

    /**
     * Looked up by function name whenever a condition or a nested function value is converted, so
     * every such name must be registered.
     */
    private final FunctionRegistry functionRegistry;

    public ComponentSerializer(FunctionRegistry functionRegistry) {
        Assert.notNull(functionRegistry, "[Assertion failed] - this argument is required; it must not be null");
        this.functionRegistry = functionRegistry;
    }
    
    public abstract JsonElement serialize(T object, Type type, JsonSerializationContext context);

    /**
     * Returns null when either the condition or its function declaration is absent, so callers can
     * leave the condition out of the JSON.
     */
    protected ConditionJson convertCondition(ConditionDeclaration condition) {
        if (condition == null || condition.getDeclaration() == null) {
            return null;
        }
        FunctionDeclaration fn = condition.getDeclaration();
        ConditionJson json = new ConditionJson();
        json.setName(fn.getName());
        json.setParameters(convertArguments(fn));
        return json;
    }

    protected List<ContextVariableJson> convertContextVariables(ComponentDefinition component) {
        return convertContextVariables(component.getContextVariables());
    }

    protected List<ContextVariableJson> convertContextVariables(List<ContextVariable<?>> contextVariables) {
        return contextVariables.stream()
                .map(ContextVariableJson::new)
                .collect(Collectors.toList());
    }

    /**
     * Picks the override whose parameter types equal the declared types array and throws when none
     * matches. The declared parameters are then read by index against the override's definitions,
     * so the declaration must hold at least as many entries as the override defines.
     */
    private List<ArgJson> convertArguments(FunctionDeclaration fn) {
        Function function = functionRegistry.getFunction(fn.getName());
        FunctionOverride override = function.getOverride(fn.getParameterTypesArray());
        if (override == null) {
            throw new IllegalArgumentException("No function matchin parameters types " + fn.getParameterTypes());
        }
        return convertArguments(override.getParameters(), fn.getParameters());
    }

    /**
     * Rebuilds the declared values in definition order by looking each definition id up in the
     * map. An id with no entry yields null, which later becomes a default or optional value or an
     * exception. The LinkedHashMap keeps definition order, keyed by parameter id.
     */
    protected Map<String, ArgJson> convertArgumentsMap(List<ParameterDefinition<?>> parameters, Map<String, ParameterDeclaration> values) {
        List<ParameterDeclaration> valuesList = Lists.newArrayList();
        for (ParameterDefinition<?> parameter : parameters) {
            valuesList.add(values.get(parameter.getId()));
        }
        Map<String, ArgJson> result = Maps.newLinkedHashMap();
        for (ArgJson arg : convertArguments(parameters, valuesList)) {
            result.put(arg.getName(), arg);
        }
        return result;
    }

    /**
     * Pairs definitions and values by index; the loop is driven by the definitions, so extra
     * values are ignored.
     */
    private List<ArgJson> convertArguments(List<ParameterDefinition<?>> parameters, List<ParameterDeclaration> values) {
        List<ArgJson> json = Lists.newArrayList();
        for (int i = 0; i < parameters.size(); i++) {
            json.add(convertArgument(parameters.get(i), values.get(i)));
        }
        return json;
    }

    private ArgJson convertArgument(ParameterDefinition<?> parameter, ParameterDeclaration value) {
        ArgJson json = new ArgJson();
        json.setName(parameter.getId());
        json.setType(parameter.getType().name());
        json.setValue(convertArgumentValue(parameter, value));
        return json;
    }

    /**
     * Three cases: no declaration falls back to the definition's default; an array declaration
     * yields a List with one converted entry per element (two declared values give two ValueJson);
     * anything else yields a single ValueJson.
     */
    private Object convertArgumentValue(ParameterDefinition<?> parameter, ParameterDeclaration value) {
        if (value == null) {
            return handleNoDeclaration(parameter);
        }
        if (value.isArray()) {
            List<Object> argValues = Lists.newArrayList();
            List<ParameterValue> values = (List<ParameterValue>) value.getValue();
            for (ParameterValue parameterValue : values) {
                argValues.add(convertSingleArgumentValue(parameterValue));
            }
            return argValues;
        }
        return convertSingleArgumentValue((ParameterValue) value.getValue());
    }

    /**
     * A missing declaration is allowed only for optional or defaulted parameters. When both apply,
     * the default is used; an optional parameter with no default keeps its type with a null value.
     */
    private ValueJson handleNoDeclaration(ParameterDefinition<?> parameter) {
        if (!(parameter.isOptional() || parameter.hasDefaultValue())) {
            throw new IllegalArgumentException("No declaration for parameter '" + parameter.getId() + "'. If parameteres has no declaration, then it should be optional or with default value.");
        }
        ValueJson json = new ValueJson();
        json.setType(parameter.getType().name());
        json.setValue(parameter.hasDefaultValue() ? parameter.getDefaultValue() : null);
        return json;
    }

    private Object convertSingleArgumentValue(ParameterValue paramValue) {
        Object value = paramValue.getValue();
        com.valdador.pwfl.core.type.Type<?> type = paramValue.getType();
        ValueJson json = new ValueJson();
        json.setType(type.name());
        // Function values become a nested call description whose arguments go back through
        // convertArguments, so nesting recurses to any depth. A null function leaves only the type
        // set.
        if (type == Types.FUNCTION) {
            if (value != null) {
                FunctionDeclaration fn = (FunctionDeclaration) value;
                FunctionCallJson fnJson = new FunctionCallJson();
                fnJson.setName(fn.getName());
                fnJson.setParameters(convertArguments(fn));
                json.setValue(fnJson);
            }
        } else {
            json.setValue(serializeValue(value, type));
        }
        return json;
    }

    /**
     * Types that implement JsonSerializable produce their own JSON form; other values pass through
     * unchanged for Gson to handle.
     */
    private Object serializeValue(Object value, com.valdador.pwfl.core.type.Type<?> type) {
        if (type instanceof JsonSerializable) {
            return ((JsonSerializable) type).serializeJson(value);
        }
        return value;
    }
}
