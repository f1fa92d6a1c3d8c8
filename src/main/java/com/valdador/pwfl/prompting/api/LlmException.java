/*
 * Unchecked exception for failed LLM calls, which can carry an optional cause.
 */
package com.valdador.pwfl.prompting.api;

public class LlmException extends RuntimeException {

    public LlmException(String message) {
        super(message);
    }

    public LlmException(String message, Exception e) {
        super(message, e);
    }

}
