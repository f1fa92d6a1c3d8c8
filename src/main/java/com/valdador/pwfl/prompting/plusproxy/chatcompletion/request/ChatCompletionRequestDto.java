package com.valdador.pwfl.prompting.plusproxy.chatcompletion.request;

import lombok.Builder;
import lombok.Getter;

/**
 * Body of the proxy's chat completions call: {"systemMessage", "userMessage", "responseFormat",
 * "jsonSchema"}; jsonSchema is only set with JSON_SCHEMA.
 */
@Getter
@Builder
public class ChatCompletionRequestDto {

    private final String systemMessage;
    private final String userMessage;
    @Builder.Default
    private final ResponseFormat responseFormat = ResponseFormat.TEXT;
    private final String jsonSchema;

}
