package com.valdador.pwfl.prompting.api.tool;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

/**
 * Type of a tool parameter: subType names the item type of an ARRAY, enumValues the allowed values
 * of an ENUM.
 */
public record LlmToolParameterType(Type type, Type subType, List<String> enumValues) {

    public LlmToolParameterType(Type type) {
        this(type, null, List.of());
    }

    public LlmToolParameterType(Type type, Type subType) {
        this(type, subType, List.of());
    }

    /**
     * JSON schema type names; on the wire they are the lower-cased constant names.
     */
    public enum Type {
        STRING,
        NUMBER,
        INTEGER,
        BOOLEAN,
        ARRAY,
        ENUM;

        @JsonCreator
        public static Type fromValue(String value) {
            return valueOf(value.toUpperCase());
        }
    }

}
