package com.valdador.pwfl.prompting;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * One turn of a tool chat: the instructions, the conversation so far (input items of the responses
 * API), the offered functions and whether the model may, must or must not call them.
 */
@Getter
@Builder
public class ToolChatMessage {

    private final String systemMessage;
    private final List<Map<String, Object>> conversationHistory;
    private final List<LlmFunctionTool> tools;
    @Builder.Default
    private final ToolChoice toolChoice = ToolChoice.AUTO;

    @Getter
    @RequiredArgsConstructor
    public enum ToolChoice {

        AUTO("auto"),
        REQUIRED("required"),
        NONE("none");

        private final String value;
    }

}
