/*
 * Chat message in request form: role is the lowercased MessageType name, so USER gives user, and
 * content is the text as given.
 */
package com.valdador.pwfl.prompting.azure;

import com.valdador.pwfl.prompting.api.MessageType;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
class AzureLlmMessage {

    @Getter
    private String role;

    @Getter
    private String content;

    AzureLlmMessage(MessageType messageType, String message) {
        role = messageType.name().toLowerCase();
        content = message;
    }

}
