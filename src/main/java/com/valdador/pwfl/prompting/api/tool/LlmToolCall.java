/*
 * Holds one tool call requested by the model, with its id, tool name and arguments, and its
 * toString text feeds debug logging.
 */
package com.valdador.pwfl.prompting.api.tool;

import java.util.List;

public record LlmToolCall(String id, String toolName, List<LlmToolCallParameter> toolParameters) {

    @Override
    public String toString() {
        return "LlmToolCall{" +
                "id='" + id + '\'' +
                ", toolName='" + toolName + '\'' +
                ", toolParameters=" + toolParameters +
                '}';
    }
    
}
