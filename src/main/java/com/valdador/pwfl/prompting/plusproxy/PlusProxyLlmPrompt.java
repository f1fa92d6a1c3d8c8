/*
 * Request body sent to the proxy and written to JSON by PlusProxyLlmPromptSerializer. The
 * two-argument constructor requests plain text with no schema and an empty attachment list.
 */
package com.valdador.pwfl.prompting.plusproxy;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

@JsonSerialize(using = PlusProxyLlmPromptSerializer.class)
record PlusProxyLlmPrompt(
        String systemMessage,
        String userMessage,
        ResponseFormat responseFormat,
        JsonSchema responseSchema,
        List<PlusProxyLlmPromptAttachment> attachments
) {

    PlusProxyLlmPrompt(String systemMessage, String userMessage) {
        this(systemMessage, userMessage, ResponseFormat.TEXT, null, List.of());
    }
}
