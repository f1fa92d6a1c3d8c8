package com.valdador.pwfl.prompting.plusproxy;

import com.valdador.pwfl.prompting.api.LlmException;

/**
 * Proxy-specific LLM exception that passes its message and cause to LlmException.
 */
class PlusProxyLlmException extends LlmException {

    PlusProxyLlmException(String message, Exception exception) {
        super(message, exception);
    }
}
