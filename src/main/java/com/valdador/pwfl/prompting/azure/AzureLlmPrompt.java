/*
 * Request body of messages and tools; an empty tool list is stored as null, so the record holds
 * null instead of an empty list.
 */
package com.valdador.pwfl.prompting.azure;

import java.util.List;

record AzureLlmPrompt(List<AzureLlmMessage> messages, List<AzureLlmFunction> tools) {

    AzureLlmPrompt(List<AzureLlmMessage> messages) {
        this(messages, List.of());
    }
    
    AzureLlmPrompt(List<AzureLlmMessage> messages, List<AzureLlmFunction> tools) {
        this.messages = messages;
        this.tools = tools.isEmpty() ? null : tools;
    }

}
