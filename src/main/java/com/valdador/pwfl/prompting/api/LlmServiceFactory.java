package com.valdador.pwfl.prompting.api;

/**
 * Builds an LlmService bound to the given provider, so each caller can have its own default system
 * message.
 */
public interface LlmServiceFactory {

    /**
     * Returns service for specified LLM instruction provider.
     * 
     * @param llmInstructionProvider the instruction provider for LLM to use
     * @return the LLM service to use
     */
    LlmService create(LlmInstructionProvider llmInstructionProvider);

}
