/*
 * Base for turning Jackson trees into component declarations: subclasses implement deserialize and
 * use the shared helpers here. Parameters are built recursively. buildParameter picks the array or
 * single form, and each element becomes a ParameterValue whose "type" name selects a Type.
 * resolveValue decodes the value by that Type and recurses into buildFunctionDeclaration for
 * function values, whose own parameters go back through buildParameter. Missing or JSON-null nodes
 * become null, an empty map or false rather than errors.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Maps;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.core.type.support.JsonSerializable;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public abstract class ComponentParser<T> {

    public abstract T deserialize(JsonNode node) throws IOException;

    /**
     * Looks for a "condition" child of the given node; ConditionParser instead receives the
     * condition node itself.
     */
    protected ConditionDeclaration readCondition(final JsonNode node) {
        JsonNode conditionNode = node.get("condition");
        if (conditionNode == null || conditionNode.isNull()) {
            return null;
        }
        return new ConditionDeclaration(
                Types.FUNCTION,
                buildFunctionDeclaration(conditionNode.get("value"))
        );
    }

    protected Map<String, ParameterDeclaration> readParameters(final JsonNode parametersNode) {
        // LinkedHashMap keeps parameters in the order they appear in the JSON object; a missing or
        // null node yields an empty map, never null.
        Map<String, ParameterDeclaration> parameters = Maps.newLinkedHashMap();
        if (parametersNode == null || parametersNode.isNull()) {
            return parameters;
        }
        Iterator<Map.Entry<String, JsonNode>> iterator = parametersNode.fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> parameter = iterator.next();
            String name = parameter.getKey();
            JsonNode value = parameter.getValue();
            parameters.put(name, buildParameter(value));
        }
        return parameters;
    }

    protected String asString(final JsonNode node, final String property) {
        JsonNode childNode = node.get(property);
        if (childNode == null || childNode.isNull()) {
            return null;
        }
        // A number or boolean child also yields null here, because Jackson's textValue returns
        // text only for textual nodes.
        return childNode.textValue();
    }

    protected Long asLong(final JsonNode node, final String property) {
        JsonNode childNode = node.get(property);
        if (childNode == null || childNode.isNull()) {
            return null;
        }
        // A non-numeric child yields 0 rather than null, since Jackson's longValue defaults to 0
        // for such nodes.
        return childNode.longValue();
    }

    protected boolean asBoolean(final JsonNode node, final String property) {
        JsonNode childNode = node.get(property);
        if (childNode == null || childNode.isNull()) {
            return false;
        }
        return childNode.booleanValue();
    }

    protected ParameterDeclaration buildParameter(final JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        // A JSON array with two typed objects becomes one ArrayParameterDeclaration holding two
        // values; any other node becomes a SingleParameterDeclaration.
        if (node.isArray()) {
            ParameterDeclaration parameter = new ArrayParameterDeclaration();
            for (JsonNode value : node) {
                parameter.addValue(buildDeclaration(value));
            }
            return parameter;
        }
        return new SingleParameterDeclaration(buildDeclaration(node));
    }

    private ParameterValue buildDeclaration(final JsonNode node) {
        Type<?> type = Types.get(asString(node, "type"));
        // A missing "wholeColumn" and a JSON-null one both give false.
        Boolean wholeColumn = node.has("wholeColumn")
                ? asBoolean(node, "wholeColumn")
                : false;
        return new ParameterValue(
                type,
                resolveValue(
                        node.get("value"),
                        type
                ),
                wholeColumn
        );
    }

    /**
     * JsonSerializable types are checked first, so the VARIABLE and FUNCTION branches apply only
     * when those types do not implement it; any other type raises IllegalStateException.
     */
    private Object resolveValue(final JsonNode value, Type<?> type) {
        if (value == null || value.isNull()) {
            return null;
        }
        if (type instanceof JsonSerializable) {
            return ((JsonSerializable) type).deserializeJson(value);
        }
        if (type == Types.VARIABLE) {
            return value.asText();
        }
        if (type == Types.FUNCTION) {
            return buildFunctionDeclaration(value);
        }
        throw new IllegalStateException("Unknown type: " + type);
    }

    protected FunctionDeclaration buildFunctionDeclaration(final JsonNode node) {
        String name = asString(node, "name");
        FunctionDeclaration function = new FunctionDeclaration(name);
        JsonNode parameters = node.get("parameters");
        if (parameters != null && !parameters.isNull()) {
            for (JsonNode parameter : parameters) {
                function.addParameter(buildParameter(parameter));
            }
        }
        // Each entry is either a plain type name or an object such as {"type":"X","array":true},
        // which is looked up as "X[]"; a missing or false "array" keeps the bare name.
        JsonNode parameterTypes = node.get("parameterTypes");
        if (parameterTypes != null && !parameterTypes.isNull()) {
            for (JsonNode paramType : parameterTypes) {
                if (paramType.isObject()) {
                    String type = paramType.get("type").textValue();
                    JsonNode arrayNode = paramType.get("array");
                    boolean array = arrayNode != null && arrayNode.booleanValue();
                    if (array) {
                        type += "[]";
                    }
                    function.addParameterTypes(Types.get(type));
                } else {
                    function.addParameterTypes(Types.get(paramType.textValue()));
                }
            }
        }
        return function;
    }

}
