/*
 * Converts between the provider-neutral tool types and the Azure ones. Outgoing LlmTool
 * definitions become AzureLlmFunction records copied field for field. Incoming tool calls have
 * their JSON argument text parsed into typed LlmToolCallParameter values. The ObjectMapper field
 * is the only state and is used just for parsing arguments.
 */
package com.valdador.pwfl.prompting.azure;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.prompting.api.tool.LlmTool;
import com.valdador.pwfl.prompting.api.tool.LlmToolCall;
import com.valdador.pwfl.prompting.api.tool.LlmToolCallParameter;
import com.valdador.pwfl.prompting.api.tool.LlmToolParameter;
import com.valdador.pwfl.prompting.api.tool.LlmToolParameterType;

import java.util.List;
import java.util.Map;

class AzureLlmToolMapper {

    private final ObjectMapper objectMapper = new ObjectMapper();
    
    AzureLlmFunction toFunction(LlmTool tool) {
        List<AzureLlmFunctionParameter> parameters = tool.parameters().stream()
                .map(this::toParameter)
                .toList();
        return new AzureLlmFunction(tool.name(), tool.description(), parameters);
    }

    private AzureLlmFunctionParameter toParameter(LlmToolParameter parameter) {
        return new AzureLlmFunctionParameter(parameter.name(), parameter.type(), parameter.description(), parameter.required());
    }

    /**
     * Parses argumentsJson into a map whose entries keep the JSON order, and malformed JSON throws
     * JsonProcessingException to the caller. Example: {"city":"x","days":3} yields city as STRING
     * "x" and days as INTEGER "3".
     */
    @SuppressWarnings("unchecked")
    LlmToolCall toLlmToolCall(AzureLlmResponse.ToolCall toolCall) throws JsonProcessingException {
        // Every value is turned into text with toString, so a list such as [1,2] becomes "[1, 2]".
        // A null value is treated as an omitted argument and left out.
        List<LlmToolCallParameter> arguments = ((Map<String, Object>) objectMapper.readValue(toolCall.getFunction().getArgumentsJson(), Map.class)).entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .<LlmToolCallParameter>map(entry -> {
                    Object value = entry.getValue();
                    return new LlmToolCallParameter(
                            entry.getKey(),
                            resolveType(value),
                            value.toString());
                })
                .toList();
        return new LlmToolCall(toolCall.getId(), toolCall.getFunction().getName(), arguments);
    }

    /**
     * Picks the type from the Java class Jackson produced: Double for fractional numbers, Integer
     * for small whole numbers, Boolean, and List for arrays. Anything else is reported as STRING,
     * including nested objects and numbers too large for int, which Jackson reads as Long or
     * BigInteger.
     */
    private LlmToolParameterType resolveType(Object value) {
        if (value instanceof Double) {
            return new LlmToolParameterType(LlmToolParameterType.Type.NUMBER);
        } else if (value instanceof Integer) {
            return new LlmToolParameterType(LlmToolParameterType.Type.INTEGER);
        }
        else if (value instanceof Boolean) {
            return new LlmToolParameterType(LlmToolParameterType.Type.BOOLEAN);
        } else if (value instanceof List<?> list) {
            // The item type comes only from the first element; an empty list is reported with
            // STRING items.
            return new LlmToolParameterType(LlmToolParameterType.Type.ARRAY,
                    list.isEmpty() ? LlmToolParameterType.Type.STRING : resolveType(list.get(0)).type());
        } else {
            return new LlmToolParameterType(LlmToolParameterType.Type.STRING);
        }
    }

}
