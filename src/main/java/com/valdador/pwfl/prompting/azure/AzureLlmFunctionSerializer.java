/*
 * Writes a tool as a function-calling JSON object: a "type":"function" wrapper holding a
 * "function" object with name, description and a JSON Schema style "parameters" object. serialize
 * opens the outer object, addFunctionDefinition the inner one, and addParameters writes one
 * property per parameter followed by the required list. Every start call is closed by a matching
 * end call in the same method, so the nesting stays balanced. The generator is the only state, and
 * it is passed down through each helper.
 */
package com.valdador.pwfl.prompting.azure;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.valdador.pwfl.prompting.api.tool.LlmToolParameterType;

import java.io.IOException;
import java.util.List;

class AzureLlmFunctionSerializer extends JsonSerializer<AzureLlmFunction> {

    @Override
    public void serialize(AzureLlmFunction azureLlmFunction, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeStringField("type", "function");
        addFunctionDefinition(azureLlmFunction, jsonGenerator);
        jsonGenerator.writeEndObject();
    }

    private void addFunctionDefinition(AzureLlmFunction azureLlmFunction, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeObjectFieldStart("function");
        jsonGenerator.writeStringField("name", azureLlmFunction.name());
        jsonGenerator.writeStringField("description", azureLlmFunction.description());
        addParameters(azureLlmFunction, jsonGenerator);
        jsonGenerator.writeEndObject();
    }

    private void addParameters(AzureLlmFunction azureLlmFunction, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeObjectFieldStart("parameters");
        jsonGenerator.writeStringField("type", "object");
        jsonGenerator.writeObjectFieldStart("properties");
        // Parameters are written in list order, and with no parameters, properties is an empty
        // object.
        for (AzureLlmFunctionParameter parameter : azureLlmFunction.parameters()) {
            addParameter(parameter, jsonGenerator);
        }
        jsonGenerator.writeEndObject();
        // Written after properties is closed so that required sits beside it inside parameters,
        // not inside properties.
        addRequiredParameters(azureLlmFunction, jsonGenerator);
        jsonGenerator.writeEndObject();
    }

    private void addParameter(AzureLlmFunctionParameter parameter, JsonGenerator jsonGenerator) throws IOException {
        // Example: an ENUM parameter unit with values c and f becomes
        // "unit":{"type":"string","description":...,"enum":["c","f"]}.
        jsonGenerator.writeObjectFieldStart(parameter.name());
        jsonGenerator.writeStringField("type", getParamType(parameter.type().type()));
        jsonGenerator.writeStringField("description", parameter.description());
        boolean isEnumType = parameter.type().type() == LlmToolParameterType.Type.ENUM;
        if (isEnumType) {
            addEnumValues(parameter.type(), jsonGenerator);
        }
        boolean isArrayType = parameter.type().type() == LlmToolParameterType.Type.ARRAY;
        if (isArrayType) {
            addArrayItemsDefinition(parameter.type(), jsonGenerator);
        }
        jsonGenerator.writeEndObject();
    }

    /**
     * Maps a type to its schema name by lowercasing the constant, so INTEGER gives integer; ENUM
     * has no schema type of its own and is written as string.
     */
    private String getParamType(LlmToolParameterType.Type type) {
        if (type == LlmToolParameterType.Type.ENUM) {
            return getParamType(LlmToolParameterType.Type.STRING);
        } else {
            return type.name().toLowerCase();
        }
    }

    private void addEnumValues(LlmToolParameterType parameterType, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeArrayFieldStart("enum");
        for (String enumValue : parameterType.enumValues()) {
            jsonGenerator.writeString(enumValue);
        }
        jsonGenerator.writeEndArray();
    }

    private void addArrayItemsDefinition(LlmToolParameterType parameterType, JsonGenerator jsonGenerator) throws IOException {
        // Only the item type is written, so for an ARRAY whose subType is ENUM the items become
        // string, with no enum values.
        jsonGenerator.writeObjectFieldStart("items");
        jsonGenerator.writeStringField("type", getParamType(parameterType.subType()));
        jsonGenerator.writeEndObject();
    }

    private void addRequiredParameters(AzureLlmFunction azureLlmFunction, JsonGenerator jsonGenerator) throws IOException {
        // Always written, so a function with no required parameters sends an empty array.
        jsonGenerator.writeArrayFieldStart("required");
        List<AzureLlmFunctionParameter> requiredParameters = azureLlmFunction.parameters().stream()
                .filter(AzureLlmFunctionParameter::required)
                .toList();
        for (AzureLlmFunctionParameter requiredParameter : requiredParameters) {
            jsonGenerator.writeString(requiredParameter.name());
        }
        jsonGenerator.writeEndArray();
    }

}
