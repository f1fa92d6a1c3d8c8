package com.valdador.pwfl.prompting.plusproxy.chatcompletion.request;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Sent lower-cased as the request's responseFormat field, e.g. JSON_OBJECT as "json_object".
 */
public enum ResponseFormat {

    TEXT,
    JSON_OBJECT,
    JSON_SCHEMA;

    @JsonValue
    public String getValue() {
        return name().toLowerCase();
    }
}
