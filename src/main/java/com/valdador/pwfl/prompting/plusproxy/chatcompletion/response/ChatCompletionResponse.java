/*
 * Jackson fills these Lombok @Data beans through their setters, nesting each choice's message
 * inside the choices list.
 */
package com.valdador.pwfl.prompting.plusproxy.chatcompletion.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * Chat completions answer; only choices[].message.content is read, other fields are skipped.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatCompletionResponse {

    /**
     * Stays null when the answer has no choices key, so a reader must check it before taking an
     * element.
     */
    private List<Choice> choices;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Choice {

        private Message message;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Message {

        private String role;
        private String content;
    }

}
