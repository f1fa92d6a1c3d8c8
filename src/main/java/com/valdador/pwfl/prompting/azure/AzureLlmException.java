/*
 * Azure-specific LlmException, thrown when a chat request or its response handling fails.
 */
package com.valdador.pwfl.prompting.azure;

import com.valdador.pwfl.prompting.api.LlmException;

class AzureLlmException extends LlmException {

    AzureLlmException(String message, Exception e) {
        super(message, e);
    }

}
