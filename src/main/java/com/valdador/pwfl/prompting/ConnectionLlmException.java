package com.valdador.pwfl.prompting;

import com.valdador.pwfl.prompting.api.LlmException;

/**
 * The LLM service could not be reached or kept answering with a gateway error.
 */
public class ConnectionLlmException extends LlmException {

    public ConnectionLlmException(String message, Exception e) {
        super(message, e);
    }

}
