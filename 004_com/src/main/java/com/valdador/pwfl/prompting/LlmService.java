package com.valdador.pwfl.prompting;

/**
 * Chat with the model through the configured LLM proxy: plain text, JSON answers and tool calls.
 */
public interface LlmService {

    String chat(String systemMessage, String userMessage);

    /**
     * The answer is asked for as one JSON object.
     */
    String chatForJson(String systemMessage, String userMessage);

    /**
     * The answer is asked for as JSON that follows the given JSON schema.
     */
    String chatForJsonSchema(String systemMessage, String userMessage, String jsonSchema);

    LlmChatResponse chatWithTools(ToolChatMessage message);

}
