package com.valdador.pwfl.prompting;

import java.util.List;
import java.util.Map;

/**
 * Answer of a tool chat: its text, the tool calls the model asked for and the raw output items, which
 * a caller appends to the conversation history of the next turn.
 */
public record LlmChatResponse(String content, List<LlmToolCall> toolCalls, List<Map<String, Object>> output) {
}
