package com.valdador.pwfl.prompting.azure;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Body of a chat completions answer; only the fields that are read are mapped, the rest is skipped.
 */
@Getter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
class AzureLlmResponse {

    private List<Choice> choices;

    @Getter
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Choice {

        private Message message;

    }

    @Getter
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Message {

        private String content;

        @JsonProperty("tool_calls")
        private List<ToolCall> toolCalls;

    }

    @Getter
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class ToolCall {

        private String id;

        private Function function;

    }

    @Getter
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Function {

        private String name;

        /**
         * The arguments arrive as one JSON-encoded string.
         */
        @JsonProperty("arguments")
        private String argumentsJson;

    }

}
