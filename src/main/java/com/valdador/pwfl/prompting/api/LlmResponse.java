package com.valdador.pwfl.prompting.api;

import com.valdador.pwfl.prompting.api.tool.LlmToolCall;

import java.util.List;

/**
 * One answer of the model: its text (null when it only asks for tools) and the tool calls it asked
 * for (empty when there are none).
 */
public record LlmResponse(String content, List<LlmToolCall> toolCalls) {
}
