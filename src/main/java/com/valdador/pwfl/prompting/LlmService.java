package com.valdador.pwfl.prompting;

/**
 * Chat with the model through the configured LLM proxy: JSON answers.
 */
public interface LlmService {

    /**
     * The answer is asked for as one JSON object.
     */
    String chatForJson(String systemMessage, String userMessage);

}
