package com.valdador.pwfl.administration.systemMessage;

import lombok.Builder;
import lombok.Getter;

/**
 * A system message as sent to the user's browser (sanitized HTML).
 */
@Getter
@Builder
public class SystemMessageDto {

    private final Long id;
    private final String message;
    private final SystemMessageType messageType;
}
