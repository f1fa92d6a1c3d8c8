package com.valdador.pwfl.prompting;

import com.valdador.pwfl.prompting.api.LlmException;

/**
 * The LLM service refused the request or its data (e.g. content flagged, invalid tool schema).
 */
public class InvalidDataLlmException extends LlmException {

    public InvalidDataLlmException(String message, Exception e) {
        super(message, e);
    }

}
