package com.valdador.pwfl.prompting.plusproxy.responses.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdador.pwfl.prompting.LlmToolCall;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;

/**
 * One output item of a responses API answer: a "message" whose content parts carry the text, or a
 * "function_call" the model asks for.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class LlmOutputItem {

    private static final String MESSAGE = "message";
    private static final String FUNCTION_CALL = "function_call";
    private static final String OUTPUT_TEXT = "output_text";

    private String type;
    private List<Content> content;
    @JsonProperty("call_id")
    private String callId;
    private String name;
    private String arguments;

    /**
     * The text parts of a message joined together; empty for other items and messages without text.
     */
    public Optional<String> extractText() {
        if (!MESSAGE.equals(type) || content == null) {
            return Optional.empty();
        }
        List<String> texts = content.stream()
                .filter(part -> OUTPUT_TEXT.equals(part.getType()))
                .map(Content::getText)
                .filter(Objects::nonNull)
                .toList();
        return texts.isEmpty() ? Optional.empty() : Optional.of(String.join("", texts));
    }

    public Optional<LlmToolCall> extractToolCall() {
        if (!FUNCTION_CALL.equals(type)) {
            return Optional.empty();
        }
        return Optional.of(new LlmToolCall(callId, name, arguments));
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Content {

        private String type;
        private String text;
    }

}
